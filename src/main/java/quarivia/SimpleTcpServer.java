/*
 * Runs a single accept loop on a daemon thread. For each connection it resets the handler's RTSP
 * state and gathers received bytes into a growing string. Each request, once it is whole, goes to
 * handler.attachChannel, which can reply through send. The fields client, out and session belong
 * to the current connection and are only swapped under this object's monitor, so send returns
 * false between connections. The port must be read after construction, and close ends both the
 * loop and the current connection.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Loopback TCP listener for the RTSP requests of a local player. It serves one client at a time,
 * hands every complete request (headers and Content-Length body) to the ConnectionHandler, and
 * send writes the replies to that client.
 */
public class SimpleTcpServer extends Thread
{
	public Endpoint endpoint = null;
	public int port = 0;
	PhoneCore phone = null;
	ConnectionHandler handler = null;
	ServerSocket server = null;
	Socket client = null;
	OutputStream out = null;
	boolean stopped = false;
	/** the connected player: its address and times; closed with its connection */
	ClientSession session = null;

	/**
	 * Binds 127.0.0.1:port (0 picks a free one, read it from port); on failure port stays 0.
	 */
	public SimpleTcpServer(PhoneCore phone, Endpoint endpoint, ConnectionHandler handler, int port)
	{
		setName("tcpsrv");
		setDaemon(true);
		this.phone = phone;
		this.endpoint = endpoint;
		this.handler = handler;
		try
		{
			// Backlog of 2, bound to the loopback interface only, so other hosts cannot connect.
			server = new ServerSocket(port, 2, InetAddress.getLoopbackAddress());
			this.port = server.getLocalPort();
		}
		catch (Throwable t)
		{
			phone.logThrowable(3, "tcp server bind " + PhoneCore.intToString(port), t);
		}
	}

	public synchronized boolean send(String text)
	{
		try
		{
			if (out == null)
				return false;
			out.write(text.getBytes("ISO-8859-1"));
			out.flush();
			return true;
		}
		catch (Throwable t)
		{
			phone.logThrowable(4, "tcp server send", t);
			return false;
		}
	}

	public void run()
	{
		byte[] buf = new byte[4096];
		while (!stopped && server != null)
		{
			try
			{
				Socket s = server.accept();
				synchronized (this)
				{
					client = s;
					out = s.getOutputStream();
					session = new ClientSession(phone);
					session.endpoint = endpoint;
					session.clientAddress = s.getInetAddress().getHostAddress();
					session.connectTime = PhoneCore.getTickCount();
					// A new player starts the RTSP exchange from state 0, whatever the previous
					// connection left behind.
					handler.rtspState = 0;
				}
				phone.log(5, "EVENT,tcp server client " + s.getInetAddress().getHostAddress() + ":" + PhoneCore.intToString(s.getPort()));
				InputStream in = s.getInputStream();
				// Holds bytes past the last complete request, so a request split across reads is
				// finished by later reads.
				String pending = "";
				int n;
				while (!stopped && (n = in.read(buf)) > 0)
				{
					pending = pending + new String(buf, 0, n, "ISO-8859-1");
					int end = pending.indexOf("\r\n\r\n");
					// A request is complete when the buffer reaches the blank line plus the body
					// length; with the blank line at index 100 and Content-Length 10 it needs 114
					// characters. The loop drains several requests that arrive in one read.
					while (end >= 0 && pending.length() >= end + 4 + contentLength(pending.substring(0, end)))
					{
						int len = end + 4 + contentLength(pending.substring(0, end));
						session.lastRequestTime = PhoneCore.getTickCount();
						handler.attachChannel(this, pending.substring(0, len));
						pending = pending.substring(len);
						end = pending.indexOf("\r\n\r\n");
					}
				}
			}
			catch (Throwable t)
			{
				if (!stopped)
					phone.logThrowable(4, "tcp server", t);
			}
			// Runs after a clean end of stream or an exception alike, then the loop accepts the
			// next client.
			closeClient();
		}
	}

	static int contentLength(String head)
	{
		String lc = head.toLowerCase();
		// The leading line feed means a Content-Length on the request line itself is not matched;
		// 16 is the length of this search string. A missing, unparsable or negative value counts
		// as 0.
		int i = lc.indexOf("\ncontent-length:");
		if (i < 0)
			return 0;
		int e = lc.indexOf('\r', i);
		try
		{
			return Math.max(0, Integer.parseInt(lc.substring(i + 16, e < 0 ? lc.length() : e).trim()));
		}
		catch (NumberFormatException x)
		{
			return 0;
		}
	}

	synchronized void closeClient()
	{
		try
		{
			if (client != null)
				client.close();
		}
		catch (Throwable t)
		{;}
		if (session != null)
			session.close();
		client = null;
		out = null;
	}

	public void close()
	{
		// Set before closing the sockets, so the exception this causes in the blocked accept or
		// read is not logged.
		stopped = true;
		closeClient();
		try
		{
			if (server != null)
				server.close();
		}
		catch (Throwable t)
		{;}
	}
}
