/*
 * Launches the program in a new JVM on a free port, reads its standard output line by line, types
 * into its standard input and acts as the PC client over one socket. Send writes a request in the
 * framing UnitCore reads, and Reply checks the reply's header and leaves the stream at its first
 * parameter for ReadString or readInt. close drops the client socket and kills the process.
 */
package quareLio;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The program as its users run it: a child java process, its console, and a PC client over TCP on 127.0.0.1
class UnitProcess implements AutoCloseable
{
	/**
	 * These texts must match the program's console output character for character, since WaitFor
	 * looks for them with contains.
	 */
	static final String STARTED = "DiskSense has started succesfully.";
	static final String STOPPED = "DiskSense has been stopped.";
	
	private final int __Port;
	private final Process __Process;
	private final BufferedReader __Console;
	private final PrintWriter __Input;
	private Socket __Socket;
	
	UnitProcess(String... properties) throws IOException
	{
		// Port 0 lets the system pick a free port; it is closed at once so the child can bind it.
		try(ServerSocket free = new ServerSocket(0))
		{
			__Port = free.getLocalPort();
		}
		// The child runs with this JVM and class path, plus each -D property given.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Dunit.port=" + __Port));
		command.addAll(Arrays.asList(properties));
		command.add("quareLio.DSEthernetApplication");
		// Standard error, where the program logs, goes to the test's own.
		__Process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		__Console = new BufferedReader(new InputStreamReader(__Process.getInputStream()));
		// Autoflush sends each Type line to the child at once.
		__Input = new PrintWriter(__Process.getOutputStream(), true);
	}
	
	// started, with a client connected
	static UnitProcess Connected(String... properties) throws IOException
	{
		UnitProcess unit = new UnitProcess(properties);
		unit.WaitFor(STARTED);
		unit.Connect();
		return unit;
	}
	
	// reads the console up to a line that holds text
	void WaitFor(String text) throws IOException
	{
		String line;
		do
		{
			// readLine blocks until a line arrives; null means the child's output ended, which
			// fails the test.
			line = __Console.readLine();
			assertNotNull("the console ended before: " + text, line);
		}
		while(!line.contains(text));
	}
	
	void Type(String command) { __Input.println(command); }
	
	int ExitCode() throws InterruptedException
	{
		// Waits at most 30 seconds for the process to end.
		assertTrue("the process did not end", __Process.waitFor(30, TimeUnit.SECONDS));
		return __Process.exitValue();
	}
	
	void Connect() throws IOException
	{
		// The old socket is closed first so the core, serving one client at a time, gets EOF and
		// accepts the new one.
		if(__Socket != null) __Socket.close();
		__Socket = new Socket("127.0.0.1", __Port);
	}
	
	boolean Listening()
	{
		// A refused connection means nothing is listening; an accepted one is closed right away.
		try(Socket socket = new Socket("127.0.0.1", __Port))
		{
			return true;
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	
	// a request with the indexes 1, 2, 3, then each value: an int32, or a string or byte array after its int32 length
	void Send(String name, Object... values) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(data);
		// The fourth int, 0, is the exception flag, completing the four int32s of base data the
		// core reads.
		for(int index : new int[] { 1, 2, 3, 0 }) stream.writeInt(index);
		for(Object value : values)
		{
			if(value instanceof Integer)
			{
				stream.writeInt((Integer)value);
				continue;
			}
			// A value that is neither Integer nor String must be a byte[], or the cast throws.
			byte[] bytes = value instanceof String ? ((String)value).getBytes("UTF-8") : (byte[])value;
			stream.writeInt(bytes.length);
			stream.write(bytes);
		}
		DataOutputStream output = new DataOutputStream(__Socket.getOutputStream());
		// The name goes as its char count and then the low byte of each char, which equals UTF-8
		// only for ASCII names.
		output.writeInt(name.length());
		output.writeBytes(name);
		output.writeInt(data.size());
		data.writeTo(output);
	}
	
	// reads a reply up to its first parameter, checking its name, indexes, is-exception and parameter count
	DataInputStream Reply(String name, int isException, int count) throws IOException
	{
		// DataInputStream does not buffer, so it reads no bytes past what is asked for and the
		// next Reply starts at the right place.
		DataInputStream input = new DataInputStream(__Socket.getInputStream());
		assertEquals(name, ReadString(input));
		// Skips the data block's length.
		input.readInt();
		// The base data echoed from the request, then the flag and the parameter count.
		assertEquals(Arrays.asList(1, 2, 3, isException, count),
			Arrays.asList(input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt()));
		return input;
	}
	
	static String ReadString(DataInputStream input) throws IOException
	{
		byte[] bytes = new byte[input.readInt()];
		input.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
	
	@Override
	public void close() throws IOException
	{
		if(__Socket != null) __Socket.close();
		// destroyForcibly does not wait for the process to end.
		__Process.destroyForcibly();
	}
}
