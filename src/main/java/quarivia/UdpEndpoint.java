/*
 * Wraps one UDP socket together with its own receive thread, for signaling, media, relay data,
 * tunnel traffic or LLCA messages, picked by endpointType. bindPort or bindStrict opens the socket
 * and starts the thread the first time. run then blocks on receive, decodes each packet (p2p
 * decryption, tunnel pass-through, decryption or unscrambling) and hands it to the session,
 * signaling handler, relay, tunnel or LLCA parser. The send methods all go through sendPacket,
 * which picks p2p encryption, the tunnel, TLS, encryption, scrambling or plain sending. STUN-style
 * public address discovery and the IIC p2p path handshake are handled here too, and their results
 * are written into shared ClientContext fields. close ends the thread and marks the object
 * terminated, so later sends return false.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Each instance is both the socket owner and the thread that reads from it; the thread is started
 * from a bind method, never by callers directly, and exits by calling close.
 */
public class UdpEndpoint extends Thread
{

boolean active = false;
/**
 * Zero until a bind succeeds; reinit and reset put it back to 0, and values below 10 make reinit
 * treat the endpoint as not really bound.
 */
public int localPort = 0;
public DatagramSocket socket = null;
InetAddress bindAddress = null;
Endpoint session = null;
SignalingHandler signaling = null;
/**
 * Cleared by closeSocket; while false the receive loop sleeps one second and rebinds to
 * requestedPort on each pass.
 */
boolean bound = false;
/**
 * Once true, the receive loop and both bind retry loops stop at their next check; only reset
 * clears it.
 */
boolean stopped = false;
/**
 * Set only by close; every send method returns false immediately once it is true.
 */
boolean terminated = false;
boolean pending = false;
ClientContext context = null;
RelayHandler relay = null;
PeerInfo peer = null;
/**
 * First port tried by the last bindPort or bindStrict; the receive loop rebinds to it after the
 * socket is lost, and reinit falls back to it when a fresh bind fails.
 */
int requestedPort = 0;
/**
 * Output buffer reused across encrypted and scrambled sends, replaced only when a packet needs
 * more room.
 */
byte[] sendBuffer = null;
int sendBufferLength = 0;
String remoteHost = "";
int remotePort = 0;
/**
 * When set, bindPort and bindStrict connect the new socket to remoteHost:remotePort once.
 */
boolean connectOnBind = false;
/**
 * When set, sendPacket connects the socket to the first destination it sends to.
 */
boolean connectOnSend = false;
boolean connected = false;
/**
 * Set before the first connect try, successful or not, so neither bind nor send ever tries to
 * connect again for this object.
 */
boolean connectAttempted = false;

/**
 * Shared count of local-address probes made from binding, sending and receiving, capped by
 * context.maxAddressProbes.
 */
int addressProbeCount = 0;

/**
 * Static, so all endpoints share it: each bindPort(0) takes the current value and moves it on by
 * 2, giving 19856, 19858, 19860 to three endpoints bound in turn.
 */
static int nextPort = 19856;

/**
 * Stamped just before each blocking receive, so it marks the start of the current wait, not the
 * arrival of data.
 */
public long lastReceiveTime = 0;
/**
 * Stamped on each non-empty packet; the keepalive check compares it against keepAliveInterval.
 */
public long lastPacketTime = 0;

/**
 * The type constants select the handler that run dispatches to, whether sendPacket may use the
 * tunnel (types up to TYPE_DATA) and whether bindPort applies the traffic class.
 */
public final static int TYPE_SIGNALING = 0;
public final static int TYPE_AUDIO = 1;
public final static int TYPE_RTCP = 2;
public final static int TYPE_VIDEO = 3;
public final static int TYPE_DATA = 4;
public final static int TYPE_LLCA = 5;
public final static int TYPE_TUNNEL_SERVER = 6;
public final static int TYPE_TUNNEL_SERVER_RTP = 7;
public final static int TYPE_TUNNEL_SERVER_VIDEO_RTP = 8;
public final static int TYPE_TUNNEL_SERVER_OTHER_RTP = 9;
public final static int TYPE_TUNNEL_SERVER_RTCP = 10;
public final static int TYPE_TUNNEL_SERVER_VIDEO_RTCP = 11;
public final static int TYPE_TUNNEL_SERVER_OTHER_RTCP = 12;
public final static int TYPE_TUNNEL_CLIENT = 13;
public final static int TYPE_OTHER = 14;
public final static int TYPE_UNUSED = 15;

int endpointType = TYPE_SIGNALING;
/**
 * Zero means active; any other value is the time the endpoint was paused, and run drops every
 * packet received while it is set.
 */
long pausedAt = 0;

public boolean debugLogging = false;
long startTime = 0;
/**
 * reinitCount goes up on each reinit call and down on each successful send, so it counts recent
 * reinits not followed by a working send; sendPacket's error path uses it to decide whether to arm
 * another reinit.
 */
long lastReinitTime = 0;
long reinitCount = 0;
boolean reinitFailed = false;
/**
 * Set by a failed send; the receive loop calls reinit while it is less than 60 s old, and reinit,
 * successful sends and received packets clear it.
 */
long idleSince = 0;
boolean reinitInProgress = false;

/**
 * Leaves the socket as it is; clearing localPort and bound makes the next bindPort skip its
 * shortcut for an already bound endpoint and open a new socket.
 */
public void reset()
{
	localPort = 0;
	bound = false;
	stopped = false;
	// startTime is the base for the seconds-since figure that log appends to its messages.
	startTime = ClientContext.now();
}

/**
 * Media endpoint; context comes from the session, so session must not be null, and the type starts
 * as audio.
 */
public UdpEndpoint(Endpoint session)
{
	setName("UDPep");
	this.session = session;
	endpointType = TYPE_AUDIO;
	context = session.context;
	reset();
}

/**
 * Signaling endpoint; its packets go to signaling.onPacket and its port is published as
 * context.signalingPort after a reinit.
 */
public UdpEndpoint(SignalingHandler signaling)
{
	setName("UDPmain");
	endpointType = TYPE_SIGNALING;
	this.signaling = signaling;
	context = signaling.context;
	reset();
}

/**
 * Endpoint with neither session nor signaling owner; run logs packets of this type as unexpected.
 */
public UdpEndpoint(ClientContext context)
{
	setName("UDPmain");
	endpointType = TYPE_OTHER;
	this.context = context;
	reset();
}

/**
 * The receive loop reads pausedAt: it drops packets while paused, and once pausedAt is more than
 * 35 s old it stops receiving and polls every 100 ms until unpaused.
 */
public void setPaused(boolean paused)
{
	if (paused)
	{
		pausedAt = ClientContext.now();
	}
	else
	{
		pausedAt = 0;
	}
}

/**
 * Levels 0 and 1 always pass the filter; higher levels only pass when they do not exceed
 * context.logLevel.
 */
void log(int level, String text)
{
	if (context == null) return;
	if ((level > 1) && (level > context.logLevel)) return;
	if (debugLogging)
	{
		// Levels 0 and 1 are written bare while context.logLevel is 5 or less; otherwise a suffix
		// is added, e.g. "[udp localport: 19856 since: 42 ok]" for port 19856, 42 s after
		// startTime, last receive good.
		if ((level < 2) && (context.logLevel <= 5))
			context.logDirect(level, text, true);
		else
			context.logDirect(level, text + " [udp localport: " + ClientContext.intToStr(localPort) + " since: " + ClientContext.longToStr((ClientContext.now() - startTime) / 1000) + (lastReceiveFailed ? " err" : " ok") + "]", true);
	}
	else
	{
		if ((level < 2) && (context.logLevel <= 5))
			context.log(level, text);
		else
			context.log(level, text + " [udp localport: " + ClientContext.intToStr(localPort) + " since: " + ClientContext.longToStr((ClientContext.now() - startTime) / 1000) + (lastReceiveFailed ? " err" : " ok") + "]");
	}
}

/**
 * stopped ends the receive loop, and closing the socket makes a blocked receive throw so the loop
 * notices; errors are swallowed, so close can be called more than once, and run calls it itself on
 * exit.
 */
public void close()
{
	try
	{
		stopped = true;
		pausedAt = ClientContext.now();
		closeSocket();
		socket = null;
		terminated = true;
	} catch (Throwable t)
	{
	}
}

/**
 * Clears bound and connected and closes the socket, but leaves stopped as it is; unless close set
 * stopped, the receive loop sees bound false and rebinds to requestedPort after one second.
 */
void closeSocket()
{
	try
	{
		if (bound)
		{
			if (connected && socket != null)
			{
				try
				{
					connected = false;
				} catch (Throwable t)
				{
					context.logError(5, "udp disconnect final", t);
				}
			}
			bound = false;
		}

		try
		{
			if (socket != null) socket.close();
		} catch (Throwable t)
		{
		}
		socket = null;
	} catch (Throwable t)
	{
	}
}

/**
 * Replaces the socket with one on a new port after send errors; run calls it while idleSince is
 * armed, so it normally runs on the endpoint's own thread.
 */
void reinit()
{
	try
	{
		// Clearing idleSince first keeps the receive loop from calling reinit again on its next
		// pass.
		idleSince = 0;
		lastReinitTime = ClientContext.now();
		reinitCount++;

		// Skipped when the endpoint is closing, not bound, has no real port (below 10) or is
		// paused; the attempt is still counted in reinitCount and lastReinitTime.
		if (stopped || terminated || !bound || (localPort < 10) || (pausedAt != 0))
		{
			if (context.traceLevel >= 8) log(8, "EVENT,reinit skipped");
			return;
		}

		log(5, "EVENT,reinit, close");

		// reinitFailed records whether the context was busy during this reinit; sendPacket's error
		// path reads it when deciding whether another reinit should follow.
		if (context.isIdle())
			reinitFailed = false;
		else
			reinitFailed = true;

		// While this is set, bindPort does not try to start the thread, which is already running.
		reinitInProgress = true;

		closeSocket();

		log(5, "EVENT,reinit, init");

		context.checkNetwork();

		// With port 0, bindPort takes a new port from the shared nextPort counter instead of
		// reusing the old one.
		localPort = 0;
		bindPort(localPort);

		if ((endpointType == TYPE_SIGNALING) && (localPort > 9))
		{
			context.signalingPort = localPort;
		}

		// A failed bindPort returns -1 and leaves localPort at 0, so the old requested port is put
		// back to keep localPort meaningful.
		if (localPort < 1) localPort = requestedPort;

		log(5, "EVENT,reinit, done");

	} catch (Throwable t)
	{
	}
	// Cleared outside the try, so an exception part-way through cannot leave bindPort unable to
	// start the thread.
	reinitInProgress = false;
}

/**
 * Returns the bound port, or -1 after 60 failed attempts; stage records how far the last attempt
 * got and appears in the final error message.
 */
public int bindPort(int port)
{
	int p = 0;
	int stage = 1;
	try
	{

		log(5, "EVENT,udp init");

		// A new bind forgets the p2p peer, the call hold flag and the received-packet count, so
		// first-packet logging starts again.
		peerAddress = "";
		p2pPort = 0;
		callHeld = false;
		receivedCount = 0;
		stage = 2;

		// An endpoint that is still bound is only unpaused, and its existing port is returned.
		if ((localPort > 0) && bound && !stopped)
		{
			stage = 3;
			log(3, "EVENT,udp unpausing on port " + ClientContext.intToStr(localPort));
			setPaused(false);
			return localPort;
		}

		stage = 4;
		// Port 0 or below means any port: the next value of the shared counter is used.
		if (port < 1)
		{
			port = nextPort;
			nextPort += 2;
		}
		requestedPort = port;

		p = port;

		int count = 0;
		stage = 5;

		// Port walk: attempt 0 uses p, attempts 1 to 40 add 2 each, 41 to 50 add 102 and 51 to 59
		// add 1102; from 19856, attempt 40 tries 19936 and attempt 41 tries 20038.
		for (int a = 0; a < 60; a++)
		{
			try
			{
				count++;

				if (stopped)
				{
					break;
				}

				if (a > 0)
				{
					p += 2;
				}
				if (a > 40)
				{
					p += 100;
				}
				if (a > 50)
				{
					p += 1000;
				}

				// Wraps past the top of the range, e.g. 65532 becomes 5532; a result still above
				// 65530 or below 20 is replaced by a random port between 1000 and 50000.
				if (p > 65530)
				{
					p -= 60000;
				}
				if ((p > 65530) || (p < 20))
				{
					p = context.random(1000, 50000);
				}

				log(3, "EVENT,udp bind to port " + ClientContext.intToStr(p) + " (" + getTypeName() + ")");

				stage = 6;
				// Binds on the wildcard address at port p.
				InetSocketAddress localAddress = new InetSocketAddress(p);
				socket = new DatagramSocket(localAddress);

				stage = 7;
				if (connectOnBind && !connectAttempted && (remotePort > 0))
				{
					try
					{
						connectAttempted = true;
						stage = 8;
						socket.connect(InetAddress.getByName(remoteHost), remotePort);
						log(5, "EVENT, udp connected on init to " + remoteHost + ":" + ClientContext.intToStr(remotePort));

						// After connecting, the socket's local address shows which interface
						// reaches the remote, so it is used to learn the local address while the
						// context has none (shorter than 3 characters).
						if ((addressProbeCount < context.maxAddressProbes) && (context.localAddress.length() < 3))
						{
							try
							{
								addressProbeCount++;
								// The cached candidate is reused only on the first probe and only
								// while it is non-empty and valid; later probes read the socket
								// again.
								if ((localAddressCandidate.length() < 1) || (addressProbeCount > 1) || !context.isValidAddress(localAddressCandidate))
									localAddressCandidate = context.localAddressToString(socket.getLocalAddress());

								// Candidates beginning with '0', the loopback address and invalid
								// strings are rejected before they are stored in the context.
								if ((localAddressCandidate.length() > 3) && (localAddressCandidate.charAt(0) != '0') &&
										!localAddressCandidate.equals("127.0.0.1") && context.isValidAddress(localAddressCandidate))
								{
									context.localAddress = localAddressCandidate;
									context.detectedAddress = context.localAddress;
									context.addAddress(localAddressCandidate);
									log(3, "EVENT,udplocaladdress(1) is " + context.localAddress);
								}
							} catch (Throwable t)
							{
							}
						}

						connected = true;
					} catch (Throwable t)
					{
						context.logError(3, "udp set connected", t);
					}
				}

				localPort = p;

				stage = 9;
				if (localPort < 1) localPort = 10000;

				bound = true;

				try
				{
					// A configured value of 1 is replaced by 16 in the shared context; values of 2
					// and up are applied only to the media and tunnel media types in the list.
					if (context.trafficClass == 1) context.trafficClass = 16;

					if ((context.trafficClass >= 2) && ((endpointType == TYPE_AUDIO)
						|| (endpointType == TYPE_VIDEO)
						|| (endpointType == TYPE_TUNNEL_SERVER)
						|| (endpointType == TYPE_TUNNEL_SERVER_RTP)
						|| (endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTP)
						|| (endpointType == TYPE_TUNNEL_SERVER_OTHER_RTP)
						|| (endpointType == TYPE_TUNNEL_CLIENT)
						|| (endpointType == TYPE_AUDIO)
						|| (endpointType == TYPE_AUDIO)
						|| (endpointType == TYPE_AUDIO)
						|| (endpointType == TYPE_AUDIO)
						|| (endpointType == TYPE_AUDIO)
						|| (endpointType == TYPE_AUDIO)))
					{
						socket.setTrafficClass(context.trafficClass);
					}
				} catch (Throwable t)
				{
					context.logError(5, "udp set parameters", t);
				}

				try
				{
					// A positive socketTimeout makes receive throw periodically, which lets run
					// repeat its keepalive, pause and reinit checks even when no packets arrive.
					if (context.socketTimeout > 0)
					{
						socket.setSoTimeout(context.socketTimeout);
					}
					socket.setReceiveBufferSize(context.getReceiveBufferSize());
					socket.setSendBufferSize(context.getSendBufferSize());
				} catch (Throwable t)
				{
					context.logError(5, "udp set timeout", t);
				}

				if (localPort > 0)
				{
					stage = 10;
					setPaused(false);
					if (!reinitInProgress && (getState() == State.NEW)) start(); // a running thread reads the new socket as it is
				}

				return localPort;
			} catch (Throwable t)
			{
				// Signaling bind errors are always logged at level 3; for other types, an
				// exception whose message contains the address-in-use text only gives a level 5
				// warning, since the loop simply tries the next port.
				if (endpointType == TYPE_SIGNALING)
				{
					context.logError(3, "udp signaling bind", t);
				}
				else
				{
					String message = t.getMessage();
					if (message == null) message = "";
					if (message.indexOf("ddress already in us") >= 0)
					{
						log(5, "WARNING, udp port already used");
					}
					else
					{
						context.logError(5, "udp bind", t);
					}
				}

				// Closes a socket that was created before the failure so the next attempt starts
				// with no socket.
				try
				{
					if (socket != null)
					{
						try
						{
							socket.close();
						} catch (Throwable g)
						{
						}
						socket = null;
					}
				} catch (Throwable h)
				{
				}

				try
				{
					if (stopped)
					{
						break;
					}

					// Past 20 failures each retry pauses briefly, and the 40th adds a 200 ms
					// pause.
					if (count > 20)
					{
						sleep(0, 1);
						if (count == 40)
						{
							sleep(200);
						}
					}
				} catch (Throwable y)
				{
					context.logError(3, "udp init sleep", y);
				}
			}
		}

		// Reached only when all attempts failed or stopped was set; the shared udpRetryDelay is
		// set to 60000.
		ClientContext.udpRetryDelay = 60000;

		if ((context != null) && !context.quietBindErrors)
		{
			log(0, "ERROR,udp cannot bind on " + ClientContext.intToStr(port) + " (" + ClientContext.intToStr(stage) + ")");
		}
	} catch (Throwable t)
	{
	}
	return -1;
}

/**
 * Binds exactly the given port with no port walk: at most two attempts, or one when portOk is
 * true. Returns the port, 0 on failure, or the argument itself when it is below 1.
 */
public int bindStrict(int port, boolean portOk)
{
	int p = 0;
	int stage = 1;
	try
	{
		if ((localPort > 0) && bound && !stopped)
		{
			stage = 2;
			log(3, "EVENT,udp unpausing strict on port " + ClientContext.intToStr(localPort));
			setPaused(false);
			return localPort;
		}

		stage = 3;
		if (port < 1)
		{
			return port;
		}
		requestedPort = port;

		p = port;

		int count = 0;
		stage = 4;

		for (int a = 0; a < 2; a++)
		{
			try
			{
				// With portOk a failed first attempt is not repeated.
				if ((count > 0) && portOk)
				{
					break;
				}

				count++;

				if (stopped)
				{
					break;
				}

				log(3, "EVENT,udp strict bind to port " + ClientContext.intToStr(p) + " (" + ClientContext.intToStr(a) + ")");

				stage = 5;
				// Binds on all local addresses at exactly port p.
				socket = new DatagramSocket(p);

				stage = 6;
				if (connectOnBind && !connectAttempted && (remotePort > 0))
				{
					try
					{
						connectAttempted = true;
						stage = 7;
						// Unlike bindPort, the remote host is resolved through context.resolve.
						socket.connect(context.resolve(remoteHost), remotePort);
						log(5, "EVENT, udp connected on initb to " + remoteHost + ":" + ClientContext.intToStr(remotePort));

						if ((addressProbeCount < context.maxAddressProbes) && (context.localAddress.length() < 3))
						{
							try
							{
								addressProbeCount++;
								// Here the candidate is re-read from the socket only after the
								// second probe, one probe later than in bindPort.
								if ((localAddressCandidate.length() < 1) || (addressProbeCount > 2) || !context.isValidAddress(localAddressCandidate))
									localAddressCandidate = context.localAddressToString(socket.getLocalAddress());

								if ((localAddressCandidate.length() > 3) && (localAddressCandidate.charAt(0) != '0') &&
										!localAddressCandidate.equals("127.0.0.1") && context.isValidAddress(localAddressCandidate))
								{
									context.localAddress = localAddressCandidate;
									context.detectedAddress = context.localAddress;
									context.addAddress(localAddressCandidate);
									log(3, "EVENT,udplocaladdress(7) is " + context.localAddress);
								}
							} catch (Throwable t)
							{
							}
						}

						connected = true;
					} catch (Throwable t)
					{
						context.logError(3, "udp set connectedb", t);
					}
				}

				try
				{
					if (context.socketTimeout > 0)
					{
						socket.setSoTimeout(context.socketTimeout);
					}
					// Buffer sizes are applied only when portOk is false.
					if (!portOk)
					{
						socket.setReceiveBufferSize(context.getReceiveBufferSize());
						socket.setSendBufferSize(context.getSendBufferSize());
					}

				} catch (Throwable t)
				{
					context.logError(5, "udp set timeout", t);
				}

				localPort = port;

				bound = true;
				if (localPort > 0)
				{
					stage = 8;
					setPaused(false);
					// The thread is started on first bind whether or not a reinit is running.
					if (getState() == State.NEW) start();
				}

				return localPort;
			} catch (Throwable t)
			{
				// The exception is logged with the stage, and the loop makes its second attempt
				// unless portOk or stopped ends it.
				context.logException(3, "udp strict bind (" + ClientContext.intToStr(stage) + ")", t);
			}
		}

		log(0, "ERROR,udp cannot strict bind on " + ClientContext.intToStr(port));
	} catch (Throwable t)
	{
	}
	return 0;
}

/**
 * peerAddress and p2pPort name the peer found by the p2p handshake in run; sendPacket encrypts RTP
 * sent there, run decrypts what arrives from there, and bindPort clears both.
 */
public String peerAddress = "";
public int p2pPort = 0;
/**
 * Public address and port from the first accepted STUN answer.
 */
public String publicAddress = "";
public int publicPort = 0;
/**
 * localPort when the last STUN request went out; the result only counts as known while the
 * endpoint is still on that port.
 */
public int stunPort = 0;
/**
 * Reset to 0 by each request, incremented by agreeing answers and set to -100 by a conflicting
 * one, which keeps isPublicAddressKnown false until the next request.
 */
int stunAnswerCount = 0;
public long stunRequestTime = 0;
/**
 * Comma-wrapped list of responders that have answered the current request, starting as ",", so
 * each responder is counted at most once.
 */
public String stunSeenPeers = "";

/**
 * Requires at least two agreeing answers, a public port above 7, an unchanged local port and a
 * send within the last 59 s; e.g. two answers with the last send 30 s ago gives true, and 60 s ago
 * gives false. In tunnel mode a known stunPublicPort is enough.
 */
public boolean isPublicAddressKnown()
{
	if ((stunAnswerCount > 1) && (publicPort > 7) && (stunPort == localPort) && (publicAddress.length() > 0) && ((ClientContext.now() - lastSendTime) < 59000))
	{
		return true;
	}

	if (context.tunnelMode && (context.tunnel != null) && (context.stunPublicPort > 6))
	{
		return true;
	}

	return false;
}

/**
 * Sends the fixed request payload to up to four targets and resets the answer state, so run can
 * gather replies for the next 8 s; session must be set, since the RTP target is read from it.
 */
void sendStunRequest()
{
	try
	{
		if (terminated) return;
		if (socket == null) return;
		if (!bound) return;

		// The global stunEnabled setting switches requests off entirely.
		if (ClientContext.stunEnabled < 1) return;

		// Throttle: once the public address is known, a new request waits until the last one is at
		// least 60 s old and nothing has been sent for 50 s.
		if ((stunRequestTime != 0) && isPublicAddressKnown() && ((ClientContext.now() - stunRequestTime < 60000) || ((ClientContext.now() - lastSendTime) < 50000))) return;

		if (context.isStunAllowed())
		{
			// multiSend 2 sends to every optional target, 1 sends to each with a coin flip, 0
			// sends nothing; outside tunnel mode it stays 2.
			int multiSend = 2;

			if (context.tunnelMode && (context.tunnel != null))
			{
				multiSend = 0;

				if (ClientContext.p2pDiscovery < 1)
				{
					multiSend = 0;
				}
				else
				{
					// In tunnel mode with discovery on: with stunMode set, a random value above 65
					// gives 2 and anything else 1; without it, 1 only while no public port is
					// known and a random value exceeds 50.
					if (context.stunMode > 0)
					{
						if (context.random(0, 100) > 65)
						{
							multiSend = 2;
						}
						else
						{
							multiSend = 1;
						} 
					}
					else
					{
						if ((context.stunPublicPort < 1) && (context.random(0, 100) > 50))
						{
							multiSend = 1;
						} 
					}
				}
			}

			if (multiSend > 0)
			{

				if (context.traceLevel >= 5) log(5, "EVENT, stun request non tunnel");

				byte[] bufferOut = ClientContext.toBytes("GG111");

				// The answer state is reset before sending so answers to an older request, or from
				// the old port, are not counted.
				stunPort = localPort;
				stunAnswerCount = 0;
				stunSeenPeers = ",";
				stunRequestTime = ClientContext.now();

				int count = 0;

				// The monitoring host is resolved once and cached in the context, falling back to
				// mntIp when resolution gives an invalid address.
				if (context.mntAddress.length() < 1)
				{
					context.mntAddress = context.resolveHost("mnt." + context.serverDomain);
					if (!context.isValidAddress(context.mntAddress)) context.mntAddress = context.mntIp;
				}

				String targets = "";

			
				boolean stunAllowed = context.isStunAllowed();
				if ((stunAllowed) && (session.getRtpPort() > 0) && ((multiSend > 1) || (context.random(0, 100) > 50)))
				{
					targets += ",rtpaddr";
					count++;
					socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(session.getRtpAddress()), session.getRtpPort()));
				}

				if ((stunAllowed) &&  ((multiSend > 1) || (context.random(0, 100) > 50)))
				{
					targets += ",mserver";
					count++;
					socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(context.getConfigString(8174)), context.stunServerPort(44446)));
				}  
					
				
					
