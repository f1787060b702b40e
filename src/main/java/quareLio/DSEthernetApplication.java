/*
 * Runs a console host that starts the drive core and then reads standard input, where "start",
 * "stop" and "exit" control it. Before any instance exists, the static initializer reads a Version
 * file next to the class location, and class loading fails unless that text has three
 * dot-separated parts. RunServer creates the console writer that Start and Stop print to, so both
 * rely on RunServer having run first. The __IsStarted flag is set by Start and cleared by Stop,
 * and the loop checks it so a command is not repeated on a core in the same state.
 */
package quareLio;

import ATADevices.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.Helper;

import Communication.Tcp.TcpCommunicationException;

import DiskSenseCore.DrivesMediator;
import DiskSenseCore.UnitCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.jdesktop.application.Application;

public class DSEthernetApplication
{
	private static final String NO_START = "no_start";
	private static final String WINDOW_MODE = "window";
	
	private static final String STOP_COMMAND = "stop";
	private static final String START_COMMAND = "start";
	private static final String EXIT_COMMAND = "exit";
	
	/**
	 * Set only in the static initializer, to the file text or to the not-found message.
	 */
	private static String __Version;
	private boolean __IsStarted;
	private BufferedWriter __MainWriter;
	private static String[] __StartupParams;
	
	
	//#region Private
	private void WriteToConsole(BufferedWriter writer, String message) throws IOException
	{
		writer.write(message + "\n");
		writer.flush();
	}
	
	/**
	 * Leaves the temp folder existing and empty; the parent is created first because mkdir does
	 * not create missing parents.
	 */
	private void ClearTempFolder()
	{
		File folder = new File("/dev/shm/Atola");
		if(!folder.exists())
		{
			folder.mkdir();
		}
		folder = new File("/dev/shm/Atola/Temp");
		if(!folder.exists())
		{
			folder.mkdir();
		}
		else
		{
			Helper.EmptyDirectory("/dev/shm/Atola/Temp");
		}
		
	}
	
	private void RunServer() throws IOException
	{
		String command = "";
		
		InputStreamReader inputReader = new InputStreamReader(System.in);
		BufferedReader bufferedReader = new BufferedReader(inputReader);
		
		OutputStreamWriter outputWriter = new OutputStreamWriter(System.out);
		__MainWriter = new BufferedWriter(outputWriter);
		
		__MainWriter.write("DS Ethernet, Version " + __Version + "\n");
		__MainWriter.write("Initializing DiskSense...\n");
		__MainWriter.flush();
		
		try
		{
			Start();
			
			while(!command.equals(DSEthernetApplication.EXIT_COMMAND))
			{
				// readLine returns null once input is closed; the command is reset and the loop
				// sleeps five seconds, so only an explicit "exit" ends the loop.
				command = bufferedReader.readLine();
				if(command == null)
				{
					command="";
					Helper.ThreadSleep(5000);
					continue;
				}
				
				// A TCP failure on restart is logged and echoed, and the loop keeps running.
				if (command.equals(DSEthernetApplication.START_COMMAND) && (!__IsStarted))
				{
					try
					{
						Start();
					}
					catch (TcpCommunicationException ex)
					{
						AtolaLogger.WriteCritical(ex);
						__MainWriter.write(ex.getMessage());
					}
				}
				
				if (command.equals(DSEthernetApplication.STOP_COMMAND) && (this.__IsStarted))
				{
					Stop();
				}
			}
		}
		
		catch(Exception e)
		{
			// Any other exception ends the loop, including the one Start throws when no
			// controllers are found.
			__MainWriter.write(e.getMessage());
			AtolaLogger.WriteError(e);
		}
		finally
		{
			// Stops a running core, closes both console streams, then asks the application
			// framework to exit.
			if(__IsStarted) Stop();
			__MainWriter.flush();
			bufferedReader.close();
			__MainWriter.close();
			Application.getInstance().exit();
		}
	}
	//#endregion
	
