/*
 * Starts the program as a child process and works it through its console and port: stop must free
 * the TCP port and start reopen it, exit must end with code 0, and a count of zero SATA
 * controllers must make it end by itself.
 */
package quareLio;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ConsoleTest
{
	@Test
	public void StopStartAndExitFromTheConsole() throws Exception
	{
		File resetPossible = new File("/dev/shm/DiskSenseIPResetPossible");
		resetPossible.createNewFile();
		try(UnitProcess unit = new UnitProcess())
		{
			unit.WaitFor(UnitProcess.STARTED);
			assertTrue(unit.Listening());
			assertFalse("deleted at every start", resetPossible.exists());
			
			unit.Type("stop");
			unit.WaitFor(UnitProcess.STOPPED);
			Thread.sleep(200); // the port is let go as the core's accept thread wakes
			assertFalse(unit.Listening());
			
			unit.Type("start");
			unit.WaitFor(UnitProcess.STARTED);
			assertTrue(unit.Listening());
			
			unit.Type("exit");
			assertEquals(0, unit.ExitCode());
		}
	}
	
	@Test
	public void EndsWithoutSataControllers() throws Exception
	{
		// unit.controllers=0 makes DrivesMediator report no controllers.
		try(UnitProcess unit = new UnitProcess("-Dunit.controllers=0"))
		{
			unit.WaitFor("DiskSense didn't find any SATA controllers.");
			assertEquals(0, unit.ExitCode());
		}
	}
}
