package quarivia;

import java.io.IOException;

/**
 * Send state of the tunnel connection, as TunnelSender reads it. Every reallySend feeds its
 * outcome and duration in: failures in a row raise backoffLevel, lower connectivity and quality,
 * and make canSend hold sends back for 10 ms doubled per level; good sends take them back.
 */
public class Settings
{
	// time of the last change to saved settings that the background save has still to write (0: none)
	public static long asynccfgsave = 0;

	public int backoffLevel = 0; // failed sends in a row, at most 8
	public int callType = 0; // kind of the current call, set by its owner (0 none); TunnelSender's join limits depend on it
	public int connectivity = 2; // 2 good, 1 fair (a failure in a row or two), 0 poor
	public int quality = 100; // 0..120 from the send times and failures; 100 and above is a clean path
	public boolean creating = false; // the last send had to open the connection, so its time is no stall
	int delay16 = 0; // smoothed send time in 1/16 ms
	long lastFailure = 0;

	public static final int MAX_FRAME = 65535;

	public boolean canSend()
	{
		// The wait is 10 ms doubled per failure level: level 1 waits 10 ms, level 8 waits 2560 ms.
		// A clock now behind lastFailure lets the send through instead of blocking it.
		return backoffLevel < 1 || PhoneCore.now() - lastFailure >= (10L << backoffLevel) || PhoneCore.now() < lastFailure;
	}

	/**
	 * The number of bytes of buffer that go out in one frame: length, or 0 when it is below
	 * minimum (and at least 1), above a frame's limit or beyond the buffer.
	 */
	public int prepareSend(byte[] buffer, int length, int minimum)
	{
		if (buffer == null || length < 1 || length < minimum || length > MAX_FRAME || length > buffer.length)
			return 0;
		return length;
	}

	/**
	 * Writes buffer[0..length) as one frame of type to socket, opening the connection first when it
	 * is closed (creating is set then). A failed write closes the connection and is thrown on.
	 */
	public boolean reallySend(SocketSession socket, int type, byte[] buffer, int length) throws IOException
	{
		long start = PhoneCore.now();
		boolean sent = false;
		try
		{
			if (!socket.isOpen())
			{
				creating = true;
				socket.open();
			}
			socket.writeFrame(type, buffer, length);
			sent = true;
		}
		finally
		{
			// A write or open that threw leaves sent false. The connection is closed and the
			// failure counted before the exception reaches the caller.
			if (!sent)
				socket.close();
			noteSend(sent, PhoneCore.now() - start);
		}
		return sent;
	}

	/**
	 * Average weighted 1/16 toward the newest send. It settles at 16 times the send time, so
	 * steady 88 ms sends give about 1408. ms is clamped to 0..60000, which keeps delay16 far from
	 * int overflow.
	 */
	synchronized void noteSend(boolean sent, long ms)
	{
		if (sent)
		{
			if (backoffLevel > 0)
				backoffLevel--;
			// While creating is set, the send time is left out of the average, since it includes
			// opening the connection.
			if (!creating)
				delay16 = delay16 - delay16 / 16 + (int)Math.min(Math.max(ms, 0), 60000);
		}
		else
		{
			if (backoffLevel < 8)
				backoffLevel++;
			lastFailure = PhoneCore.now();
		}
		connectivity = backoffLevel < 1 ? 2 : (backoffLevel < 3 ? 1 : 0);
		// The average costs one point per 8 ms and each backoff level costs 15: steady 88 ms sends
		// with no failures give 120 - 11 = 109.
		quality = Math.max(0, 120 - delay16 / 128 - 15 * backoffLevel);
	}

	/** The smoothed time of a send, in 1/16 ms (1400 is about 88 ms). */
	public int scaledDelay()
	{
		return delay16;
	}
}
