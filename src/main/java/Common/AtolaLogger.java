/*
 * Static wrappers around one java.util.logging logger named DSEthernet; critical and error
 * messages both go out at SEVERE, and the exception overloads pass the exception itself so its
 * stack trace is logged with its message.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

// Writes the program's log to standard error (java.util.logging's console handler)
public class AtolaLogger
{
	private static final Logger __Logger = Logger.getLogger("DSEthernet");
	
	public static void WriteCritical(String message) { __Logger.severe(message); }
	
	public static void WriteCritical(Exception ex) { __Logger.log(Level.SEVERE, ex.getMessage(), ex); }
	
	public static void WriteError(Exception ex) { __Logger.log(Level.SEVERE, ex.getMessage(), ex); }
	
	public static void WriteWarning(String message) { __Logger.warning(message); }
	
	public static void WriteInfo(String message) { __Logger.info(message); }
}
