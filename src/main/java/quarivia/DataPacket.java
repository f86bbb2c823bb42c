package quarivia;

/**
 * One queued send for TunnelSender or SocketSenderThread. The bytes are copied, so the caller may
 * reuse its buffer. A sender sets length to 0 once the bytes have gone out.
 */
public class DataPacket
{
	public SocketSession socket = null;
	public int type = 0; // 5 is rtp, which the senders drop first when they lag
	public byte[] data = null;
	public int length = 0;
	// both hold the queueing time: SocketSenderThread reads createdTime, TunnelSender timestamp
	public long createdTime = 0;
	public long timestamp = 0;

	public DataPacket(SocketSession socket, int type, byte[] data, int length)
	{
		this.socket = socket;
		this.type = type;
		// Exactly length bytes are kept, so data may be longer than length but never shorter.
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
		this.length = length;
		createdTime = PhoneCore.now();
		timestamp = createdTime;
	}
}