				// This if/else always sends one packet: to the cached mnt address when it is set
				// and the multiSend rule allows, otherwise to mntIp.
				if ((context.mntAddress.length() > 0) && ((multiSend > 1) || (context.random(0, 100) > 50)))
				{
					targets += ",mntdomain1";
					count++;
					socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(context.mntAddress), context.stunServerPort(44447)));
				}
				else
				{
					targets += ",mntip1";
					count++;
					socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(context.mntIp), context.stunServerPort(44447)));
				}

				// Tops up to a second target when fewer than two packets went out, always with
				// multiSend 2 and on a coin flip with 1.
				if (((count < 2) && ((multiSend > 1) || (context.random(0, 100) > 50))) || (count < 1))
				{
					targets += ",mntip2";
					count++;
					socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(context.mntAddress), context.stunServerPort(44446)));
				}

				lastSendTime = ClientContext.now();

				// substring(1) drops the leading comma of the target list.
				if (context.traceLevel >= 6) log(6, "EVENT, stun request (" + ClientContext.intToStr(count) + "): " + targets.substring(1));
			}
		}
		else
		{
			// Used when the context does not allow the full request: the RTP target if set, plus
			// both mnt ports, with no random choice.
			if (context.traceLevel >= 5) log(5, "EVENT, stun request c");

			byte[] bufferOut = ClientContext.toBytes("GG111");

			if (context.mntAddress.length() < 1)
			{
				context.mntAddress = context.resolveHost("mnt." + context.serverDomain);
				if (!context.isValidAddress(context.mntAddress)) context.mntAddress = context.mntIp;
			}

			stunRequestTime = ClientContext.now();
			stunSeenPeers = ",";
			stunAnswerCount = 0;
			stunPort = localPort;

			if (session.getRtpPort() > 0) socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(session.getRtpAddress()), session.getRtpPort()));

			socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(context.mntAddress), context.stunServerPort(44446)));
			socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(context.mntAddress), context.stunServerPort(44447)));

			lastSendTime = ClientContext.now();
		}

	} catch (Throwable t)
	{
		context.logError(3, "udp StunRequest", t);
	}
}

