package Communication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// The data block of a message: the base data, then the parameters; big-endian int32 values,
// strings (UTF-8) and byte arrays after their int32 length
public class BinaryDataFormatter
{
	private int __Position;
	
	//#region Reading
	public DataPacket DeserializeBaseData(byte[] data)
	{
		__Position = 0;
		return new DataPacket(TakeIntegerBytes(data), TakeIntegerBytes(data), TakeIntegerBytes(data), TakeIntegerBytes(data) != 0);
	}
	
	public int TakeIntegerBytes(byte[] data)
	{
		int value = ByteBuffer.wrap(data, __Position, 4).getInt();
		__Position += 4;
		return value;
	}
	
	public byte[] TakeByteArray(byte[] data)
	{
		byte[] result = new byte[TakeIntegerBytes(data)];
		System.arraycopy(data, __Position, result, 0, result.length);
		__Position += result.length;
		return result;
	}
	
	public String TakeString(byte[] data)
	{
		return new String(TakeByteArray(data), StandardCharsets.UTF_8);
	}
	//#endregion
	
	// a reply's data block: the base data, the parameter count, then each parameter (a Boolean as 0 or 1, anything else as its string)
	public byte[] SerializeData(CommandPacket packet) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		stream.writeInt(packet.ControllerIndex());
		stream.writeInt(packet.ChannelIndex());
		stream.writeInt(packet.DeviceIndex());
		stream.writeInt(packet.IsException() ? 1 : 0);
		stream.writeInt(packet.Parameters().length);
		for(Object parameter : packet.Parameters())
		{
			if(parameter instanceof Boolean)
			{
				stream.writeInt((Boolean)parameter ? 1 : 0);
			}
			else
			{
				byte[] text = String.valueOf(parameter).getBytes(StandardCharsets.UTF_8);
				stream.writeInt(text.length);
				stream.write(text);
			}
		}
		return bytes.toByteArray();
	}
}
