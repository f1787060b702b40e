package Communication;

// Takes the commands that the unit core does not answer itself
public interface IOtherCommandPacketRouter
{
	Object Route(CommandPacket commandPacket);
	
	CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData);
	
	boolean IsCommandOverriden(String commandName);
}