/**
 * Binds lazily, then sends through sendPacket under the given session; with simulateLoss, the send
 * whose counter is a multiple of the random interval (2 to 31) is dropped but still reported as
 * sent, e.g. interval 5 drops the 5th send, then a new interval is drawn.
 */
public boolean sendEncodedTo(String host, int port, String data, Endpoint session)
{ 
	try
	{
		if (terminated) return false;
		if (socket == null || !bound)
			bindPort(localPort);
		byte[] bytes = ClientContext.toBytes(data);
		if (this.context.simulateLoss)
		{
			sendCounter++;
			if (sendInterval < 1)
			{
				sendInterval = this.context.random(2, 31);
			}
			if ((sendCounter % sendInterval) == 0)
			{
				sendInterval = this.context.random(2, 31);
				return true;
			}
		}
		return sendPacket(host, port, bytes, bytes.length, session);
	} catch (Throwable t)
	{
		// Any exception counts as a send error: lastSendError is stamped and the network is
		// checked again.
		context.logException(2, "udp send buff99 " + host + ":" + ClientContext.intToStr(port), t);
		context.lastSendError = ClientContext.now();
		context.checkNetwork();
		return false;
	}
}


/**
 * Same as sendEncodedTo without loss simulation and without changing the endpoint's session.
 */
public boolean sendStringTo(String host, int port, String data)
{

	try
	{

		if (terminated) return false;
		if ((socket == null) || !bound) bindPort(localPort);
		byte[] bytes = ClientContext.toBytes(data);
		return sendPacket(host, port, bytes, bytes.length, null);
	} catch (Throwable t)
	{
		context.logException(2, "udp send buff1 " + host + ":" + ClientContext.intToStr(port), t);
		context.lastSendError = ClientContext.now();
		context.checkNetwork();
		return false;
	}
}

/**
 * Replies to the source of the most recent received packet; returns false until a packet has
 * arrived.
 */
public boolean sendToPeer(byte[] data, int length)
{
	if (peerPort > 0)
	{
		return sendPacket(peerHost, peerPort, data, length, null);
	}
	return false;
}

