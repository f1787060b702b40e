/*
 * Accepts TCP connections on a background thread and, for each client in turn, reads requests as
 * two length-prefixed blocks, a UTF-8 command name and then its data, asks the router for the
 * answer and writes the reply in the same framing. Initialize must run first: it opens the port
 * and stores the mediator and router that the thread and ControllerCount use. Stop closes both
 * sockets, which ends the thread, and clears what IsInitialized reports.
 */
package DiskSenseCore;

import Common.AtolaLogger;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// The unit's core: serves the PC client over TCP, one client at a time, and hands each command to the router
public class UnitCore
{
	private static final UnitCore __Instance = new UnitCore();
	
	private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
	private DrivesMediator __DrivesMediator;
	private IOtherCommandPacketRouter __Router;
	private volatile ServerSocket __ServerSocket;
	private volatile Socket __ClientSocket;
	
	public static UnitCore Instance() { return __Instance; }
	
	public void Initialize(DrivesMediator drivesMediator, IOtherCommandPacketRouter router) throws TcpCommunicationException
	{
		// The port comes from the unit.port system property, 5100 when it is unset.
		int port = Integer.getInteger("unit.port", 5100);
		final ServerSocket serverSocket;
		try
		{
			serverSocket = new ServerSocket(port);
		}
		catch(IOException ex)
		{
			throw new TcpCommunicationException("TCP port " + port + " cannot be opened: " + ex.getMessage(), ex);
		}
		
		// Fields are set only after the port opened, so a failed bind leaves IsInitialized false.
		__DrivesMediator = drivesMediator;
		__Router = router;
		__ServerSocket = serverSocket;
		
		// The thread holds the local socket rather than the field, so clearing the field in Stop
		// does not affect it; as a daemon it does not keep the JVM running.
		Thread thread = new Thread(() -> Serve(serverSocket), "UnitCore");
		thread.setDaemon(true);
		thread.start();
	}
	
	public boolean IsInitialized() { return __ServerSocket != null; }
	
	public int ControllerCount() { return __DrivesMediator.ControllerCount(); }
	
	public void Stop()
	{
		// Closing the server socket makes the blocked accept throw, and closing the client makes
		// its pending read throw, so Serve's loop ends.
		Close(__ServerSocket);
		Close(__ClientSocket);
		__ServerSocket = null;
	}
	
	//#region Private
	private void Serve(ServerSocket serverSocket)
	{
		while(!serverSocket.isClosed())
		{
			try(Socket client = serverSocket.accept())
			{
				__ClientSocket = client;
				DataInputStream input = new DataInputStream(new BufferedInputStream(client.getInputStream()));
				DataOutputStream output = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
				while(true)
				{
					// Arguments are evaluated left to right, so the name block is read before the
					// data block, in the order the client sends them.
					CommandPacket reply = Answer(new String(ReadBlock(input), StandardCharsets.UTF_8), ReadBlock(input));
					WriteBlock(output, reply.CommandName().getBytes(StandardCharsets.UTF_8));
					WriteBlock(output, __Formatter.SerializeData(reply));
					output.flush();
				}
			}
			catch(EOFException ex)
			{
				// the client has closed the connection
			}
			catch(Exception ex)
			{
				// Any other failure drops this client and the loop waits for the next one; after
				// Stop has closed the socket, the exception is expected and not logged.
				if(!serverSocket.isClosed()) AtolaLogger.WriteError(ex);
			}
		}
	}
	
	private CommandPacket Answer(String commandName, byte[] data)
	{
		CommandPacket request;
		// An overridden command's data is parsed entirely by the router; otherwise only the 16
		// bytes of base data are read and the request carries no parameters.
		if(__Router.IsCommandOverriden(commandName))
		{
			request = __Router.QuickCommandDeserialize(commandName, data);
		}
		else
		{
			DataPacket baseData = __Formatter.DeserializeBaseData(data);
			request = new CommandPacket(commandName, baseData.ControllerIndex(), baseData.ChannelIndex(),
				baseData.DeviceIndex(), baseData.IsException(), new Object[] {});
		}
		
		Object result = __Router.Route(request);
		if(result instanceof CommandPacket) return (CommandPacket)result;
		// Any other non-null result becomes the reply's only parameter, e.g. an Integer 3 is sent
		// as the string "3" by SerializeData.
		if(result != null) return new CommandPacket(request, new Object[] { result });
		// A null result is answered as an unknown command with the exception flag set.
		return new CommandPacket(request, true, new Object[] { "Unknown command: " + commandName });
	}
	
	private static byte[] ReadBlock(DataInputStream input) throws IOException
	{
		// A block is a big-endian int32 length and then that many bytes; readFully waits for all
		// of them and throws EOFException if the stream ends first.
		byte[] block = new byte[input.readInt()];
		input.readFully(block);
		return block;
	}
	
	private static void WriteBlock(DataOutputStream output, byte[] block) throws IOException
	{
		output.writeInt(block.length);
		output.write(block);
	}
	
	private static void Close(Closeable closeable)
	{
		try
		{
			// null is skipped, so Stop works before Initialize or with no client connected.
			if(closeable != null) closeable.close();
		}
		catch(IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}
	}
	//#endregion
}
