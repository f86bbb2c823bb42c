package quarivia;

/**
 * The phone's side of the tunnel (ClientContext.tunnel): packets that UdpEndpoint hands over are
 * queued to a TunnelSender, which writes them as frames to the tunnel connection (SocketSession).
 */
public class TunnelClient
{
	PhoneCore phone = null;
	public SocketSession session = null;
	public TunnelSender sender = null;

	public TunnelClient(PhoneCore phone, String host, int port)
	{
		this.phone = phone;
		session = new SocketSession(host, port);
		sender = new TunnelSender(phone);
		sender.start();
	}

	/** queues a packet of this frame type for the tunnel */
	public boolean send(int type, byte[] data, int length)
	{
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

	public void close()
	{
		sender.requestStop();
		session.close();
	}
}