/**
 * Counter and interval for simulated send loss in sendEncodedTo.
 */
private int sendCounter = 0;
private int sendInterval = 0;

/**
 * Time of the last successful send; read by the keepalive check in run, by isPublicAddressKnown
 * and by the STUN throttle.
 */
long lastSendTime = 0;

int level = 1;
/**
 * Set when the remote SDP shows audio port 0; while set, sends to an invalid address return false
 * without logging, and bindPort clears it.
 */
boolean callHeld = false;

/**
 * One reused packet object: its address is resolved again only when the host string differs from
 * lastSendAddress, while port and data are set on every send.
 */
DatagramPacket outPacket = null;
String lastSendAddress = "";
/**
 * Destination recorded for the keepalive in run; it is updated only when the port differs from the
 * recorded one.
 */
String sendAddress = "";
int sendPort = 0;
/**
 * Source of the latest received packet, set by run and used by sendToPeer and as a fallback target
 * in sendPacket.
 */
String peerHost = "";
int peerPort = 0;
int receivedCount = 0;
/**
 * Cached local address string shared by probing, tracking and getLocalAddress.
 */
String localAddressCandidate = "";
/**
 * Counter and interval for simulated receive loss in run.
 */
int rxCounter = 0;
int rxInterval = 0;
// last network state reported to the context: 1 active, 2 idle, 3 media
int mediaState = 0;

/**
 * Central send path returning true when the data went to the socket, tunnel or TLS. The route is
 * chosen in order: p2p encryption, tunnel, TLS for audio, then encryption, scrambling or plain
 * sending; each socket send stamps lastSendTime.
 */
public boolean sendPacket(String host, int port, byte[] data, int dLen, Endpoint session)
{
	int stage = 0;
	try{
		stage=1;
		if (terminated) return false;


		// A caller-supplied session replaces the endpoint's own for this and later sends.
		if (session != null && this.session != session) this.session = session;


		// Destinations with a port below 2 or above 70000, or a host shorter than 2 characters,
		// are invalid and handled here.
		if (host == null || port<2 || port>70000 || host.length()<2)
		{
			stage=4;
			if (callHeld) return false;
			// Port 0 with an SDP line showing audio port 0 means the call is on hold: the endpoint
			// stops sending and logs it once.
			if (port == 0 && session != null && session.remoteMedia.sdp.indexOf("audio 0 RTP")>0)
			{
				callHeld = true;
				log(5,"EVENT,no RTP send because remote port is set to 0 -call hold");
				return false;
			}
			// With no previous sender known, the send fails: silently when the session is outside
			// the speaking range, otherwise with a logged error.
			if (peerPort <= 0){
				if (host == null)
				{
					log(2, "ERROR,null udp send address");
					return false;
				}
				else if ((this.session != null)
						&& ((this.session.state < Endpoint.STATE_SPEAKING) || (this.session.state >= 15)))
				{
					return false;
				}
				else if (session != null && session.remoteMedia != null)
					log(2, "ERROR,invalid udp send address " + host + ":"
							+ ClientContext.intToStr(port) + " " + session.remoteMedia.summary);
				else
					log(2, "ERROR,invalid udp send address " + host + ":"
							+ ClientContext.intToStr(port));
				return false;
			}
			else{
				// Otherwise the bad target is replaced by the address the latest packet came from.
				if (context.traceLevel >= 5) log(5, "WARNING, udp target not set (" + host + ":" +ClientContext.intToStr(port) + "). correcting to recv " + peerHost + ":" + ClientContext.intToStr(peerPort));
				port = peerPort;
				host = peerHost;
			}

		}

		if (context.logLevel >= 9) log(9, "EVENT, udp send to " + host + ":" +ClientContext.intToStr(port) + " " + ClientContext.intToStr(dLen) + " bytes");



		int p2pLength = 0;

		// p2p encryption applies only to RTP sent to the peer found by the handshake, and never
		// from the context's directEndpoint; encryptP2p fills session.p2pBuffer.
		if ((ClientContext.p2pEnabled > 0) && (port > 9) && (this.session != null) && (port == p2pPort) && host.equals(peerAddress) && (peerAddress.length() > 0) && context
			.isRtp(data, dLen,false) && (this != context.directEndpoint))
		{
			stage = 60011;
			p2pLength = this.session.encryptP2p(data, dLen);
		}

		// In tunnel mode, types up to TYPE_DATA send nothing on the socket: non-p2p data goes to
		// tunnel.send with the value 15, so no bind is needed.
		if ((p2pLength<1) && (context.tunnelMode) && (context.tunnel != null) && (endpointType <= TYPE_DATA) &&  (this != context.directEndpoint)){
			stage = 60012;
			lastSendTime = ClientContext.now();
			return context.tunnel.send(15, data,dLen);
		}

		// Audio for a session whose signaling has TLS is sent through the signaling handler, not
		// UDP.
		if ((endpointType == TYPE_AUDIO) && (this.session != null) && (this.session.signaling.tls != null)) return this.session.signaling.sendTlsRtp(data, dLen, this.session);


		// Lazy bind; if it fails, bound stays false and the send returns false.
		if ((socket == null) || !bound) {
			stage = 2;
			bindPort(localPort);
		}

		if (!bound) return false;

		stage=3;
		// A connected socket cannot send to other addresses, so it is closed and reopened
		// unconnected on the same local port; connectAttempted stays set, so it is not connected
		// again.
		if (connected && ((port != remotePort) || !remoteHost.equals(host)))
		{
			try
			{

				stage = 5;
				connected = false;

				socket.close();

				socket = null;

				socket = new DatagramSocket(localPort);

			} catch (Throwable t)
			{
				context.logError(5, "udp disconnect on send", t);
			}
		}

		// Connects once to the first destination when connectOnSend is set; a failure is logged
		// and sending goes on unconnected.
		if ((connectOnSend) && !connected && !connectAttempted)
		{
			try
			{
				stage = 6;
				connectAttempted = true;

				socket.connect(context.resolve(host), port);
				log(5, "EVENT, udp connected on send to " + host + ":" + ClientContext.intToStr(port));


				connected = true;
			} catch (Throwable t)
			{
				context.logError(3, "udp set connected on send", t);
			}
		}

		// Keepalive target tracking, updated only when the port differs.
		if (sendPort != port)
		{
			sendPort = port;
			sendAddress = host;
		}

		// The p2p packet points at session.p2pBuffer with the encrypted length, not at the
		// caller's data.
		if (p2pLength > 0)
		{

			stage = 6009;

			if (outPacket == null)
			{
				outPacket = new DatagramPacket(this.session.p2pBuffer, p2pLength, context.resolve(host), port);
			}
			else
			{
				if (!lastSendAddress.equals(host))
				{
					lastSendAddress = host;
					outPacket.setAddress(context.resolve(host));
				}
				outPacket.setPort(port);
				outPacket.setData(this.session.p2pBuffer, 0, p2pLength);
				outPacket.setLength(p2pLength);
			}

			stage = 60010;
			socket.send(outPacket);
			lastSendTime = ClientContext.now();
		}

		else if ((context.encryptionEnabled && (context.encryptionKey != null) && (context.encryptionKey.length > 8) && (dLen > 0) &&
			!context.isEncrypted(data, dLen)) && (this != context.directEndpoint) ||
			((context.encryptionMode > 0) && (context.encryptionKey != null) && (context.encryptionKey.length > 8) && (dLen > 0) && (ClientContext.encryptedHost.length() > 0) &&
			(ClientContext.encryptedHost.equals(host)) &&
			!context.isEncrypted(data, dLen)) && (this != context.directEndpoint))
		{

			// Encrypts when either rule holds: global encryption on, or encryptionMode set and the
			// host equals encryptedHost; both need a key longer than 8 bytes, non-empty data not
			// already encrypted, and a sender other than directEndpoint.
			stage = 777;

			// The buffer is replaced with one 128 bytes larger than the data when the current one
			// may be too small.
			if ((sendBuffer == null) || (sendBufferLength < (dLen + 128)))
			{
				sendBuffer = new byte[dLen + 128];
				sendBufferLength = dLen + 100;
			}

			int outLen = context.encrypt(data, dLen, sendBuffer);

			if (outPacket == null)
			{
				outPacket = new DatagramPacket(sendBuffer, outLen, context.resolve(host), port);
			}
			else
			{
				if (!lastSendAddress.equals(host))
				{
					lastSendAddress = host;
					outPacket.setAddress(context.resolve(host));
				}
				outPacket.setPort(port);
				outPacket.setData(sendBuffer, 0, outLen);
				outPacket.setLength(outLen);
			}

			stage = 8;
			socket.send(outPacket);

			lastSendTime = ClientContext.now();
		}
		else
		{
			// Scrambles only outside tunnel mode, for non-empty data that is not a plain packet,
			// not from directEndpoint, not starting with a fixed four-byte prefix, and whose first
			// six bytes do not already fit the scramble header pattern (marker byte, then bytes 2
			// to 5 equal to byte 1 XORed with the context's per-position bytes).
			if (ClientContext.scrambleEnabled && !context.tunnelMode && (dLen > 0) && !context.isPlainPacket(data,dLen) && (this != context.directEndpoint) &&
				!((data[0] == 68) && (data[1] == 97) && (data[2] == 54) && (data[3] == 65)) &&
				!(((data[0] == 46) || (data[0] == context.scrambleMarker)) && (data[2] == (data[1] ^ context.scrambleByte2)) && (data[3] == (data[1] ^ context.scrambleByte3)) &&
				(data[4] == (data[1] ^ context.scrambleByte4)) &&
				(data[5] == (data[1] ^ context.scrambleByte5)))
			)
			{
				// scramble packets that are not already scrambled

				stage = 7;

				if ((sendBuffer == null) || (sendBufferLength < (dLen + 128)))
				{
					sendBuffer = new byte[dLen + 128];
					sendBufferLength = dLen + 100;
				}
				
				int outLen = context.scramble(sendBuffer, 0, data, dLen, true);
				
				
				if (outPacket == null)
				{
					outPacket = new DatagramPacket(sendBuffer, outLen, context.resolve(host), port);
				}
				else
				{
					if (!lastSendAddress.equals(host))
					{
						lastSendAddress = host;
						outPacket.setAddress(context.resolve(host));
					}
					outPacket.setPort(port);
					outPacket.setData(sendBuffer, 0, outLen);
					outPacket.setLength(outLen);
				}

				stage = 8;
				socket.send(outPacket);

				lastSendTime = ClientContext.now();
			}
			else
			{
				// The plain path sends the caller's array directly, so that buffer must hold the
				// data until send returns.
				stage = 9;
				if (outPacket == null)
				{
					outPacket = new DatagramPacket(data, dLen, context.resolve(host), port);
				}
				else
				{
					if (!lastSendAddress.equals(host))
					{
						lastSendAddress = host;
						outPacket.setAddress(context.resolve(host));
					}
					outPacket.setPort(port);
					outPacket.setData(data, 0, dLen);
					outPacket.setLength(dLen);
				}

				stage = 10;
				socket.send(outPacket);

				lastSendTime = ClientContext.now();
			}
		}



		stage = 10101;
		// Audio and video packets are sent resendCount more times, e.g. resendCount 2 gives three
		// copies; this stops for 60 s after context.resendPausedAt, and a negative age from a
		// clock change counts as expired. Tunnel and TLS sends returned earlier and are never
		// repeated.
		if ((context.resendCount > 0) && ((endpointType == TYPE_AUDIO) || (endpointType == TYPE_VIDEO)) &&
			((context.resendPausedAt == 0) || ((ClientContext.now() - context.resendPausedAt) > 60000) || ((ClientContext.now() - context.resendPausedAt) < 0)) && (this != context.directEndpoint))
		{
			stage = 11;
			for (int a = 0; a < context.resendCount; a++)
			{
				socket.send(outPacket);
			}
		}

		stage = 10102;
		// Same local address probe as in bindPort, here re-reading the socket after the second
		// probe.
		if ((addressProbeCount < context.maxAddressProbes) && (context.localAddress.length() < 3) && (this != context.directEndpoint))
		{
			try
			{
				addressProbeCount++;
				if ((localAddressCandidate.length() < 1) || (addressProbeCount > 2) || !context.isValidAddress(localAddressCandidate))
					localAddressCandidate = context.localAddressToString(socket.getLocalAddress());

				if ((localAddressCandidate.length() > 3) && (localAddressCandidate.charAt(0) != '0') &&
						!localAddressCandidate.equals("127.0.0.1") && context.isValidAddress(localAddressCandidate))
				{
					context.localAddress = localAddressCandidate;
					context.detectedAddress = context.localAddress;
					context.addAddress(localAddressCandidate);
					log(3, "EVENT,udplocaladdress(2) is " + context.localAddress);
				}
			} catch (Throwable t)
			{
			}
		}

		// Each good send works off one reinit, so only reinits that were not followed by a working
		// send count in the error path below.
		if (reinitCount > 0)
		{
			reinitCount--;
		}

		idleSince = 0;
		return true;
	} catch (Throwable t)
	{
		// In app state 2 while idle, send failures are logged as plain events, not exceptions.
		String message = "";

		if ((t != null) && (t.getMessage() != null)) message = t.getMessage();


		if ((context.getAppState() == 2) && context.isIdle())
		{
			context.log(5, "EVENT,(ctch) udp cannot send in idle (" + ClientContext.intToStr(stage) + ") " + host + ":" + ClientContext.intToStr(port) + " " + message);
		}
		else
		{
			context.logException(5, "udp send buff5 (" + ClientContext.intToStr(stage) + ") " + host + ":" + ClientContext.intToStr(port), t);
		}

		context.lastSendError = ClientContext.now();

		// Full handling runs at most once every 2 s; errors inside that window are only logged and
		// stamped.
		if ((context.lastSendErrorLog == 0) || ((ClientContext.now() - context.lastSendErrorLog) > 2000))
		{

			context.logException(2, "udp send buff " + host + ":" + ClientContext.intToStr(port), t);
			long lastLog = context.lastSendErrorLog;
			context.lastSendErrorLog = ClientContext.now();

			// Permission errors arm idleSince, and the receive loop then reinits, unless the app
			// is idle in state 2 or a recent reinit already failed or ran while idle: within 1 h,
			// and with 5 reinits or within 10 min, and with 3 or within 1 min. E.g. count 1 and 5
			// min ago arms it; count 3 and 5 min ago does not.
			if ((idleSince == 0) && (message.indexOf("peration not permitte") > 0))
			{
				if (((context.getAppState() == 2) && context.isIdle())
					||
					((lastReinitTime != 0) && (reinitCount >= 1) &&
					(reinitFailed || context.isIdle()) && ((ClientContext.now() - lastReinitTime) <= 3600000) &&

					((reinitCount >= 5) || ((ClientContext.now() - lastReinitTime) <= 600000)) &&
					((reinitCount >= 3) || ((ClientContext.now() - lastReinitTime) <= 60000))))
				{

				}
				else
				{
					idleSince = ClientContext.now();
				}
			}
			else if (message.indexOf("cess deni") > 0)
			{
				// An access-denied message sets the shared accessDenied flag.
				context.accessDenied = true;
			}
			else if ((lastLog == 0) || ((ClientContext.now() - lastLog) > 30000))
			{

				// Unreachable-network errors are reported only when the previous handled error was
				// more than 30 s earlier; run clears networkUnreachable when a packet decodes.
				if (message.indexOf("etwork is unreachable") > 0)
				{
					log(1, "ERROR,No network connection");
					if (context.networkUnreachable<1) context.networkUnreachable=1;
				}
			}

			context.checkNetwork();
		}
	}
	return false;
}

