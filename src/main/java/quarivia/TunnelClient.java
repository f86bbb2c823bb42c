package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The phone's side of the tunnel (ClientContext.tunnel): packets that UdpEndpoint hands over are
 * queued to a TunnelSender (signalling, joined into frames) or, for RTP, to the SocketSenderThread
 * of the media Connection; both write frames to the tunnel connection (SocketSession). This
 * thread reads the frames the server sends back (type 5 RTP, others SIP joined with the bytes
 * 2,30) and hands each packet to the phone's own UDP socket over loopback.
 */
public class TunnelClient extends Thread
{
	PhoneCore phone = null;
	public SocketSession session = null;
	public TunnelSender sender = null;
	public Connection media = null;
	public SocketSenderThread mediaSender = null;
	DatagramSocket loopback = null;
	volatile boolean stopped = false;

	public TunnelClient(PhoneCore phone, String host, int port)
	{
		setName("tunnelclient");
		setDaemon(true);
		this.phone = phone;
		session = new SocketSession(host, port);
		sender = new TunnelSender(phone);
		sender.start();
		// Shares the one SocketSession, so RTP and signalling frames travel over the same TCP
		// connection.
		media = new Connection(phone, session, 1, 0);
		mediaSender = new SocketSenderThread(media);
		mediaSender.start();
		try
		{
			loopback = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		}
		catch (Throwable t)
		{
			phone.logError(2, "tunnel loopback socket", t);
		}
		// Started last, once both senders exist. If the loopback socket failed, deliver drops
		// every frame.
		start();
	}

	/** queues a packet of this frame type for the tunnel; RTP goes as type 5 through the media connection */
	public boolean send(int type, byte[] data, int length)
	{
		// RTP detection overrides the type the caller passed.
		if (phone.isRtp(data, length, true))
			return mediaSender.enqueue(new DataPacket(session, 5, data, length));
		return sender.enqueue(new DataPacket(session, type, data, length));
	}

	/** a packet that reached a tunnel server socket: signalling goes into the tunnel as it came */
	public boolean onPacket(UdpEndpoint ep, String host, int port, byte[] data, int length, int localPort, SocketSession from)
	{
		return send(UdpEndpoint.TYPE_TUNNEL_SERVER, data, length);
	}

	/** a media packet of a tunnel server socket; kind 1 audio, 2 video, 3 other RTP, 4 to 6 their RTCP */
	public boolean onMediaPacket(UdpEndpoint ep, String host, int port, byte[] data, int length, int localPort, SocketSession from, int kind)
	{
		return send(UdpEndpoint.TYPE_TUNNEL_SERVER + kind, data, length);
	}

	public void run()
	{
		while (!stopped)
		{
			// Polls every 20 ms until a sender has opened the connection.
			Socket s = session.socket;
			if (s == null)
			{
				ClientContext.sleepMillis(20);
				continue;
			}
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (!stopped)
				{
					int type = in.read();
					if (type < 0)
						break;
					// Length is read as unsigned 16 bits, matching SocketSession.writeFrame.
					// readFully blocks until the whole body is in, or throws at end of stream.
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					deliver(type, data);
				}
			}
			catch (Throwable t)
			{
				if (!stopped)
					phone.logError(4, "tunnel read", t);
			}
			// Closes only the socket this loop read from. If a sender reopened the session in the
			// meantime, the new connection is kept.
			if (session.socket == s)
				session.close();
		}
	}

	/** RTP to the media port of the line with a call, signalling to the SIP port, each from the loopback socket */
	void deliver(int type, byte[] data) throws Exception
	{
		SignalingHandler sip = (phone.stack == null) ? null : phone.stack.mainthread;
		if ((sip == null) || (loopback == null))
			return;
		if (type == 5)
		{
			// Only the first active line with a media port gets the packet.
			for (Endpoint ep : sip.lines)
				if ((ep != null) && ep.isActive() && (ep.localRtpPort > 0))
				{
					loopback.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ep.localRtpPort));
					return;
				}
			return;
		}
		int start = 0;
		// i runs up to data.length inclusive so the last piece is sent too. Example: bytes 7 8 2
		// 30 9 become packets {7,8} and {9}. Empty pieces are dropped, as is a trailing 2,30.
		for (int i = 0; i <= data.length; i++)
		{
			if ((i < data.length) && !((data[i] == 2) && (i + 1 < data.length) && (data[i + 1] == 30)))
				continue;
			if (i > start)
				loopback.send(new DatagramPacket(data, start, i - start, InetAddress.getLoopbackAddress(), sip.localPort()));
			start = i + 2;
		}
	}

	public void close()
	{
		// Set first, so errors from the sockets being closed under the reader are not logged.
		stopped = true;
		sender.requestStop();
		mediaSender.requestStop();
		session.close();
		if (loopback != null)
			loopback.close();
	}
}
