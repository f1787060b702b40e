/*
 * Checks replies over TCP: GSV must return the text of the Version file in the working folder, GSP
 * one parameter per non-loopback address as address/mask, a second connection must be served after
 * the first closes, and an unknown name gets an exception reply naming it.
 */
package quareLio;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import Common.Helper;

import org.junit.Test;

public class TcpCommandTest
{
	@Test
	public void AnswersVersionAndAddressesToEachClient() throws Exception
	{
		String version = new String(Files.readAllBytes(Paths.get("Version")), "UTF-8");
		// the router's pipeline on this machine's ifconfig
		String[] addresses = Helper.RunShellCommand("/sbin/ifconfig | grep 'inet addr:' | grep -v '127.0.0.1' | awk '{ print $2 $4 }'")
			.replace("addr:", "").replace("Mask:", "/").split("\n");
		// awk prints the addr: and Mask: fields joined, and the replaces turn each line into
		// address/mask.
		try(UnitProcess unit = UnitProcess.Connected())
		{
			unit.Send("GSV");
			assertEquals(version, UnitProcess.ReadString(unit.Reply("GSV", 0, 1)));
			unit.Send("GSP");
			DataInputStream reply = unit.Reply("GSP", 0, addresses.length);
			for(String address : addresses) assertEquals(address, UnitProcess.ReadString(reply));
			
			// Connect closes the first socket; the core serves one client at a time, so this one
			// is answered once the core has seen that close.
			unit.Connect();
			unit.Send("GSV");
			assertEquals(version, UnitProcess.ReadString(unit.Reply("GSV", 0, 1)));
		}
	}
	
	@Test
	public void AnswersAnUnknownCommandWithAnException() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected())
		{
			unit.Send("NOPE");
			assertEquals("Unknown command: NOPE", UnitProcess.ReadString(unit.Reply("NOPE", 1, 1)));
		}
	}
}