/**
 * Returns the cached candidate if valid, else the socket's own local address if valid, else the
 * context default; errors fall through to the default.
 */
String getLocalAddress()
{
	try
	{
		if ((localAddressCandidate.length() > 0) && context.isValidAddress(localAddressCandidate))
		{
			return localAddressCandidate;
		}

		if (socket != null)
		{
			String address = context.localAddressToString(socket.getLocalAddress());
			if (context.isValidAddress(address))
			{
				return address;
			}
		}

	} catch (Throwable t)
	{
	}
	return context.getDefaultLocalAddress();
}

/**
 * True after a receive exception until the next accepted packet; log shows it as err or ok.
 */
boolean lastReceiveFailed = false;

/**
 * Receive loop running until stopped or terminated. Each pass rebinds if needed, may reinit, sends
 * a keepalive, handles pause, then receives one packet, decodes it and dispatches it by
 * endpointType.
 */
@Override
public void run()
{
	int stage = 0;
	int errCaller = 0;
	try
	{
		stage = 1;
		if (stopped) return;

		context.registerThread("TUDP");
		startTime = ClientContext.now();

		// Non-media endpoints report the network as idle when they start, and mediaState records
		// that.
		if ((endpointType != TYPE_AUDIO) && (endpointType != TYPE_VIDEO))
		{
			mediaState = 2;
			context.onNetIdle("udp111");  
		}

		ThreadUtil.setup();

		stage = 2;
		// Both buffers hold 3800 bytes; receive is limited to 3600 and anything over 2550 is
		// dropped, which leaves decoding room in decoded.
		byte[] data = new byte[3800];
		byte[] decoded = new byte[3800];

		DatagramPacket packet = new DatagramPacket(data, data.length - 100);

		boolean isPaused = false;


		stage = 3;
		int cErr = 0;
		lastReceiveFailed = false;

		while (!stopped)
		{
			try
			{

				if (terminated) break;

				// Without a socket, retry binding the requested port about once a second until
				// bound or stopped.
				if (!bound)
				{
					stage = 4;

					ClientContext.sleepMs(1000);
					bindPort(requestedPort);
					continue;
				}

				// A send failure arms idleSince; reinit runs only while that is under 60 s old and
				// clears it at once.
				if ((idleSince != 0) && ((ClientContext.now() - idleSince) < 60000))
				{
					reinit();
				}

				// Keepalive outside tunnel mode, once a send target and a confirmed public address
				// exist: sent after 2 intervals without sending, or 1 interval without sending or
				// receiving. With interval 20 s, last send 25 s ago and last packet 22 s ago, it
				// fires. It is checked only when receive returns, so it depends on socketTimeout.
				if (
					((lastSendTime != 0) && !context.tunnelMode && (context.tunnel == null) && (context.keepAliveInterval > 0) && (sendPort > 6) && (stunAnswerCount > 1) && (publicPort > 7) &&
					((ClientContext.now() - lastSendTime) > (context.keepAliveInterval * 2)
						|| (((ClientContext.now() - lastSendTime) > context.keepAliveInterval) && ((ClientContext.now() - lastPacketTime) > context.keepAliveInterval))))
					&& ((context.transportType > 2) ||  
					!(ClientContext.isBackgroundMode() && context.isSignalingActive())   


					))
				{
					stage = 5;


					lastSendTime = ClientContext.now();
					byte bufferOut[] = ClientContext.toBytes("\r\n\r\n");
					socket.send(new DatagramPacket(bufferOut, bufferOut.length, InetAddress.getByName(sendAddress), sendPort));
				}

				// On entering pause the network is reported active; after 35 s paused, or if the
				// clock went back, receiving stops and the loop polls every 100 ms.
				if (pausedAt != 0)
				{
					stage = 6;
					if (!isPaused)
					{
						stage = 7;
						isPaused = true;
						if (mediaState != 1)
						{
							mediaState = 1;
							context.onNetActive("udp11");
						}
					}

					if (((ClientContext.now() - pausedAt) > 35000) || ((ClientContext.now() - pausedAt) < 0))
					{
						ClientContext.sleepMs(100);
						continue;
					}
				}
				else if (isPaused)
				{
					stage = 8;
					isPaused = false;
					if ((mediaState != 2) && (mediaState != 0))
					{
						mediaState = 2;
						context.onNetIdle("udp12");
					}
				}

				stage = 9;
				// Data and length are reset on every pass, because receive shrinks the length and
				// the p2p replies below point the packet at their own response bytes.
				packet.setData(data, 0, data.length - 200);
				packet.setLength(data.length - 200);

				lastReceiveTime = ClientContext.now();
				stage = 10;
				// Blocks until a datagram arrives, the timeout expires or the socket is closed;
				// the last two throw into the catch below.
				socket.receive(packet);

				stage = 11;
				if ((context.logLevel > 5) && (endpointType == TYPE_SIGNALING) && (packet != null) && (packet.getLength() > 0))
				{
					log(6, "EVENT,signaling packet received " + ClientContext.intToStr(packet.getLength()));
				}

				// Packets received while paused are dropped; the audio counter advances only once
				// it has already been started above zero.
				if (pausedAt != 0)
				{
					stage = 12;
					if (context.logLevel >= 6) log(6, "EVENT,skipping incoming packet on pause");
					if ((endpointType == TYPE_AUDIO) && (packet != null) && (context.pausedPacketCount > 0) && (packet.getLength() > 11))
					{
						context.pausedPacketCount++;
					}
					continue;
				}

				// Simulated receive loss: the packet whose counter is a multiple of a random
				// interval from 2 to 20 is dropped.
				if (this.context.simulateLoss)
				{
					stage = 13;
					rxCounter++;
					if (rxInterval < 1)
					{
						rxInterval = this.context.random(2, 20);
					}
					if ((rxCounter % rxInterval) == 0)
					{
						rxInterval = this.context.random(2, 20);
						continue;
					}
				}

				if ((packet != null) && (packet.getLength() >= 1))
				{
					receivedCount++;

					lastPacketTime = ClientContext.now();

					// receivedBytes counts raw packet bytes before decoding.
					context.receivedBytes += packet.getLength();

					if (idleSince != 0) idleSince = 0;

					// Only the first few packets are logged, unless the log level is 9 or more;
					// cErr makes the first packet after an error log a resume message.
					if (((context.logLevel > 3) && (receivedCount < 5)) || ((context.logLevel >= 5) && (receivedCount < 10)) || (context.logLevel >= 9))
					{
						cErr = 0;
						stage = 15;
						if (receivedCount == 1)
							log(5, "EVENT,first udp packet received to " + getTypeName() + " port " + ClientContext.intToStr(localPort) + " from " + context.addressToString(packet.getAddress()) + ":" + ClientContext.intToStr(packet.getPort()) + ". length is " +
								ClientContext.intToStr(packet.getLength()));
						else
							log(5, "EVENT,udp packet " + ClientContext.intToStr(receivedCount) + " received to " + getTypeName() + " port " + ClientContext.intToStr(localPort) + " from " + context.addressToString(packet.getAddress()) + ":" + ClientContext.intToStr(packet.getPort()) + ". length is " + ClientContext.intToStr(packet.getLength()));
					} 
					else if ((cErr != 0) && (context.logLevel > 3))
					{
						cErr = 0;
						log(5, "EVENT,udp resumed after error " + ClientContext.intToStr(receivedCount) + " received to " + getTypeName() + " port " + ClientContext.intToStr(localPort) + " from " + context.addressToString(packet.getAddress()) + ":" + ClientContext.intToStr(packet.getPort()) + ". length is " + ClientContext.intToStr(packet.getLength()));
					}

					if (packet.getLength() > 2550)
					{
						log(5, "WARNING, incoming packet length is too big " + ClientContext.intToStr(packet.getLength()));
						continue;
					}

					lastReceiveFailed = false;




					// Once, when tracking is on, the local address of the receiving socket is
					// stored as the context's receive address.
					if (ClientContext.trackReceiveAddress && (this.context.receiveAddress.length() < 1))
					{
						try
						{
							if ((localAddressCandidate.length() < 1) || !context.isValidAddress(localAddressCandidate))
								localAddressCandidate = context.localAddressToString(socket.getLocalAddress());

							if (context.isValidAddress(localAddressCandidate))
							{
								context.receiveAddress = localAddressCandidate;
							}
						} catch (Throwable t)
						{
						}
					}

					// Probe on receive, re-reading the socket after the third probe; unlike the
					// bind and send probes it does not set detectedAddress.
					if ((addressProbeCount < context.maxAddressProbes) && (context.localAddress.length() < 3))
					{
						try
						{
							addressProbeCount++;
							if ((localAddressCandidate.length() < 1) || (addressProbeCount > 3) || !context.isValidAddress(localAddressCandidate))
								try
						{
									localAddressCandidate = context.localAddressToString(socket.getLocalAddress());
						} catch (Throwable t)
						{
						}

							if ((localAddressCandidate.length() > 3) && (localAddressCandidate.charAt(0) != '0') &&
									!localAddressCandidate.equals("127.0.0.1") && context.isValidAddress(localAddressCandidate))
							{
								context.localAddress = localAddressCandidate;
								context.addAddress(localAddressCandidate);
								log(3, "EVENT,udplocaladdress(3) is " + context.localAddress);
							}
						} catch (Throwable t)
						{
						}
					}

					stage = 17;

					int length = 0;

					// Decoding order: p2p decryption for audio from the handshake peer, where a
					// failed decryption falls back to the raw bytes; raw copy for loopback packets
					// in tunnel mode; decryption when either encryption rule applies; raw copy in
					// tunnel mode; otherwise unscramble.
					if ((ClientContext.p2pEnabled > 0) && (endpointType == TYPE_AUDIO) && (session != null) && (packet.getPort() == p2pPort) &&
						(p2pPort > 9) && 
						(context.addressToString(packet.getAddress()).equals(peerAddress)) && 
						(peerAddress.length() > 0)
						)
					{
						stage = 18;
						length = session.decryptP2p(packet.getData(), packet.getLength(), decoded);

						if (length < 1)
						{
							stage = 19;
							if (context.logLevel >= 9) log(8, "WARNING,xxxxx p2p ep cannot decrypt from " + context.addressToString(packet.getAddress()) + ":" + ClientContext.intToStr(packet.getPort()));

							length = packet.getLength();
			
							System.arraycopy(packet.getData(), 0, decoded, 0, packet.getLength());
						}
					}
					else if (context.tunnelMode && (context.tunnel != null) && context.addressToString(packet.getAddress()).equals("127.0.0.1"))
					{

						stage = 20;

						length = packet.getLength();
						System.arraycopy(packet.getData(), 0, decoded, 0, packet.getLength());
					} 
					else if (context.encryptionEnabled && (context.encryptionKey != null) && (context.encryptionKey.length > 8) && context.isEncrypted(packet.getData(), packet.getLength()))
					{
						stage = 21;
						length = context.decrypt(packet.getData(), packet.getLength(), decoded);
					}
					else if ((context.encryptionMode > 0) && (context.encryptionKey != null) && (context.encryptionKey.length > 8) && context.isEncrypted(packet.getData(), packet.getLength()))
					{
						stage = 21555;
						length = context.decrypt(packet.getData(), packet.getLength(), decoded);
					}
					else if (context.tunnelMode && (context.tunnel != null))
					{
						stage = 22;
						length = packet.getLength();
						System.arraycopy(packet.getData(), 0, decoded, 0, packet.getLength());
					} 
					else
					{
						stage = 23;
						length = context.unscramble(decoded, 0, packet.getData(), packet.getLength());
					}

					// A zero or negative decoded length drops the packet.
					if (length < 1)
					{
						if (context.logLevel >= 5) log(5, "WARNING,decoded packet is empty");
						continue;
					}

					ClientContext.decodedBytes += length; 
					context.lastReceiveTime = ClientContext.now();

					// Any decoded packet proves the network works, so the unreachable flag is
					// cleared.
					context.networkUnreachable = 0;

					stage = 24;

					// A decoded packet longer than 15 bytes starting with this fixed seven-byte
					// prefix is a STUN answer; only audio and video endpoints read it, and for
					// every type it is consumed.
					if ((length > 15) && (decoded[0] == 82) && (decoded[1] == 97) && (decoded[2] == 100) && (decoded[3] == 100) && (decoded[4] == 114) && (decoded[5] == 32) && (decoded[6] == 102))
					{

						if ((endpointType != TYPE_AUDIO) && (endpointType != TYPE_VIDEO)) continue;

						stage = 25; 

						if (context.logLevel >= 6) log(6, "EVENT, stun answer rec");

						String answer = ClientContext.bytesToString(decoded, 0, length);

						int p = answer.indexOf(" is ");

						if ((p > 0) && (stunRequestTime != 0) && ((ClientContext.now() - stunRequestTime) < 8000) && (stunSeenPeers.indexOf("," + context.addressToString(packet.getAddress()) + ",") < 0))
						{
							stage = 26;

							answer = answer.substring(p + 4);
							String address = answer.substring(0, answer.indexOf(":")).trim();
							p = ClientContext.parseInt(answer.substring(answer.indexOf(":") + 1, answer.indexOf(";")).trim(), 0);
							if ((p > 0) && (address.length() > 3) && (address.charAt(0) != '0') && !address.equals("127.0.0.1") && !address.equals("0.0.0.0") && context.isValidAddress(address))
							{
								stunSeenPeers += context.addressToString(packet.getAddress()) + ",";

								// The first answer sets the public address in this endpoint and
								// the context; an agreeing later answer raises the count, and a
								// different one marks the mapping unstable by setting the count to
								// -100 and stunStable to 0.
								if (stunAnswerCount == 0)
								{
									stage = 27;
									if (context.logLevel >= 5) log(5, "EVENT, rtp stun first answer " + address + ":" + ClientContext.intToStr(p));

									publicAddress = address;
									publicPort = p;

									context.stunPublicAddress = address;
									context.stunPublicPort = p;

									context.publicAddress = address;
									context.publicPort = p;

									stunAnswerCount++;
									context.addAddress(address);
								}
								else if ((p == publicPort) && (address.equals(publicAddress)))
								{
									stunAnswerCount++;
									if (context.logLevel >= 5) log(5, "EVENT, rtp stun public address found as " + address + ":" + ClientContext.intToStr(p));

									context.addAddress(address + ":" + ClientContext.intToStr(p));
								}
								else
								{
									if (context.logLevel >= 5) log(5, "EVENT, rtp stun public address is not stable");

									stunAnswerCount = -100;
									context
										.stunStable = 0;
								}
							}
						}

						continue;
					}

					// Tracks the latest sender for sendToPeer and the fallback target; the host is
					// refreshed only when the source port changes.
					if (peerPort != packet.getPort()){
						stage = 24655;
						if (context.logLevel >= 5)
						{
							if (peerPort < 1)
							{
								log(5, "EVENT, udp start rec from " + context.addressToString(packet.getAddress()) + ":" + ClientContext.intToStr(packet.getPort()) + " (" + ClientContext.intToStr(length) + ")");
							}
							else
							{
								log(5, "EVENT, udp peer changed from  " + peerHost + ":" + ClientContext.intToStr(peerPort) + " to " + context.addressToString(packet.getAddress()) + ":" + ClientContext.intToStr(packet.getPort()) + " (" + ClientContext.intToStr(length) + ")");
							}
						}

						peerPort = packet.getPort();
						peerHost = context.addressToString(packet.getAddress());
					}



					// p2p path discovery messages: "IIC,<op>,<id>,"
					if ((ClientContext.p2pDiscovery > 0) && (length > 6) && (session != null) && (endpointType == TYPE_AUDIO) && decoded[0] == 73 && decoded[1] == 73 && decoded[2] == 67 && decoded[3] == 44 && (decoded[4] == 48 || decoded[4] == 49 || decoded[4] == 50 || decoded[4] == 51) && decoded[5] == 44)
					{
						// Handshake as received: A with id a sends op 0 with a; B stores a as
						// peerP2pId and echoes op 1 with a; A sees its own id and sends op 2 with
						// a; B sees its peer's id, marks the path found and answers op 3 with a; A
						// sees its own id and marks it found too.
						stage = 30; 
						int op = -1;

						if (decoded[4] == 48)
							op = 0;
						else if (decoded[4] == 49)
							op = 1;
						else if (decoded[4] == 50)
							op = 2;
						else if (decoded[4] == 51)
							op = 3;

						// A discovery setting of 1 is raised to 2 once a discovery message
						// arrives.
						if (ClientContext.p2pDiscovery == 1) ClientContext.p2pDiscovery = 2;

						// The id is the first comma-separated token after the six-byte header.
						String m = ClientContext.bytesToString(decoded, 6, length - 6);

						int receivedId = ClientContext.toInt(context.firstToken(m, ",", false).trim());

						stage = 31;

						// An invalid id, a server source or an already found path turns the
						// message into a no-op, but it is still consumed.
						if (receivedId < 1)
						{
							if (context.logLevel >= 4) log(4, "EVENT, wrong id received for p2p path discovery");
							op = -1;
						}
						else if (context.isServerAddress(context.addressToString(packet.getAddress())))
						{
							if (context.logLevel >= 4) log(4, "EVENT, p2p path discovery rec from server ip");
							op = -1;
						}
						else if (session.p2pFound)
						{
							op = -1;
						}

						// Own id is created on first use, drawn at random from 67000 to 999999.
						if (session.p2pId < 1)
						{
							session.p2pId = context.random(67000, 999999);
						}

						// op 0 is refused when it does not match a known remote id or when it
						// carries this side's own id.
						if (op == 0)
						{
							stage = 32; 
							if ((session.remoteP2pId > 0) && (session.remoteP2pId != receivedId))
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id c for p2p path discovery " + ClientContext.intToStr(session.remoteP2pId) + " " + ClientContext.intToStr(session.p2pId));
								continue;
							}

							if (session.p2pId == receivedId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id d for p2p path discovery " + ClientContext.intToStr(receivedId) + " " + ClientContext.intToStr(session.p2pId));
								continue;
							}

							stage = 33; 

							session.peerP2pId = receivedId;

							byte[] bResponse = ClientContext.toBytes("IIC,1," + ClientContext.intToStr(receivedId) + ",");

							// The reply reuses the received packet, so it goes back to the
							// sender's address and port; the loop resets the packet's data before
							// the next receive.
							packet.setData(bResponse, 0, bResponse.length);
							packet.setLength(bResponse.length);
							socket.send(packet);

							continue;
						}
						else if (op == 1)
						{ 

							// op 1 must echo this side's own id.
							if (receivedId != session.p2pId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id a for p2p path discovery " + ClientContext.intToStr(receivedId) + " " + ClientContext.intToStr(session.p2pId));
								continue;
							}

							stage = 34; 
							String resp = "IIC,2," + ClientContext.intToStr(session.p2pId) + ",";
							byte[] bResponse = ClientContext.toBytes(resp);
							packet.setData(bResponse, 0, bResponse.length);
							packet.setLength(bResponse.length);
							socket.send(packet);

							// A second copy always goes outside tunnel mode; in tunnel mode only
							// when a random value exceeds 30.
							if (!context.tunnelMode || (context.random(0, 100) > 30))
							{
								bResponse = ClientContext.toBytes(resp);
								packet.setData(bResponse, 0, bResponse.length);
								packet.setLength(bResponse.length);
								socket.send(packet);
							}

							if (context.logLevel >= 4) log(4, "EVENT, p2p rtp path found tmp a " + packet.getAddress() + " " + ClientContext.intToStr(packet.getPort()));

							continue;
						}
						else if (op == 2)
						{ 
							if ((session.remoteP2pId > 0) && (session.remoteP2pId != receivedId))
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id e for p2p path discovery " + ClientContext.intToStr(session.remoteP2pId) + " " + ClientContext.intToStr(session.p2pId));
								continue;
							}

							if (session.p2pId == receivedId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id f for p2p path discovery " + ClientContext.intToStr(receivedId) + " " + ClientContext.intToStr(session.p2pId));
								continue;
							}

							// op 2 must carry the id the peer sent in its op 0.
							if (receivedId != session.peerP2pId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id b for p2p path discovery " + ClientContext.intToStr(receivedId) + " " + ClientContext.intToStr(session.peerP2pId));
								continue;
							}

							stage = 35; 

							// Recording the peer here is what makes sendPacket encrypt RTP sent to
							// it and run decrypt packets from it; relay fields are cleared in
							// favor of the direct path.
							context.p2pActive = true;
							session.p2pFound = true;

							peerAddress = context.addressToString(packet.getAddress());
							p2pPort = packet.getPort();


							session.relayAddress = "";


							session.relayPort = 0;


							session.p2pAddress = peerAddress;
							session.p2pPort = p2pPort;

							String resp = "IIC,3," + ClientContext.intToStr(receivedId) + ",";

							// One to three confirmations; outside tunnel mode all three are sent.
							int sendCount = 1;
							if (!context.tunnelMode || (context.random(0, 100) > 30))
							{
								sendCount++;
							}
							if (!context.tunnelMode || (context.random(0, 100) > 50))
							{
								sendCount++;
							}

							stage = 36; 
							for (int c = 0; c < sendCount; c++)
							{
								byte[] bResponse = ClientContext.toBytes(resp);
								packet.setData(bResponse, 0, bResponse.length);
								packet.setLength(bResponse.length);

								socket.send(packet);
							}

							if (context.logLevel >= 4) log(4, "EVENT, p2p rtp path final found b " + peerAddress + " " + ClientContext.intToStr(p2pPort));

							continue;
						}
						else if (op == 3){
						
							// op 3 must carry this side's own id.
							if (receivedId != session.p2pId){
								if (context.logLevel >= 4) log(4, "EVENT, wrong id j for p2p path discovery " + ClientContext.intToStr(receivedId) + " " + ClientContext.intToStr(session.p2pId));
								continue;
							}
														
							stage = 37; 

							context.p2pActive = true;
							session.p2pFound = true;

							peerAddress = context.addressToString(packet.getAddress());
							p2pPort = packet.getPort();
							session.relayAddress = "";


							session.relayPort = 0;


							session.p2pAddress = peerAddress;
							session.p2pPort = p2pPort;

										
							if (context.logLevel >= 4) log(4, "EVENT, p2p rtp path final found j " + peerAddress + " " + ClientContext.intToStr(p2pPort));

						}
						// Every discovery message is consumed here and never reaches media
						// handling.
						continue;
					}



					stage = 38;

					// State reporting in priority order, where only the first matching branch
					// runs: RTP in a speaking session makes media active; RTCP, signaling and
					// tunnel traffic move between net-active and idle depending on whether
					// signaling and media are active in the context.
					if ((mediaState < 3) &&
							((endpointType == TYPE_AUDIO) || (endpointType == TYPE_VIDEO)) && (session != null) && (session.state >= Endpoint.STATE_SPEAKING) && (session.state < 15) && (context.mediaOverride == 0) &&
							context.isRtp(decoded,length, false))
					{
						mediaState = 3;
						if (endpointType == TYPE_AUDIO)
							context.onAudioActive("udp1");
						else 
							context.onVideoActive("udp111");
					}
					else if ((mediaState != 1) && (endpointType == TYPE_RTCP))
					{
						mediaState = 1;
						context.onNetActive("udp81");
					}
					else if ((mediaState != 1) && ((endpointType == TYPE_SIGNALING) || (endpointType == TYPE_TUNNEL_SERVER)) && context.isSignalingActive())
					{
						mediaState = 1;
						context.onNetActive("udp2");
					}
					else if ((mediaState == 1) && ((endpointType == TYPE_SIGNALING) || (endpointType == TYPE_TUNNEL_SERVER)) && !context.isSignalingActive() && !context.isMediaActive() && (context.mediaOverride == 0))
					{ 
						mediaState = 2;
						context.onNetIdle("udp3");
					} 
					else if ((mediaState != 1) && ((endpointType == TYPE_TUNNEL_SERVER_RTP) || (endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTP) || (endpointType == TYPE_TUNNEL_CLIENT)) && context.isSignalingActive())
					{
						mediaState = 1;
						context.onNetActive("udp5");
					}
					else if ((mediaState != 3) && (length > 11) && ((endpointType == TYPE_TUNNEL_SERVER_RTP) || (endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTP) || (endpointType == TYPE_TUNNEL_CLIENT)) && context.isMediaActive())
					{
						mediaState = 3;
						context.onAudioActive("udp6");
					}
					else if ((mediaState != 2) && ((endpointType == TYPE_TUNNEL_SERVER_RTP) || (endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTP) || (endpointType == TYPE_TUNNEL_CLIENT)) && !context.isSignalingActive() && !context.isMediaActive())
					{
						mediaState = 2;
						context.onNetIdle("udp7");
					}

					if ((endpointType == TYPE_AUDIO) && (session != null))
					{
						// For audio, a four-byte fixed pattern, or a packet over 20 bytes with
						// bytes 12 to 18 zero before any RTP arrived, is answered with a short
						// reply and not passed to the session; past 99000 replies such packets are
						// dropped.
						if ((length<5 && length>3 && decoded!=null && decoded[0]==13 && decoded[1]==10 && decoded[2]==13 && decoded[3]==10)
							||(length>20 && session.rtpReceivedAt<1 && decoded[12]==0 && decoded[13]==0 && decoded[14]==0 && decoded[15]==0 && decoded[16]==0 && decoded[17]==0 && decoded[18]==0)){
							
							if (context.keepAliveReplies>99000) continue;
							
							context.keepAliveReplies++;
    						sendStringTo(context.addressToString(packet.getAddress()),packet.getPort(),"\r\n");
    						continue;
    					}
						session.onRtp(context.addressToString(packet.getAddress()), packet.getPort(), decoded, length);
					}
					else if ((endpointType == TYPE_VIDEO) && (session != null))
					{
						session.onVideoRtp(context.addressToString(packet.getAddress()), packet.getPort(), decoded, length);
					}
					else if ((endpointType == TYPE_DATA) && (session != null))
					{
						// The relay handler is created on the first data packet and reused after
						// that.
						if (relay == null) relay = new RelayHandler(context, session);
						relay.onPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length);
					}
					else if (endpointType == TYPE_RTCP)
					{
					}
					else if ((endpointType == TYPE_SIGNALING) && (signaling != null))
					{
						// Signaling arrival times are stamped in the context before the handler
						// runs.
						context.signalingReceived = true;
						context.lastSignalingReceive = ClientContext.now();
						context.lastActivity = ClientContext.now();

						signaling.onPacket(context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER) && (context.tunnel != null))
					{
						
						// Tunnel packets go to the tunnel with the receiving port; the media
						// variants pass a distinct value from 1 to 6 per endpoint type.
						context.tunnel.onPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER_RTP) && (context.tunnel != null))
					{
						
						context.tunnel.onMediaPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null, 1);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTP) && (context.tunnel != null) && ClientContext.tunnelMediaEnabled)
					{
						
						context.tunnel.onMediaPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null, 2);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER_OTHER_RTP) && (context.tunnel != null) && ClientContext.tunnelMediaEnabled)
					{
						context.tunnel.onMediaPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null, 3);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER_RTCP) && (context.tunnel != null) && ClientContext.tunnelMediaEnabled)
					{
						context.tunnel.onMediaPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null, 4);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTCP) && (context.tunnel != null) && ClientContext.tunnelMediaEnabled)
					{
						context.tunnel.onMediaPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null, 5);
					}
					else if ((endpointType == TYPE_TUNNEL_SERVER_OTHER_RTCP) && (context.tunnel != null) && ClientContext.tunnelMediaEnabled)
					{
						context.tunnel.onMediaPacket(this, context.addressToString(packet.getAddress()), packet.getPort(), decoded, length, localPort, null, 6);
					}
					else if ((endpointType == TYPE_TUNNEL_CLIENT) && (context.tunnel != null))
					{
						context.signalingReceived = true;
					}
					else if (endpointType == TYPE_LLCA)
					{
						
						stage = 39;

						// The decoded text is decoded again with llcaKey and gets a trailing
						// comma, so the last field also ends in a comma for valueBetween.
						String m = ClientContext.bytesToString(decoded, 0, length);

						m = context.decode(m, ClientContext.llcaKey) + ",";

						if ((m.length() > 1) && (m.charAt(0) == 'r') && (m.charAt(1) == ':'))
						{
							int cmd = ClientContext.parseInt(context.valueBetween(m, "r:", ",", false), -1);

							int cl = ClientContext.parseInt(context.valueBetween(m, "f:", ",", false), -1);
							int rv = ClientContext.parseInt(context.valueBetween(m, "s:", ",", false), -1);
							int vv = ClientContext.parseInt(context.valueBetween(m, "t:", ",", false), -1);

							// Accepted only when r matches llcaId and f, s and t are each 0 to 2;
							// e.g. "r:5,f:1,s:0,t:2" with llcaId 5 stores 1, 0 and 2.
							if ((cmd != context.llcaId) || (cl < 0) || (cl > 2) || (rv < 0) || (rv > 2) || (vv < 0) || (vv > 2))
							{
								log(6, "EVENT,invalid llca1 " + m);
							}
							else
							{
								log(7, "EVENT,valid llca0 " + m);
								context.llcaF = cl;
								context.llcaS = rv;
								context.llcaT = vv;
							}
						}
						else
						{ 
							log(6, "EVENT,invalid llca2 " + m);
						}
					} 
					else
					{
						log(4, "WARNING,unexpected udp packet received");
					}
					
				}
				else
				{
					// An empty datagram gives a short sleep so the loop does not spin: 70 or 150
					// ms while idle, about 0 or 5 ms while active, shorter with lowLatency.
					stage = 14;
					if (context.logLevel > 5) log(5, "WARNING,emtpy udp packet received");

					if (context.isIdle())
					{
						if (context.lowLatency)
						{
							sleep(70);
						}
						else
						{
							sleep(150);
						}
					}
					else
					{
						if (context.lowLatency)
						{
							sleep(0, 1);
						}
						else
						{
							sleep(5);
						}
					}
				}
			} catch (Throwable t)
			{
				// Timeouts also land here: the error is classified for logging only, and the loop
				// keeps running unless stopped.
				try
				{
					errCaller = 100;

					cErr = 1;
					lastReceiveFailed = true;

					if ((t != null) && (t.getMessage() != null) && (t.getMessage().indexOf("etwork is unreachable") > 0))
					{
						if (context.networkUnreachable < 1) context.networkUnreachable = 1;
					}

					if ((context != null) && !context.shuttingDown)
					{
						// Errors within 2 s of a recorded disconnect are logged as a disconnect.
						if ((context.lastDisconnect != 0) && ((ClientContext.now() - context.lastDisconnect) < 2000))
						{
							errCaller = 102;
							log(5, "EVENT,udp socket disconnected (" + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(localPort) + ")");
						} 
						else if ((t != null) && (t.getMessage() != null) && (t.getMessage().indexOf("socket closed") >= 0))
						{
							errCaller = 103;
							log(4, "EVENT,udp rec event (" + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(localPort) + ") " + t.getMessage());
						}
						else
						{
							errCaller = 103;
							if (!context.shuttingDown && (localPort != context.ignoredPort))
							{ 
								errCaller = 105;
								if ((t != null) && (t.getMessage() != null))
								{
									errCaller = 106;
									// Messages containing the timeout text are logged as events at
									// level 5; other errors as warnings, except on the port the
									// context ignores.
									if (t.getMessage().indexOf("timed out") > 0)
									{
										log(5, "EVENT,udp rec timeout (" + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(localPort) + ") " + t.getMessage());
									}
									else
									{
										log(4, "WARNING,udp rec error (" + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(localPort) + ") " + t.getMessage());
									}
								}
								else
								{
									errCaller = 107;
									log(4, "WARNING,udp rec error (" + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(localPort) + ") ");
								}
							}
						}
					}
					else
					{
						errCaller = 101;
					}

				} catch (Throwable f)
				{
					context.log(4, "ERROR,udp rec error error " + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(errCaller));
				}

				// After any receive error the endpoint stops treating its socket as connected;
				// since connectAttempted stays set, it is not connected again.
				if (connected && (socket != null))
				{
					try
					{
						connected = false;
					} catch (Throwable g)
					{
						if (context != null) context.logError(5, "udp disconnect final", g);
					}
				}

				if (!stopped)
				{
					try
					{
						sleep(0, 1);
					} catch (Throwable y)
					{
					}
				}
			}
		}
	}
	catch (Throwable t)
	{
		// Only errors outside the per-packet try reach this point, and they end the loop.
		ClientContext.logFatal("FATALCATCH: 8645fgsssss " + ClientContext.intToStr(stage) + " " + ClientContext.intToStr(errCaller));
	}
	// Every exit from the loop closes the endpoint, so it is terminated and sends stop.
	close();
}

