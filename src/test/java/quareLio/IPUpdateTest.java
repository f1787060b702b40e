/*
 * Sends the IP update command and checks the bytes written at sector 0x32 of /dev/sda, the replies
 * to bad input and the exit code, and starts the program with the hard-reset button pressed to
 * check the default addresses it writes.
 */
package quareLio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// On these machines there is no /dev/sda: the program's write creates a plain file there
public class IPUpdateTest
{
	private static final File DISK = new File("/dev/sda");
	
	@Before
	public void NoDisk() { assertFalse("a real /dev/sda is never written", DISK.exists()); }
	
	@After
	public void DeleteDisk() { DISK.delete(); }
	
	// the address/mask pairs (hex) at sector 0x32, then the end marker
	private static void AssertSector(String pairs) throws Exception
	{
		// pairs is hex, two characters per byte, plus 8 bytes for the end marker: 32 characters
		// mean 16 + 8 = 24 bytes are read.
		byte[] written = new byte[pairs.length() / 2 + 8];
		try(RandomAccessFile disk = new RandomAccessFile(DISK, "r"))
		{
			// Sector 0x32 of 512 bytes starts at offset 25600.
			disk.seek(0x32 * 512);
			disk.readFully(written);
		}
		// BigInteger(1, ...) reads the bytes as unsigned and the format, %048X for 24 bytes, pads
		// with zeros, so leading zero bytes keep their digits.
		assertEquals(pairs + "00000000FFFFFFFF", String.format("%0" + written.length * 2 + "X", new BigInteger(1, written)));
	}
	
	@Test
	public void WritesTheAddressesAndEnds() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected())
		{
			// The first value, 2, is followed by two address/mask strings; the program then ends
			// with code 2.
			unit.Send("SCRIPT_UPDATE_DISKSENSE_IP", 2, "10.1.2.3/255.0.0.0", "192.168.5.6/255.255.255.0");
			unit.WaitFor(UnitProcess.STOPPED);
			assertEquals(2, unit.ExitCode());
		}
		AssertSector("0A010203FF000000C0A80506FFFFFF00");
	}
	
	@Test
	public void ReportsAnEmptyListAndADiskThatCannotBeOpened() throws Exception
	{
		try(UnitProcess unit = UnitProcess.Connected())
		{
			// A count of 0 with no strings is refused before anything is written.
			unit.Send("SCRIPT_UPDATE_DISKSENSE_IP", 0);
			assertTrue(UnitProcess.ReadString(unit.Reply("SCRIPT_UPDATE_DISKSENSE_IP", 1, 1)).contains("parameters.length < 1"));
			assertFalse(DISK.exists());
			
			// the client is told, and the program goes on
			assertTrue(DISK.mkdir());
			// With a folder at /dev/sda, opening it for writing fails.
			unit.Send("SCRIPT_UPDATE_DISKSENSE_IP", 1, "10.1.2.3/255.0.0.0");
			assertTrue(UnitProcess.ReadString(unit.Reply("SCRIPT_UPDATE_DISKSENSE_IP", 1, 1)).contains("FileNotFoundException"));
		}
	}
	
	@Test
	public void HardResetWritesTheDefaultAddresses() throws Exception
	{
		File resetPossible = new File("/dev/shm/DiskSenseIPResetPossible");
		resetPossible.createNewFile();
		try(UnitProcess unit = new UnitProcess("-Dunit.hardreset=true"))
		{
			// With the button pressed and the marker file present, the program writes the defaults
			// and ends without any client connecting, removing the marker.
			assertEquals(2, unit.ExitCode());
		}
		assertFalse(resetPossible.exists());
		AssertSector("0A0000B1FF000000AC1000B1FFF00000C0A800B1FFFF0000A9FE00B1FFFF0000");
	}
}
