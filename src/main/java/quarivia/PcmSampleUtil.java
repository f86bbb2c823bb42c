package quarivia;

/**
 * 16-bit PCM samples in a byte buffer, little endian unless bigEndian is set.
 */
public class PcmSampleUtil
{
	public static short readSample(byte[] buffer, int offset, boolean bigEndian)
	{
		// Only the low byte is masked to 0..255 and the high byte carries the sign; for example,
		// little endian 00 80 reads as -32768.
		if (bigEndian)
			return (short)(buffer[offset] << 8 | (buffer[offset + 1] & 0xFF));
		return (short)(buffer[offset + 1] << 8 | (buffer[offset] & 0xFF));
	}

	public static void writeSample(short sample, byte[] buffer, int offset, boolean bigEndian)
	{
		buffer[offset + (bigEndian ? 0 : 1)] = (byte)(sample >> 8);
		buffer[offset + (bigEndian ? 1 : 0)] = (byte)sample;
	}
}