/**
 * Label for log messages; audio, video and signaling are named only when their owner object is
 * set, otherwise the result is "unknown", and an error gives an empty string.
 */
String getTypeName()
{
	try
	{
		if ((endpointType == TYPE_AUDIO) && (session != null))
			return "audio";
		else if ((endpointType == TYPE_VIDEO) && (session != null))
			return "video";
		else if (endpointType == TYPE_RTCP)
			return "rtcp";
		else if ((endpointType == TYPE_SIGNALING) && (signaling != null))
			return "signaling";
		else if (endpointType == TYPE_OTHER)
			return "udpother";
		else if (endpointType == TYPE_LLCA)
			return "udplll";
		else if (endpointType == TYPE_TUNNEL_SERVER)
			return "udptunnelserver";
		else if (endpointType == TYPE_TUNNEL_SERVER_RTP)
			return "udptunnelserverRTP";
		else if (endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTP)
			return "udptunnelserverVideoRTP";
		else if (endpointType == TYPE_TUNNEL_SERVER_OTHER_RTP)
			return "udptunnelserverOtherRTP";
		else if (endpointType == TYPE_TUNNEL_SERVER_RTCP)
			return "udptunnelserverRTCP";
		else if (endpointType == TYPE_TUNNEL_SERVER_VIDEO_RTCP)
			return "udptunnelserverVideoRTCP";
		else if (endpointType == TYPE_TUNNEL_SERVER_OTHER_RTCP)
			return "udptunnelserverOtherRTCP";
		else if (endpointType == TYPE_TUNNEL_CLIENT)
			return "udptunnelclient";

		return "unknown";
	} catch (Throwable t)
	{
		return "";
	}
}

}