	public void Start() throws TcpCommunicationException, IOException
	{
		ClearTempFolder();
		
		DrivesMediator drivesMediator = new DrivesMediator();
		
		DSEthernetRouter dseRouter = new DSEthernetRouter(this, GPIOMediator.Instance());
		
		UnitCore.Instance().Initialize(drivesMediator, dseRouter);
		// A failed initialization ends the process at once with status 0.
		if(!UnitCore.Instance().IsInitialized())
		{
			final String message = "DiskSense has encountered an initialization error";
			AtolaLogger.WriteCritical(message);
			WriteToConsole(__MainWriter, message);
			
			System.exit(0);
		}
		
		// Set before the controller check, so a start that finds no controllers still counts as
		// started, and the finally block in RunServer calls Stop.
		__IsStarted = true;
		
		if(UnitCore.Instance().ControllerCount() > 0)
		{
			final String message = "DiskSense has started succesfully.";
			AtolaLogger.WriteInfo(message);
			WriteToConsole(__MainWriter, message);
		}
		else
		{
			final String message = "DiskSense didn't find any SATA controllers.";
			AtolaLogger.WriteCritical(message);
			WriteToConsole(__MainWriter, message);
			throw new UnsupportedOperationException(message);
		}
	}
	
	public void Stop() throws IOException
	{  
		if (UnitCore.Instance().IsInitialized()) UnitCore.Instance().Stop();
		
		__IsStarted = false;
		
		String message = "DiskSense has been stopped.";
		AtolaLogger.WriteInfo(message);
		__MainWriter.write(message + "\n");
		__MainWriter.flush();
	}
	
	
	//#region Public
	static public String GetVersion() { return DSEthernetApplication.__Version; }
	
	/**
	 * For location "file:/opt/app/x.jar!/quareLio/DSEthernetApplication.class", stripping "file:"
	 * and cutting after ".jar" gives "/opt/app/x.jar", then cutting after the last separator gives
	 * "/opt/app/". A class loaded from a directory yields its package folder instead. Returns ""
	 * if decoding fails.
	 */
	static public String GetApplicationPath()
	{
		URL loc = DSEthernetApplication.class.getResource(DSEthernetApplication.class.getSimpleName() + ".class");
		
		try
		{
			String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
			
			if (pathString.startsWith("file:"))
			{
				pathString = pathString.substring("file:".length());
			}
			
			
			int jarIndex = pathString.indexOf(".jar!");
			if (jarIndex > -1)
			{
				pathString = pathString.substring(0, jarIndex + ".jar".length());      
			}
			
			final String sep = System.getProperty("file.separator");
			int pathSepIndex = pathString.lastIndexOf(sep);
			if (pathSepIndex > -1)
			{
				pathString = pathString.substring(0, pathSepIndex + sep.length());
			}
			
			return pathString;
		}
		catch(UnsupportedEncodingException e)
		{
			AtolaLogger.WriteError(e);
			return "";
		}
	}
	//#endregion
	
	static
	{
		// Runs once when the class loads, before main.
		String applicationPath = GetApplicationPath();
		
		File file = new File(applicationPath + "/" + "Version");
		
		if (!file.exists())
		{
			String message = "Version file is not found!";
			AtolaLogger.WriteCritical(message);
			__Version = message;
		}
		else
		{
			try(FileReader reader = new FileReader(file))
			{
				char[] buffer = new char[(int)file.length()];
				reader.read(buffer, 0, buffer.length);
				__Version = new String(buffer);
			}
			catch (java.io.IOException ex)
			{
				AtolaLogger.WriteCritical(ex);
			}
		}
		
		// "1.2.3" passes. The not-found message has no dot and a read failure leaves null, so both
		// throw and stop class loading.
		if (__Version == null || __Version.split("[.]").length != 3)
		{
			throw new UnsupportedOperationException("Version must contain 3 numbers!");
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		DSEthernetApplication application = new DSEthernetApplication();
		application.RunServer();
	}
}
