/*
 * File and shell helpers for the unit: recursively emptying folders, installing a zipped firmware
 * by unpacking it into a folder under /dev/shm and copying that tree over the install folder, and
 * running shell scripts or commands as child processes that it waits for.
 */
package Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Helper
{
	private static final String TEMP_FOLDER = "/dev/shm/Atola/Temp";
	private static final String INSTALL_FOLDER = "/root/ds";
	
	/**
	 * Deletes everything below path but keeps the folder itself; a missing path or a plain file
	 * makes listFiles return null, and nothing happens.
	 */
	public static void EmptyDirectory(String path)
	{
		File[] files = new File(path).listFiles();
		if(files == null) return;
		for(File file : files)
		{
			// A folder is emptied before its own delete because File.delete only removes empty
			// folders.
			if(file.isDirectory()) EmptyDirectory(file.getPath());
			file.delete();
		}
	}
	
	public static void ThreadSleep(int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch(InterruptedException ex)
		{
			// Sets the interrupt flag again so callers can still see it; the sleep just ends
			// early.
			Thread.currentThread().interrupt();
		}
	}
	
	// unzips the firmware into the temp folder, then copies it into the unit's install folder
	public static void UnzipAndCopyFirmware(byte[] zipBytes) throws IOException
	{
		Path temp = Paths.get(TEMP_FOLDER);
		Files.createDirectories(temp);
		// Emptying first keeps files from an earlier firmware out of the copy below.
		EmptyDirectory(TEMP_FOLDER);
		
		try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes)))
		{
			for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				Path target = temp.resolve(entry.getName());
				if(entry.isDirectory())
				{
					Files.createDirectories(target);
					continue;
				}
				// Parents are created for each file because a zip need not list folder entries; an
				// entry lib/a.txt on its own still gets lib created.
				Files.createDirectories(target.getParent());
				Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		
		try(Stream<Path> paths = Files.walk(temp))
		{
			for(Path path : (Iterable<Path>)paths::iterator)
			{
				// Files.walk gives the temp folder itself first, whose empty relative path maps to
				// the install folder, then each folder before its contents, e.g. temp/lib/a.txt
				// goes to /root/ds/lib/a.txt; files already there but not in the zip are kept.
				Path target = Paths.get(INSTALL_FOLDER, temp.relativize(path).toString());
				if(Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
	
	// runs the script with /bin/sh from the working folder and waits for it
	public static void RunShScript(String path) throws IOException
	{
		try
		{
			new ProcessBuilder("/bin/sh", path).inheritIO().start().waitFor();
		}
		catch(InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	public static boolean CheckIfVersionFileExists(String path)
	{
		return new File(path).exists();
	}
	
	// runs the command with /bin/sh -c and returns its standard output
	public static String RunShellCommand(String command)
	{
		try
		{
			Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// The \A delimiter makes next return the whole output as one token, and empty output
			// gives ""; the output is read before waitFor so the child is not left blocked on a
			// full pipe.
			Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
			String output = scanner.hasNext() ? scanner.next() : "";
			process.waitFor();
			return output;
		}
		catch(IOException | InterruptedException ex)
		{
			AtolaLogger.WriteError(ex);
			// A failure here returns the same empty string as a command with no output.
			return "";
		}
	}
}
