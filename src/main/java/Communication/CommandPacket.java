/*
 * Adds a command name and a parameter array to the base data; the constructors that take a request
 * build its reply with the same name and three indexes, and the two-argument one clears the
 * exception flag.
 */
package Communication;

public class CommandPacket extends DataPacket
{
	private final String __CommandName;
	/**
	 * Parameters returns this same array, not a copy.
	 */
	private final Object[] __Parameters;
	
	public CommandPacket(String commandName, int controllerIndex, int channelIndex, int deviceIndex,
		boolean isException, Object[] parameters)
	{
		super(controllerIndex, channelIndex, deviceIndex, isException);
		__CommandName = commandName;
		__Parameters = parameters;
	}
	
	// the reply to a request: the request's name and indexes
	public CommandPacket(CommandPacket request, Object[] parameters)
	{
		this(request, false, parameters);
	}
	
	public CommandPacket(CommandPacket request, boolean isException, Object[] parameters)
	{
		this(request.CommandName(), request.ControllerIndex(), request.ChannelIndex(), request.DeviceIndex(), isException, parameters);
	}
	
	public String CommandName() { return __CommandName; }
	
	public Object[] Parameters() { return __Parameters; }
}
