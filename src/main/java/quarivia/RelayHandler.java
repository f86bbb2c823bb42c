package quarivia;

/**
 * Relays the data socket of an Endpoint: packets from the endpoint's relay address go back to the
 * last other sender, packets from anyone else go on to the relay address.
 */
public class RelayHandler
{
	ClientContext context = null;
	Endpoint endpoint = null;
	String peerHost = "";
	int peerPort = 0;

	public RelayHandler(ClientContext context, Endpoint endpoint)
	{
		this.context = context;
		this.endpoint = endpoint;
	}

	/**
	 * Returns false when the packet is dropped: no relay address is set, or a reply comes before
	 * anyone else has sent.
	 */
	public boolean onPacket(UdpEndpoint ep, String host, int port, byte[] data, int length)
	{
		try
		{
			if (endpoint.relayPort < 1 || endpoint.relayAddress.length() < 1)
			{
				if (context.logLevel >= 5) context.log(5, "WARNING, relay packet dropped, no relay address");
				return false;
			}
			// Packets from the relay address are replies. They go back to whoever sent last, so
			// only one peer is served at a time.
			if (port == endpoint.relayPort && host.equals(endpoint.relayAddress))
			{
				// No other sender yet, so the reply has nowhere to go.
				if (peerPort < 1) return false;
				return ep.sendPacket(peerHost, peerPort, data, length, null);
			}
			// Any other sender becomes the peer that later replies go to, replacing the one
			// before.
			peerHost = host;
			peerPort = port;
			return ep.sendPacket(endpoint.relayAddress, endpoint.relayPort, data, length, null);
		}
		catch (Throwable t)
		{
			context.logError(3, "relay packet", t);
			return false;
		}
	}
}
