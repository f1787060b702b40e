/*
 * Handles device-level commands that the core hands to this router: IP address updates written to
 * a raw disk sector, firmware updates in one or two steps, and queries for server version and
 * interface addresses. QuickCommandDeserialize turns wire bytes for the four overridden commands
 * into CommandPacket parameters, and Route dispatches on the command name. The IP and firmware
 * update commands stop the shared application and end the process, with status 2 after an IP
 * change and 1 after firmware. The constructor may reset addresses to defaults when the hardware
 * reset button is pressed and a marker file exists. Route returns null for names it does not
 * handle, true when a handler gives no reply, or a response packet, including error packets built
 * from any exception.
 */
package quareLio;

import ATADevices.GPIO.GPIOMediator;
import ATADevices.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.Helper;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DSEthernetRouter implements IOtherCommandPacketRouter
{
	private final static String SCRIPTS_FOLDER = "Scripts";
	private final static String FILE_UPDATE_FIRMWARE = "UpdateFirmware.sh";
	private final static String FORENSIC_FILE_UPDATE_FIRMWARE = "ForensicUpdateFirmware.sh";
	
	private final static String SCRIPT_UPDATE_DISKSENSE_IP = "SCRIPT_UPDATE_DISKSENSE_IP";
	private final static String SCRIPT_UPDATE_FIRMWARE = "SCRIPT_UPDATE_FIRMWARE";
	private final static String SCRIPT_UPDATE_FIRMWARE_START = "SCRIPT_UPDATE_FIRMWARE_START";
	private final static String SCRIPT_UPDATE_FIRMWARE_FINISH = "SCRIPT_UPDATE_FIRMWARE_FINISH";
	private final static String GET_SERVER_IPS = "GSP";
	private final static String GET_SERVER_VERSION = "GSV";
	private final static String VERSION_FILENAME = "/root/ds/Version";
	
	private final static int IP_ADDRESS_SECTOR_NUMBER = 0x32;
	/**
	 * Pairs in the "address/mask" form that UpdateIP(String[]) parses; written only on a hardware
	 * reset.
	 */
	private final static String[] DEFAULT_IP_ADDRESSES = new String[]{"10.0.0.177/255.0.0.0", "172.16.0.177/255.240.0.0", "192.168.0.177/255.255.0.0", "169.254.0.177/255.255.0.0"};
	/**
	 * A reset needs this marker file, and every construction that does not exit deletes it, so one
	 * marker allows at most one reset.
	 */
	private final static String IP_RESET_POSSIBLE_FILE = "/dev/shm/DiskSenseIPResetPossible";
	
	private final BinaryDataFormatter __Formatter;
	private final DSEthernetApplication __Application;
	private final GPIOMediator __GPIOMediator;
	
	public DSEthernetRouter(DSEthernetApplication application, GPIOMediator mediator) throws FileNotFoundException, IOException
	{
		if(mediator == null) throw new IllegalArgumentException("mediator");
		if(application == null) throw new IllegalArgumentException("application");
		
		__Application = application;
		__Formatter = new BinaryDataFormatter();
		__GPIOMediator = mediator;
		
		// The marker is deleted before the defaults are written so the next start does not reset
		// again; the application is then stopped and the process exits with status 2.
		if (__GPIOMediator.HardResetButtonPressed() && IPResetPossibleFileExists())
		{
			DeleteIPResetPossibleFile();
			UpdateIP(DEFAULT_IP_ADDRESSES);
			__Application.Stop();
			System.exit(2);
		}
		
		DeleteIPResetPossibleFile();
	}
	
	//#region Helper
	private void DeleteIPResetPossibleFile()
	{
		if(IPResetPossibleFileExists()) new File(IP_RESET_POSSIBLE_FILE).delete();
	}
	
	private boolean IPResetPossibleFileExists()
	{
		File file = new File(IP_RESET_POSSIBLE_FILE);
		return file.exists();
	}
	
	/**
	 * One-step update, refused on forensic units. It needs exactly one non-empty byte array; a
	 * parameter of another type throws a cast error that Route turns into an error reply.
	 */
	private void UpdateFirmware(CommandPacket commandPacket) throws IOException
	{
		if(DeviceRecognizer.IsForensicUnit()) throw new UnsupportedOperationException("Command not supported on DSE Forensic");
		
		Object[] parameters = commandPacket.Parameters();
		if(parameters.length != 1) throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
		
		byte[] fileBytes = (byte[]) parameters[0];
		if(fileBytes.length == 0) throw new IllegalArgumentException("UpdateFirmware: fileBytes.length == 0");
		
		Helper.UnzipAndCopyFirmware(fileBytes);
		Helper.RunShScript(SCRIPTS_FOLDER + "/" + FILE_UPDATE_FIRMWARE);
		
		__Application.Stop();
		System.exit(1);
	}
	
	/**
	 * First step of the two-step update: unpacks the firmware without running any script or
	 * stopping, and replies with whether the version file now exists.
	 */
	private CommandPacket UpdateFirmwareStart(CommandPacket commandPacket)
		throws IOException
	{
		Object[] parameters = commandPacket.Parameters();
		if(parameters.length != 1) throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
		
		byte[] fileBytes = (byte[]) parameters[0];
		if(fileBytes.length == 0) throw new IllegalArgumentException("UpdateFirmware: fileBytes.length == 0");
		
		Helper.UnzipAndCopyFirmware(fileBytes);
		boolean result = Helper.CheckIfVersionFileExists(VERSION_FILENAME);
		if(!result) AtolaLogger.WriteWarning("Version file is not found");
		return new CommandPacket(commandPacket,
		new Object[] {Boolean.valueOf(result)});
	}
	
	/**
	 * Final step, with no parameters. It picks the update script by unit type, runs it, then stops
	 * the application and exits with status 1.
	 */
	private void UpdateFirmwareFinish(CommandPacket commandPacket)
    throws IOException
	{
		String scriptFile;
		if(DeviceRecognizer.IsForensicUnit())
		{      
			scriptFile = FORENSIC_FILE_UPDATE_FIRMWARE;
		}   
		else
		{
			scriptFile  = FILE_UPDATE_FIRMWARE;
		}	
		
		Helper.RunShScript(SCRIPTS_FOLDER + "/" + scriptFile);

		
		__Application.Stop();
		System.exit(1);
	}
	
	private void UpdateIP(CommandPacket commandPacket) throws IOException
	{
		Object[] parameters = commandPacket.Parameters();
		if(parameters.length < 1) throw new IllegalArgumentException("UpdateIP: parameters.length < 1");
		if(parameters.length > 10) throw new IllegalArgumentException("UpdateIP: parameters.length > 10");
		
		String[] ipAddresses = new String[parameters.length];
		for(int i = 0; i < parameters.length; i++) ipAddresses[i] = parameters[i].toString();
		
		UpdateIP(ipAddresses);
		
		__Application.Stop();
		System.exit(2);
	}
	
	private void UpdateIP(String[] ipAddresses) throws FileNotFoundException, IOException, UnknownHostException
	{
		try
		{
			File f = new File("/dev/sda");
			RandomAccessFile file = new RandomAccessFile(f, "rw");
			try
			{
				// address/mask pairs are stored at the start of the reserved sector (512-byte sectors)
				file.seek(IP_ADDRESS_SECTOR_NUMBER * 512L);
				
				for(String ipmask : ipAddresses)
				{
					String[] parms = ipmask.split("/");
					if(parms.length == 2)
					{
						try
						{
							InetAddress addr = InetAddress.getByName(parms[0]);
							InetAddress mask =InetAddress.getByName(parms[1]);
							if(!(addr instanceof Inet4Address) || !(mask instanceof Inet4Address)) continue;
							file.write(addr.getAddress());
							file.write(mask.getAddress());
						}
						catch(UnknownHostException ex)
						{
						}
					}
				}
				// end-of-list marker
				file.write(new byte[] { 0x00, 0x00, 0x00, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF });
			}
			
			finally
			{
				file.close();
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	private CommandPacket GetServerVersion(CommandPacket command)
	{
		String version = DSEthernetApplication.GetVersion();
		CommandPacket response = new CommandPacket(command,
		new Object[] { version });
		return response;
	}
	
	private CommandPacket GetServerIPS(CommandPacket command)
	{
		String ifcfg = Helper.RunShellCommand("/sbin/ifconfig | grep 'inet addr:' | grep -v '127.0.0.1' | awk '{ print $2 $4 }'");
		ifcfg = ifcfg.replace("addr:", "").replace("Mask:", "/");
		String[] ips = ifcfg.split("\n");
		// One response parameter per output line.
		CommandPacket response = new CommandPacket(command, ips);
		return response;
	}
	//#endregion
	
	@Override
	public Object Route(CommandPacket commandPacket)
	{
		if(commandPacket == null) throw new IllegalArgumentException("commandPacket");
		
		CommandPacket response = null;
		try
		{
			
			if(commandPacket.CommandName().equals(SCRIPT_UPDATE_DISKSENSE_IP))
			{
				UpdateIP(commandPacket);
			}
			else if(commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE))
			{   
				UpdateFirmware(commandPacket);
			}   
			else if(commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_START))
			{   
				response = UpdateFirmwareStart(commandPacket);
			}   
			else if(commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
			{   
				UpdateFirmwareFinish(commandPacket);
			}   
			else if(commandPacket.CommandName().equals(GET_SERVER_VERSION))
			{				
				response = GetServerVersion(commandPacket);
			}
			else if(commandPacket.CommandName().equals(GET_SERVER_IPS))
			{
				response = GetServerIPS(commandPacket);
			}
			else
			{
				// Null tells the caller this router does not handle the name.
				return null;
			}
		}
		catch(Exception ex)
		{
			AtolaLogger.WriteError(ex);
			// Argument errors, script failures and cast errors all become an exception-flagged
			// reply carrying the exception text.
			response = new CommandPacket(commandPacket, true, new Object[] { ex.toString() });
		}
		
		if(response == null)
		{
			// Handlers that return no packet are answered with Boolean true.
			return true;
		}

		return response;
	}
	
	@Override
	public CommandPacket QuickCommandDeserialize(String commandName,
	byte[] byteData)
	{
		Object[] parameters = null;
		
		// The common header fields are read first; the command-specific payload follows.
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		if(commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
		{
			// The IP payload is a count followed by that many strings, read with successive Take
			// calls.
			int ipCount = __Formatter.TakeIntegerBytes(byteData);
			parameters = new Object[ipCount];
			
			for (int i = 0; i < ipCount; i++)
			{
				parameters[i] = __Formatter.TakeString(byteData);
			}
		}
		else if(commandName.equals(SCRIPT_UPDATE_FIRMWARE))
		{
			byte[] fileBytes = __Formatter.TakeByteArray(byteData);
			parameters = new Object[]
			{ fileBytes };
		}
		else if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_START))
		{
			byte[] fileBytes = __Formatter.TakeByteArray(byteData);
			parameters = new Object[]
			{ fileBytes };
		}
		
		else if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
		{
			// Finish carries no payload, so it gets an empty parameter array rather than null.
			parameters = new Object[] {};
		}
		else
		{
			// Only the four overridden names can be decoded here; any other name, including the
			// version and address queries, throws.
			throw new UnsupportedOperationException(commandName);
		}
		
		return new CommandPacket(commandName, baseDataPacket.ControllerIndex(),
		baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(),
		baseDataPacket.IsException(), parameters);
	}
	
	@Override
	public final boolean IsCommandOverriden(String commandName)
	{
		// A null or empty name throws. Only the two update-IP and firmware names listed below
		// return true, not the query commands Route also handles.
		if(commandName == null || commandName.length() == 0) throw new IllegalArgumentException("commandName");
		
		if(commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP)) return true;
		if(commandName.equals(SCRIPT_UPDATE_FIRMWARE)) return true;
		if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_START)) return true;
		if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH)) return true;
		return false;
	}
}
