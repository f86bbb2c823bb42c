package quarivia;

/**
 * Slot of UdpEndpoint for the peer of a direct path; the endpoint tracks the peer's address in its
 * own fields (peerHost, peerPort, peerAddress), so nothing is kept here.
 */
public class PeerInfo
{
}
