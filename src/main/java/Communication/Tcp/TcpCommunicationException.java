/*
 * Checked exception for a TCP failure, keeping the message and the underlying cause.
 */
package Communication.Tcp;

public class TcpCommunicationException extends Exception
{
	public TcpCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
