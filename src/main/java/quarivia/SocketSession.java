package quarivia;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP connection to the tunnel server that Settings.reallySend writes to. It connects on
 * first use and again after close. Each send is one frame: the type byte, the length in two bytes
 * (high byte first) and the data.
 */
public class SocketSession
{
	String host = "";
	int port = 0;
	Socket socket = null;
	OutputStream out = null;

	public SocketSession(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public synchronized boolean isOpen()
	{
		return out != null;
	}

	/**
	 * Any earlier connection is closed first. The connect gives up after 10 s. TCP_NODELAY stops
	 * small frames from being held back.
	 */
	public synchronized void open() throws IOException
	{
		close();
		Socket s = new Socket();
		s.setTcpNoDelay(true);
		s.connect(new InetSocketAddress(host, port), 10000);
		socket = s;
		out = new BufferedOutputStream(s.getOutputStream(), 8192);
	}

	/**
	 * length must be 0..65535 and at most data.length; only its low 16 bits are sent. The flush
	 * pushes each frame through the buffer at once.
	 */
	public synchronized void writeFrame(int type, byte[] data, int length) throws IOException
	{
		if (out == null)
			throw new IOException("tunnel socket closed");
		out.write(type);
		out.write(length >> 8);
		out.write(length);
		out.write(data, 0, length);
		out.flush();
	}

	public synchronized void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Throwable t)
		{;}
		socket = null;
		out = null;
	}
}
