/*
 * Holds the base data of a message, the controller, channel and device indexes and an exception
 * flag, fixed at construction and read through getters.
 */
package Communication;

public class DataPacket
{
	private final int __ControllerIndex;
	private final int __ChannelIndex;
	private final int __DeviceIndex;
	private final boolean __IsException;
	
	public DataPacket(int controllerIndex, int channelIndex, int deviceIndex, boolean isException)
	{
		__ControllerIndex = controllerIndex;
		__ChannelIndex = channelIndex;
		__DeviceIndex = deviceIndex;
		__IsException = isException;
	}
	
	public int ControllerIndex() { return __ControllerIndex; }
	
	public int ChannelIndex() { return __ChannelIndex; }
	
	public int DeviceIndex() { return __DeviceIndex; }
	
	public boolean IsException() { return __IsException; }
}
