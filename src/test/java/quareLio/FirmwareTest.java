/*
 * Sends firmware update commands to a started program and checks what lands in /root/ds, the reply
 * and the exit code: the start command installs a zip and answers whether it held a Version file,
 * finish and the one-step update end the program, and a forensic unit refuses the one-step update.
 */
package quareLio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import Common.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FirmwareTest
{
	private static final File INSTALL_FOLDER = new File("/root/ds");
	
	@Before
	public void NoInstallFolder() { assertFalse("the unit's install folder is left as it is", INSTALL_FOLDER.exists()); }
	
	@After
	public void DeleteInstallFolder()
	{
		// The folder's content goes first because File.delete only removes an empty folder.
		Helper.EmptyDirectory(INSTALL_FOLDER.getPath());
		INSTALL_FOLDER.delete();
	}
	
	// a zip of the name, content pairs
	private static byte[] Zip(String... files) throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try(ZipOutputStream stream = new ZipOutputStream(zip))
		{
			// files alternates names and contents, so it steps by 2; Zip("Version", "2.0.0",
			// "lib/a.txt", "b") gives two entries, and an odd count would index past the end.
			for(int i = 0; i < files.length; i += 2)
			{
				stream.putNextEntry(new ZipEntry(files[i]));
				stream.write(files[i + 1].getBytes("UTF-8"));
			}
		}
		return zip.toByteArray();
	}
	
	private static String Installed(String name) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get("/root/ds", name)), "UTF-8");
	}
	
	@Test
	public void StartCopiesTheFirmwareAndChecksItsVersion() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected())
		{
			unit.Send("SCRIPT_UPDATE_FIRMWARE_START", (Object)Zip("lib/a.txt", "a"));
			// The reply's single int parameter is 0 without a Version entry and 1 once the zip has
			// one.
			assertEquals("no Version", 0, unit.Reply("SCRIPT_UPDATE_FIRMWARE_START", 0, 1).readInt());
			
			unit.Send("SCRIPT_UPDATE_FIRMWARE_START", (Object)Zip("Version", "2.0.0", "lib/a.txt", "b"));
			assertEquals(1, unit.Reply("SCRIPT_UPDATE_FIRMWARE_START", 0, 1).readInt());
			assertEquals("2.0.0", Installed("Version"));
			assertEquals("b", Installed("lib/a.txt"));
			
			// An empty byte array gets an exception reply whose message names the failed check.
			unit.Send("SCRIPT_UPDATE_FIRMWARE_START", (Object)new byte[0]);
			assertTrue(UnitProcess.ReadString(unit.Reply("SCRIPT_UPDATE_FIRMWARE_START", 1, 1)).contains("fileBytes.length == 0"));
		}
	}
	
	@Test
	public void FinishRunsTheScriptAndEnds() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected())
		{
			unit.Send("SCRIPT_UPDATE_FIRMWARE_FINISH");
			unit.WaitFor(UnitProcess.STOPPED);
			// Exit code 1 after the console reports the stop.
			assertEquals(1, unit.ExitCode());
		}
	}
	
	@Test
	public void UpdateCopiesRunsTheScriptAndEnds() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected())
		{
			unit.Send("SCRIPT_UPDATE_FIRMWARE", (Object)Zip("Version", "2.0.0"));
			unit.WaitFor(UnitProcess.STOPPED);
			assertEquals(1, unit.ExitCode());
		}
		// Checked after the process has ended, so the copy was finished before the exit.
		assertEquals("2.0.0", Installed("Version"));
	}
	
	@Test
	public void ForensicUnitRefusesTheOneStepUpdate() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected("-Dunit.forensic=true"))
		{
			unit.Send("SCRIPT_UPDATE_FIRMWARE", (Object)Zip("Version", "2.0.0"));
			assertTrue(UnitProcess.ReadString(unit.Reply("SCRIPT_UPDATE_FIRMWARE", 1, 1)).contains("not supported on DSE Forensic"));
		}
		// The refused update leaves no install folder behind.
		assertFalse(INSTALL_FOLDER.exists());
	}
}
