package quarivia;

/**
 * One tunnelled connection: its session to the tunnel server, the handle the server knows it by
 * and the slot (call line) it serves. SocketSenderThread sends through sendRaw.
 */
public class Connection
{
	public PhoneCore core = null;
	SocketSession session = null;
	int handle = 0;
	int slot = 0;

	public Connection(PhoneCore core, SocketSession session, int handle, int slot)
	{
		this.core = core;
		this.session = session;
		this.handle = handle;
		this.slot = slot;
	}

	public int getHandle()
	{
		return handle;
	}

	public int getSlot()
	{
		return slot;
	}

	/**
	 * Sends data[offset..offset+length) as one frame of type. A handle or slot that is not this
	 * connection's (a sender left over from a replaced connection) sends nothing.
	 */
	public boolean sendRaw(int handle, int slot, byte[] data, int offset, int length, int type)
	{
		try
		{
			if (handle != this.handle || slot != this.slot)
				return false;
			// prepareSend and reallySend work on the bytes from index 0, so a frame further into
			// the array is copied out first. With offset 0 the caller's own array goes on.
			if (offset > 0)
				data = java.util.Arrays.copyOfRange(data, offset, offset + length);
			length = core.settings.prepareSend(data, length, 0);
			// A prepared length of 0 or less sends nothing and gives false, the same as a send
			// that fails.
			return length > 0 && core.settings.reallySend(session, type, data, length);
		}
		catch (Throwable t)
		{
			core.logThrowable(3, "connection send", t);
			return false;
		}
	}
}
