/*
 * The SIP engine: one thread that owns the signalling state and handles everything in order. Other
 * threads never touch the engine directly; handleCommand and onPacket append an Object[] to queue
 * under its lock and wake run, which takes one item at a time and runs the timers whenever a 50 ms
 * wait brings nothing. Requests sent through sendRequest stay in pending and onTimer retransmits
 * them until onResponse removes them or 32 s pass, while respond keeps its answers in answered so
 * that a retransmitted request is answered again without being handled twice. Lines, registration,
 * subscriptions and watchers are changed on this thread.
 */
package quarivia;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The SIP engine thread (the stack's mainthread). Packets from the signalling UdpEndpoint and
 * commands from the stack, the windows and the transports are queued and handled here one by one,
 * together with the timers: retransmission of requests until answered, re-registration.
 */
public class SignalingHandler extends Thread implements Transport
{
	/**
	 * Lines are numbered 1 to MAX_LINES; every loop over lines starts at 1, so slot 0 of the array
	 * is never used.
	 */
	public static final int MAX_LINES = 9;

	// commands beside 2 (answer), 3 (reject), 5 (keep-alive), CallCodes.CMD_REJECT_DECLINE and CallCodes.CMD_PUSH_GATEWAY
	public static final int CMD_CALL = CallCodes.CMD_CALL;
	public static final int CMD_HANGUP = CallCodes.CMD_HANGUP;
	public static final int CMD_HOLD = CallCodes.CMD_HOLD;
	public static final int CMD_TRANSFER = CallCodes.CMD_TRANSFER;
	public static final int CMD_DTMF = CallCodes.CMD_DTMF;
	public static final int CMD_REGISTER = CallCodes.CMD_REGISTER;
	public static final int CMD_UNREGISTER = CallCodes.CMD_UNREGISTER;
	public static final int CMD_CONFERENCE = CallCodes.CMD_CONFERENCE;
	public static final int CMD_FORWARD = CallCodes.CMD_FORWARD;
	public static final int CMD_IGNORE = CallCodes.CMD_IGNORE;
	public static final int CMD_REJECT_TEXT = CallCodes.CMD_REJECT_TEXT;
	public static final int CMD_NAT_KEEPALIVE = CallCodes.CMD_NAT_KEEPALIVE;
	public static final int CMD_STOP = CallCodes.CMD_STOP;

	public PhoneCore context = null;
	public QuariViaStack stack = null;
	public UdpEndpoint udp = null;
	/** the TLS tunnel (transportMode 4, or 5 through an http proxy) when the settings choose it */
	public TlsThread tls = null;
	/**
	 * True from the moment transports are started until the run loop has exited, before any
	 * cleanup runs.
	 */
	public boolean signalingActive = false;
	public boolean gatewayInitStarted = false;
	/**
	 * Checked once per loop pass; stopEngine sets it last, so items still queued after the stop
	 * command are never handled.
	 */
	public boolean stopRequested = false;
	/**
	 * Set only after all cleanup, and followed by notifyAll on this object, so a thread waiting on
	 * the handler wakes once sockets and tunnels are closed.
	 */
	public boolean ended = false;

	/**
	 * Items come in two shapes: {null, host, port, text} for a received message and {cmd,
	 * endpoint, line, s1, s2} for a command; run tells them apart by the null first element.
	 */
	final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	/** client transactions waiting for an answer: {key, host, port, text, nextSend, interval, firstSent} */
	final ArrayList<Object[]> pending = new ArrayList<Object[]>();
	/** the last answers sent, by Call-ID and CSeq, resent when a request is retransmitted */
	final LinkedList<String[]> answered = new LinkedList<String[]>();

	/**
	 * A slot holds the last Endpoint placed there even after its call ends; callers test isActive
	 * or state rather than null to find a free line.
	 */
	public Endpoint[] lines = new Endpoint[MAX_LINES + 1];
	public int currentLine = 1;

	// registration: 0 none, 1 registering, 2 registered, 3 failed, 4 unregistering, 5 unregistered
	public int regState = 0;
	/**
	 * Set only when the state becomes 3 (failed) and cleared when it becomes 2, so it keeps the
	 * last failure through states 1, 4 and 5.
	 */
	public String regFailReason = "";
	/** counts the registrations and unregistrations that ended (state 2, 3 or 5) */
	public volatile int regOutcomes = 0;
	public String statusText = "";
	/** the last registration state event sent; a new registration (CMD_REGISTER) reports its outcome again */
	String regEventSent = "";
	/**
	 * An empty regCallId makes the next sendRegister create a new Call-ID and From tag; refreshes
	 * and challenge answers keep both, while CMD_REGISTER clears it.
	 */
	String regCallId = "";
	String regTag = "";
	/**
	 * Grows by one with every REGISTER of the engine's life, refreshes and authenticated resends
	 * included, so each new request has a higher CSeq than the last.
	 */
	int regCseq = 0;
	/**
	 * Limits the answers to 401/407 challenges to two per registration attempt; any other final
	 * answer resets it.
	 */
	int regAuthTries = 0;
	/**
	 * The expires value of the last REGISTER sent, replaced by the one the registrar grants; 0
	 * marks an unregistration in progress.
	 */
	int regExpires = 0;
	/**
	 * Time at which onTimer sends a refresh REGISTER; 0 means none is scheduled.
	 */
	long regRefreshAt = 0;

	public SignalingHandler(QuariViaStack stack)
	{
		setName("SIPmain");
		this.stack = stack;
		this.context = stack.common;
	}

	// ---------------------------------------------------------------- queue

	public void handleCommand(int cmd, Endpoint endpoint, int line, String s1, String s2)
	{
		// Null strings become "" here so that every command handler can call equals or length on
		// s1 and s2 without a null check.
		synchronized (queue)
		{
			queue.add(new Object[] { Integer.valueOf(cmd), endpoint, Integer.valueOf(line), s1 == null ? "" : s1, s2 == null ? "" : s2 });
			// Wakes run if it is inside queue.wait(50), so a command is handled at once rather
			// than after the wait runs out.
			queue.notifyAll();
		}
	}

	/** called by the signalling UdpEndpoint (and TlsThread) for each packet received */
	public boolean onPacket(String host, int port, byte[] data, int length, int localPort)
	{
		// Anything shorter than four bytes cannot be a SIP message and is refused with false.
		if (length < 4) return false;
		String text = ClientContext.bytesToString(data, 0, length);
		// Whitespace-only packets, such as the CRLF keep-alives a server sends, are accepted but
		// not queued.
		if (text.trim().length() < 1) return true;
		synchronized (queue)
		{
			queue.add(new Object[] { null, host, Integer.valueOf(port), text });
			queue.notifyAll();
		}
		return true;
	}

	public void run()
	{
		try
		{
			ThreadUtil.prepare();
			context.registerThread("SIPmain");
			// A UdpEndpoint set before start is kept; otherwise one is made here, and a failed
			// bind is only logged, so the engine still runs (for example with a tunnel) on
			// whatever port localPort reports.
			if (udp == null)
			{
				udp = new UdpEndpoint(this);
				if (udp.bindPort(context.sipport) < 1)
				{
					context.log(1, "ERROR,sip cannot bind the signalling port " + ClientContext.intToStr(context.sipport));
				}
			}
			// Transports start before signalingActive becomes true, so the tunnel or TLS thread
			// exists before anything checks the flag.
			startTransports();
			signalingActive = true;
			context.log(3, "EVENT,sip engine started on port " + ClientContext.intToStr(udp.localPort));
			while (!stopRequested)
			{
				Object[] item = null;
				synchronized (queue)
				{
					// The wait ends after 50 ms or when a producer notifies; a spurious wake-up
					// only costs one extra pass.
					if (queue.isEmpty()) queue.wait(50);
					if (!queue.isEmpty()) item = queue.removeFirst();
				}
				try
				{
					// A null item means the wait brought nothing, so the timers run between queued
					// items rather than on a fixed clock; while items keep arriving,
					// retransmissions and refreshes wait for a gap.
					if (item == null) onTimer();
					else if (item[0] == null) onMessage((String) item[1], ((Integer) item[2]).intValue(), (String) item[3]);
					else onCommand(((Integer) item[0]).intValue(), (Endpoint) item[1], ((Integer) item[2]).intValue(), (String) item[3], (String) item[4]);
				}
				catch (Throwable t)
				{
					// Each item has its own catch, so an exception in one message or command is
					// logged and the loop goes on with the next.
					context.logException(2, "sip engine", t);
				}
			}
		}
		catch (Throwable t)
		{
			// Reached when setup fails or the queue wait is interrupted; either way the cleanup
			// below still runs.
			context.logException(1, "sip engine run", t);
		}
		signalingActive = false;
		try
		{
			// Errors in this cleanup are swallowed on purpose so that the disconnect notice and
			// the ended flag below are still reached.
			if (udp != null) udp.close();
			if (udp != null) udp.join(); // its socket is released once its receive has returned
			if (tls != null) tls.shutdown();
			if (context.tunnel != null) context.tunnel.close();
			context.tunnel = null;
			context.tunnelMode = false;
			context.stopWebSocketService();
		}
		catch (Throwable t)
		{
		}
		// The disconnect is reported only when a connect was reported earlier, matching
		// checkConnection, which sends each notice only on a change.
		if (context.connected) context.notifyDisconnected("sip");
		ended = true;
		synchronized (this)
		{
			notifyAll();
		}
		context.log(3, "EVENT,sip engine stopped");
	}

	void onTimer()
	{
		// One timestamp serves the whole pass, so every pending entry and line is judged against
		// the same moment.
		long now = ClientContext.now();
		synchronized (pending)
		{
			// The walk goes backwards so that removing the entry at i does not shift the entries
			// still to be visited.
			for (int i = pending.size() - 1; i >= 0; i--)
			{
				Object[] p = pending.get(i);
				if (now < ((Long) p[4]).longValue()) continue;
				// A request is given up 32 s after it was first sent; with the doubling below it
				// is sent at 0, 0.5, 1.5, 3.5, 7.5 s and then every 4 s up to 31.5 s, and the pass
				// at about 35.5 s drops it and calls onTimeout.
				if (now - ((Long) p[6]).longValue() > 32000)
				{
					pending.remove(i);
					onTimeout((String) p[0]);
					continue;
				}
				int interval = ((Integer) p[5]).intValue();
				send((String) p[1], ((Integer) p[2]).intValue(), (String) p[3]);
				// The interval doubles from 500 ms and is capped at 4000 ms: 500 becomes 1000,
				// then 2000, then 4000 and stays there.
				interval = Math.min(interval * 2, 4000);
				p[5] = Integer.valueOf(interval);
				p[4] = Long.valueOf(now + interval);
			}
		}
		if ((regState == 2) && (regRefreshAt > 0) && (now >= regRefreshAt))
		{
			// Cleared before sending so the refresh fires once; onRegisterResponse schedules the
			// next one when the answer comes.
			regRefreshAt = 0;
			sendRegister(regExpires > 0 ? regExpires : context.registerinterval, "");
		}
		// Every tick also drives each line's own timers, the player check, the presence refreshes
		// and the connection notice, in that order.
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if (lines[i] != null) lines[i].onTimer(now);
		}
		checkPlayer();
		presenceTimer(now);
		checkConnection();
	}

	void onCommand(int cmd, Endpoint ep, int line, String s1, String s2)
	{
		if ((ep == null) && (line > 0) && (line <= MAX_LINES)) ep = lines[line];
		if ((ep == null) && (line == -1)) ep = lines[currentLine];
		switch (cmd)
		{
		case 2:
			if (ep != null) ep.accept();
			break;
		case 3:
			if (ep != null) ep.reject(486, "Busy Here");
			break;
		case CallCodes.CMD_REJECT_DECLINE:
			if (ep != null) ep.reject(603, "Decline");
			break;
		case 5:
			// Commands 2, 3 and 5 answer a ringing call, reject it with 486, and send a CRLF
			// keep-alive to the server, the last only while registered.
			if (regState == 2) send(serverHost(), serverPort(), "\r\n\r\n");
			break;
		case CallCodes.CMD_PUSH_GATEWAY:
			gatewayInitStarted = true;
			context.startPushGateway();
			break;
		case CMD_CALL:
			// A call command without a positive line is placed on the current line; call itself
			// moves it to a free line when that one is busy.
			call(line > 0 ? line : currentLine, s1, s2);
			break;
		case CMD_HANGUP:
			if (ep != null) ep.hangup(s1);
			break;
		case CMD_HOLD:
			// Only the exact text "1" puts the call on hold; any other text passes false and
			// resumes it.
			if (ep != null) ep.hold(s1.equals("1"));
			break;
		case CMD_TRANSFER:
			if (ep != null) ep.transfer(s1);
			break;
		case CMD_DTMF:
			if (ep != null) ep.sendDtmf(s1);
			break;
		case CMD_REGISTER:
			// A new registration starts clean: the auth counter resets, a new Call-ID is made, and
			// the cleared regEventSent makes setRegState report the outcome even when it equals
			// the last event sent.
			regAuthTries = 0;
			regCallId = "";
			regEventSent = "";
			sendRegister(context.registerinterval, "");
			break;
		case CMD_UNREGISTER:
			// An unregister is sent only while registering or registered, so a repeated command
			// does nothing.
			if ((regState == 1) || (regState == 2)) sendRegister(0, "");
			break;
		case CMD_CONFERENCE:
			conference(ep, s1, s2.equals("1"));
			break;
		case CMD_FORWARD:
			if (ep != null) ep.forward(s1);
			break;
		case CMD_IGNORE:
			if (ep != null) ep.ignore();
			break;
		case CMD_REJECT_TEXT:
			if (ep != null) ep.reject(486, s1.length() > 0 ? s1 : "Busy Here");
			break;
		case CMD_NAT_KEEPALIVE:
			// s1 is a host with an optional port; without one the keep-alive goes to port 5060.
			send(hostOf(s1), portOf(s1, 5060), "\r\n\r\n");
			break;
		case CMD_STOP:
			// s1 "1" asks for an unregistration before the engine stops.
			stopEngine(s1.equals("1"));
			break;
		case CMD_VIDEO:
			if (ep != null) ep.addVideo(ClientContext.parseInt(s1, 0));
			break;
		case CMD_VIDEO_STOP:
			if (ep != null) ep.stopVideo();
			break;
		case CMD_MESSAGING:
			onMessagingCommand(line, s1, s2);
			break;
		default:
			context.log(3, "WARNING,sip unknown command " + ClientContext.intToStr(cmd));
		}
	}

	/** ends the calls, unregisters when asked and waits a little for the answer, then ends the thread */
	void stopEngine(boolean unregister)
	{
		// Runs on the engine thread itself, so the main loop is not serving the queue while this
		// method waits.
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if ((lines[i] != null) && lines[i].isActive()) lines[i].hangup("");
		}
		if (unregister && ((regState == 1) || (regState == 2)))
		{
			sendRegister(0, "");
			long until = ClientContext.now() + 2000;
			// For up to 2 s, and only while the state stays 4, received messages are taken out of
			// the queue and handled directly; commands stay queued. The REGISTER answer or its
			// timeout moves the state to 5 and ends the wait early.
			while ((regState == 4) && (ClientContext.now() < until))
			{
				Object[] item = null;
				synchronized (queue)
				{
					for (int i = 0; i < queue.size(); i++)
					{
						if (queue.get(i)[0] == null)
						{
							item = queue.remove(i);
							break;
						}
					}
				}
				if (item != null) onMessage((String) item[1], ((Integer) item[2]).intValue(), (String) item[3]);
				else
				{
					// With nothing received, the timers still run so the unregistration is
					// retransmitted and can time out.
					onTimer();
					ClientContext.sleepMs(20);
				}
			}
		}
		// Media stops only after the hang-ups and the unregistration, so the BYEs are sent while
		// the lines still exist.
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if (lines[i] != null) lines[i].stopMedia();
		}
		if (stack.rtspServer != null) stack.rtspServer.close();
		stack.rtspServer = null;
		// Set last, so the run loop exits right after this command returns and then does the
		// socket and tunnel cleanup.
		stopRequested = true;
	}

	// ---------------------------------------------------------------- sending

	public boolean send(String host, int port, String text)
	{
		// Without the UDP endpoint or a host nothing goes out and false is returned; this holds on
		// the TLS path as well.
		if ((udp == null) || (host == null) || (host.length() < 1)) return false;
		if (context.logLevel >= 5) context.log(5, "EVENT,sip send to " + host + ":" + ClientContext.intToStr(port) + "\r\n" + text);
		// With the TLS tunnel, host and port are ignored: the text goes to the tunnel's own host
		// and port, followed by the end mark that sendTlsRtp also uses.
		if (tls != null) return tls.send(tls.host, tls.port, text + "Da6A", null, true);
		return udp.sendStringTo(host, port, text);
	}

	/**
	 * Starts the transport the settings select beside UDP: the tunnel (tunnelserver host:port) or
	 * the TLS tunnel (transportMode 4, or 5 through the http proxy proxyHostHint:proxyPortHint) to
	 * the tunnel server at the SIP server's host and proxyPort; and the local WebSocket service for
	 * web pages when websocketport is set.
	 */
	void startTransports()
	{
		// The WebSocket service is started in every mode; the tunnel server setting takes
		// precedence over transportMode 4 and 5.
		context.startWebSocketService();
		if (context.tunnelserver.length() > 0)
		{
			context.tunnel = new TunnelClient(context, hostOf(context.tunnelserver), portOf(context.tunnelserver, 443));
			context.tunnelMode = true;
		}
		else if ((context.transportMode == 4) || (context.transportMode == 5))
		{
			// serverConfig is filled only for the TLS modes, with 5060 as the default port of both
			// the server and the proxy address.
			context.serverConfig.serveraddr = hostOf(context.serveraddress);
			context.serverConfig.serverport = portOf(context.serveraddress, 5060);
			context.serverConfig.serverdomainandport = domain() + ":" + ClientContext.intToStr(context.serverConfig.serverport);
			context.serverConfig.proxyaddr = hostOf(context.proxyaddress);
			context.serverConfig.proxyport = portOf(context.proxyaddress, 5060);
			tls = new TlsThread(this);
			tls.host = serverHost();
			// A proxyPort above 0 is used as the tunnel server's port; otherwise the SIP server's
			// port is used.
			tls.port = context.proxyPort > 0 ? context.proxyPort : serverPort();
			tls.start();
		}
	}

	/** an RTP packet of a line through the TLS tunnel: 'g', the packet, then the end mark */
	public boolean sendTlsRtp(byte[] data, int length, Endpoint ep)
	{
		// Five bytes more than the packet: one for the 'g' type byte and four for the end mark, so
		// a 160-byte RTP packet becomes 165 bytes with the mark at offsets 161 to 164.
		byte[] b = new byte[length + 5];
		b[0] = 'g';
		System.arraycopy(data, 0, b, 1, length);
		System.arraycopy(ClientContext.toBytes("Da6A"), 0, b, length + 1, 4);
		return tls.sendBuffer(tls.host, tls.port, b, b.length, ep, false);
	}

	/** sends a request and retransmits it until an answer with its Call-ID and CSeq arrives */
	public void sendRequest(String host, int port, String text)
	{
		// The key joins Call-ID and the whole CSeq value, for example "abc@host 2 INVITE", which
		// is exactly the key onResponse builds from an answer.
		String key = header(text, "Call-ID") + " " + header(text, "CSeq");
		long now = ClientContext.now();
		synchronized (pending)
		{
			// An earlier entry with the same key is dropped first, so resending a request replaces
			// its retransmission instead of adding a second one.
			removePending(key);
			// ACK is never kept because no answer to it will come; other requests start with a 500
			// ms interval and the send time that onTimer's 32 s limit is measured from.
			if (!text.startsWith("ACK")) pending.add(new Object[] { key, host, Integer.valueOf(port), text, Long.valueOf(now + 500), Integer.valueOf(500), Long.valueOf(now) });
		}
		send(host, port, text);
	}

	/** stops the retransmission of the request with this key (Call-ID and CSeq) */
	public boolean removePending(String key)
	{
		// Removes only the first match, which is enough because sendRequest keeps at most one
		// entry per key.
		synchronized (pending)
		{
			for (int i = 0; i < pending.size(); i++)
			{
				if (key.equals(pending.get(i)[0]))
				{
					pending.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	void onTimeout(String key)
	{
		context.log(3, "WARNING,sip no answer for " + key);
		// The non-empty check matters: with an empty regCallId the prefix would be a single space
		// and could match a key whose Call-ID is empty.
		if (key.startsWith(regCallId + " ") && (regCallId.length() > 0))
		{
			// A lost unregistration still counts as unregistered; a lost registration fails with
			// 408.
			if (regState == 4) setRegState(5, "");
			else setRegState(3, "408 Request Timeout");
			return;
		}
		// Requests outside calls get a synthetic 408 through onOtherResponse; whatever else
		// remains goes to the line whose Call-ID is the part of the key before the space.
		if (onOtherResponse(key, 408, "")) return;
		Endpoint ep = findLine(key.substring(0, key.indexOf(' ')));
		if (ep != null) ep.onTimeout(key);
	}

	/** answers a request; the answer is kept so that a retransmitted request gets it again */
	public void respond(String request, String host, int port, int code, String reason, String extraHeaders, String contentType, String body)
	{
		String to = header(request, "To");
		// Answers above 100 need a To tag; one is added unless the request's To has one or
		// extraHeaders brings its own To, so a 100 Trying goes out without a tag.
		if ((code > 100) && (to.indexOf(";tag=") < 0) && (extraHeaders.indexOf("\r\nTo:") < 0) && !extraHeaders.startsWith("To:"))
		{
			to = to + ";tag=" + newTag();
		}
		String text = buildResponse(request, code, reason, to, extraHeaders, contentType, body);
		synchronized (answered)
		{
			// Only the 40 newest answers are kept; a request retransmitted after its answer has
			// left this list is handled as new.
			answered.add(new String[] { header(request, "Call-ID") + " " + header(request, "CSeq"), text, host, ClientContext.intToStr(port) });
			while (answered.size() > 40) answered.removeFirst();
		}
		// The answer goes back to where the packet came from, not to the address in its Via.
		send(responseHost(request, host), responsePort(request, port), text);
	}

	public String buildResponse(String request, int code, String reason, String to, String extraHeaders, String contentType, String body)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
		// headers splits Via and Record-Route at commas, so each value is written on its own
		// header line in the order received.
		for (String v : headers(request, "Via")) sb.append("Via: ").append(v).append("\r\n");
		for (String v : headers(request, "Record-Route")) sb.append("Record-Route: ").append(v).append("\r\n");
		sb.append("From: ").append(header(request, "From")).append("\r\n");
		sb.append("To: ").append(to).append("\r\n");
		sb.append("Call-ID: ").append(header(request, "Call-ID")).append("\r\n");
		sb.append("CSeq: ").append(header(request, "CSeq")).append("\r\n");
		sb.append(extraHeaders);
		sb.append("User-Agent: ").append(context.useragent).append("\r\n");
		// Content-Type is written only with a body, while Content-Length is always written,
		// counted in bytes by stringToBytes rather than in characters.
		if ((body != null) && (body.length() > 0)) sb.append("Content-Type: ").append(contentType).append("\r\n");
		sb.append("Content-Length: ").append(body == null ? 0 : ClientContext.stringToBytes(body).length).append("\r\n\r\n");
		if (body != null) sb.append(body);
		return sb.toString();
	}

	/** a request line and the headers every request carries */
	public String requestStart(String method, String uri, String from, String to, String callId, int cseq, String branch)
	{
		// The rport parameter asks the server to answer to the port the request came from (RFC
		// 3581). Content-Length is not part of this and is added by finish.
		return method + " " + uri + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP " + localHost() + ":" + ClientContext.intToStr(localPort()) + ";branch=" + branch + ";rport\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: " + from + "\r\n"
			+ "To: " + to + "\r\n"
			+ "Call-ID: " + callId + "\r\n"
			+ "CSeq: " + ClientContext.intToStr(cseq) + " " + method + "\r\n"
			+ "User-Agent: " + context.useragent + "\r\n";
	}

	/** a CANCEL for a sent INVITE: its request URI, Via, From, To, Call-ID and CSeq number (RFC 3261 9.1) */
	public String cancelFor(String invite)
	{
		String cseq = header(invite, "CSeq");
		// substring(7) skips "INVITE " to reach the request URI. Only the first Via value is
		// copied, and the CSeq keeps the INVITE's number with CANCEL as method, as a CANCEL must
		// match its INVITE.
		String start = "CANCEL " + invite.substring(7, invite.indexOf(" SIP/2.0")) + " SIP/2.0\r\n"
			+ "Via: " + header(invite, "Via") + "\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: " + header(invite, "From") + "\r\n"
			+ "To: " + header(invite, "To") + "\r\n"
			+ "Call-ID: " + header(invite, "Call-ID") + "\r\n"
			+ "CSeq: " + cseq.substring(0, cseq.indexOf(' ')) + " CANCEL\r\n";
		for (String r : headers(invite, "Route")) start += "Route: " + r + "\r\n";
		return finish(start, "", "");
	}

	public static String finish(String start, String contentType, String body)
	{
		// A null or empty body gives Content-Length 0 and no Content-Type; otherwise the length is
		// the body's byte count.
		if ((body == null) || (body.length() < 1)) return start + "Content-Length: 0\r\n\r\n";
		return start + "Content-Type: " + contentType + "\r\nContent-Length: " + ClientContext.intToStr(ClientContext.stringToBytes(body).length) + "\r\n\r\n" + body;
	}

	// ---------------------------------------------------------------- receiving

	void onMessage(String host, int port, String text)
	{
		// Every message is recorded before anything else, answers and retransmissions included, so
		// receivedMessage sees everything the engine got.
		keepReceived(text);
		if (context.logLevel >= 5) context.log(5, "EVENT,sip received from " + host + ":" + ClientContext.intToStr(port) + "\r\n" + text);
		if (text.startsWith("SIP/2.0"))
		{
			onResponse(host, port, text);
			return;
		}
		// Text before the first space is the method; with no space at all indexOf gives -1, the
		// method becomes "" and the message is dropped by the length check below.
		String method = text.substring(0, Math.max(0, text.indexOf(' ')));
		if (method.length() < 2) return;
		if (!method.equals("ACK"))
		{
			// A retransmitted request already answered gets the stored answer again and is not
			// handled a second time. ACK is left out because it is never answered.
			String key = header(text, "Call-ID") + " " + header(text, "CSeq");
			synchronized (answered)
			{
				for (String[] a : answered)
				{
					if (a[0].equals(key))
					{
						send(responseHost(text, host), responsePort(text, port), a[1]);
						return;
					}
				}
			}
		}
		String callId = header(text, "Call-ID");
		// Requests inside an existing call go to that line, whatever their method; only requests
		// without a call are dispatched below.
		Endpoint ep = findLine(callId);
		if (ep != null)
		{
			ep.onRequest(method, host, port, text);
			return;
		}
		if (method.equals("INVITE")) onIncomingCall(host, port, text);
		else if (method.equals("OPTIONS")) respond(text, host, port, 200, "OK", "Allow: " + allowed() + "\r\nAccept: application/sdp\r\n", "", "");
		else if (method.equals("ACK")) return;
		else if (method.equals("CANCEL") || method.equals("BYE")) respond(text, host, port, 481, "Call/Transaction Does Not Exist", "", "", "");
		else if (!onOtherRequest(method, host, port, text)) respond(text, host, port, 405, "Method Not Allowed", "Allow: " + allowed() + "\r\n", "", "");
	}

	/** requests outside a call: messaging and presence are handled here */
	boolean onOtherRequest(String method, String host, int port, String text)
	{
		if (method.equals("MESSAGE")) onChat(host, port, text);
		else if (method.equals("SUBSCRIBE")) onSubscribe(host, port, text);
		else if (method.equals("NOTIFY")) onNotify(host, port, text);
		else return false;
		return true;
	}

	// ---------------------------------------------------------------- messaging and presence

	/** a messaging or presence job from the stack: s1 names it, s2 holds its arguments one a line (the text last) */
	public static final int CMD_MESSAGING = CallCodes.CMD_MESSAGING;

	/** the method of each message type number of setSipHeader and getSipMessage; 0 is every method */
	public static final String[] MESSAGE_TYPES = { "*", "REGISTER", "INVITE", "MESSAGE", "SUBSCRIBE", "NOTIFY", "PUBLISH", "OPTIONS", "BYE", "INFO", "REFER", "CANCEL", "ACK" };

	/** the messages received lately, newest last */
	final LinkedList<String> received = new LinkedList<String>();
	/** own requests outside calls waiting for their final answer, by Call-ID and CSeq: {job, request URI, text, authorized} */
	final java.util.HashMap<String, String[]> outgoing = new java.util.HashMap<String, String[]>();
	/** own subscriptions: {Call-ID, event, URI, own tag, their tag, CSeq, expires, target, refresh at} */
	final ArrayList<String[]> subscriptions = new ArrayList<String[]>();
	/** the watchers of the own presence: {Call-ID, their URI, their tag, own URI, own tag, CSeq, ends at, target} */
	final ArrayList<String[]> watchers = new ArrayList<String[]>();
	/** the state and its text of each watched URI (contact or not), by presenceKey */
	public final java.util.Map<String, String[]> presence = java.util.Collections.synchronizedMap(new java.util.HashMap<String, String[]>());
	/**
	 * The entity tag of the last accepted PUBLISH, sent back as SIP-If-Match so that a refresh or
	 * an update replaces that publication.
	 */
	String publishEtag = "";
	String publishCallId = "";
	int publishCseq = 0;
	long publishRefreshAt = 0;
	/**
	 * Once set, publishStatus sends no more PUBLISH requests for the life of the engine.
	 */
	boolean publishRefused = false;

	void keepReceived(String text)
	{
		synchronized (received)
		{
			// Stored decoded from UTF-8, and only the 30 newest are kept; notifyAll wakes any
			// thread waiting in receivedMessage.
			received.add(fromWire(text));
			while (received.size() > 30) received.removeFirst();
			received.notifyAll();
		}
	}

	/** the newest received message with this Call-ID ("": any) and method or status code ("" or "*": any); waits up to waitMs for one */
	public String receivedMessage(String callId, String type, int waitMs)
	{
		// The type is upper-cased, so "invite" matches an INVITE request and "200" matches
		// "SIP/2.0 200 OK".
		String t = type.toUpperCase();
		long until = ClientContext.now() + waitMs;
		synchronized (received)
		{
			while (true)
			{
				// Newest first, so the latest matching message is returned when several match.
				for (int i = received.size() - 1; i >= 0; i--)
				{
					String m = received.get(i);
					if ((callId.length() > 0) && !header(m, "Call-ID").equals(callId)) continue;
					if ((t.length() < 1) || t.equals("*") || m.startsWith(t + " ") || m.startsWith("SIP/2.0 " + t + " ")) return m;
				}
				long left = until - ClientContext.now();
				// waitMs 0 or less checks once; the wait ends on the deadline or on an interrupt,
				// and both return "".
				if (left <= 0) return "";
				try
				{
					// Waiting releases the lock on received, which lets keepReceived add a message
					// and wake this thread.
					received.wait(left);
				}
				catch (InterruptedException e)
				{
					return "";
				}
			}
		}
	}

	void onMessagingCommand(int line, String job, String args)
	{
		if (job.equals("sip"))
		{
			// The "sip" job sends the whole argument text as a request written by the host,
			// without splitting it into lines.
			sendRaw(args);
			return;
		}
		// At most three parts: a[0] the target, a[1] a short value and a[2] the rest, which may
		// itself span several lines.
		String[] a = args.split("\n", 3);
		String a1 = a.length > 1 ? a[1] : "";
		String a2 = a.length > 2 ? a[2] : "";
		Endpoint ep = lines[(line > 0) && (line <= MAX_LINES) ? line : currentLine];
		// Without a target the peer is the remote URI of the given line, or of the current line,
		// or "" when that slot is empty.
		String peer = a[0].length() > 0 ? targetUri(a[0]) : (ep != null ? ep.remoteUri : "");
		// For chat, a1 is the content type and a2 the text; each message gets its own Call-ID and
		// From tag, and CSeq 1.
		if (job.equals("chat")) sendOutside("chat", "MESSAGE", peer, displayPart() + "<" + ownUri() + ">;tag=" + newTag(), "<" + peer + ">", newCallId(), 1, "", a1, a2);
		else if (job.equals("composing"))
		{
			// a1 "idle" sends the idle state; any other value sends active.
			String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>" + (a1.equals("idle") ? "idle" : "active")
				+ "</state><contenttype>text/plain</contenttype></isComposing>\r\n";
			sendOutside("composing", "MESSAGE", peer, displayPart() + "<" + ownUri() + ">;tag=" + newTag(), "<" + peer + ">", newCallId(), 1, "", "application/im-iscomposing+xml", doc);
		}
		else if (job.equals("options"))
		{
			// An OPTIONS without a target goes to the server's domain, or to the local address
			// when no domain is set; a2 adds headers.
			if (a[0].length() < 1) peer = "sip:" + (domain().length() > 0 ? domain() : localHost());
			sendOutside("options", "OPTIONS", peer, displayPart() + "<" + ownUri() + ">;tag=" + newTag(), "<" + peer + ">", newCallId(), 1, "Accept: application/sdp\r\n" + a2, "", "");
		}
		else if (job.equals("status")) publishStatus();
		else if (job.equals("subscribe"))
		{
			// For subscribe, a[0] is the event package and a1 the expires in seconds (3600 when
			// not a number). For example "presence\n600\nalice, 100" subscribes to presence of
			// sip:alice@domain and sip:100@domain for 600 s.
			int expires = ClientContext.parseInt(a1, 3600);
			// An empty list subscribes to the own URI, as used for message-summary of the own
			// mailbox.
			if (a2.trim().length() < 1) subscribe(a[0], ownUri(), expires);
			for (String u : a2.split("[,;\\s]+"))
			{
				if (u.length() > 0) subscribe(a[0], targetUri(u), expires);
			}
		}
		else if (job.equals("unsubscribe"))
		{
			// Every subscription is sent again with expires 0; each stays listed until its final
			// NOTIFY or a failed answer removes it.
			for (String[] s : subscriptions) sendSubscribe(s, 0);
		}
	}

	/** the account's address of record, or user@local address without a server */
	public String ownUri()
	{
		// Uses "anonymous" as user without a username and the local address as host without a
		// server domain.
		return "sip:" + (context.username.length() > 0 ? context.username : "anonymous") + "@" + (domain().length() > 0 ? domain() : localHost());
	}

	public String newCallId()
	{
		return newTag() + newTag() + "@" + localHost();
	}

	/** sends a request outside a call (the body as UTF-8); its final answer comes to onOtherResponse */
	void sendOutside(String job, String method, String uri, String from, String to, String callId, int cseq, String headers, String contentType, String body)
	{
		// The body is turned into UTF-8 bytes in the engine's one-char-a-byte form before finish
		// counts its length; outgoing requests are marked unauthorized ("0"), so one challenge is
		// answered.
		String start = requestStart(method, uri, from, to, callId, cseq, newBranch()) + headers + context.extraHeaders(method);
		sendTracked(job, uri, finish(start, contentType, toWire(body)), "0");
	}

	void sendTracked(String job, String uri, String text, String authorized)
	{
		// The key is the same Call-ID and CSeq key onResponse and onTimeout use, so the final
		// answer or the timeout finds the job again.
		outgoing.put(header(text, "Call-ID") + " " + header(text, "CSeq"), new String[] { job, uri, text, authorized });
		String[] dest = destinationFor(uri);
		// A port that is not a number falls back to 5060.
		sendRequest(dest[0], ClientContext.parseInt(dest[1], 5060), text);
	}

	/** a request written by the host: line ends become CRLF, missing mandatory headers and Content-Length are added */
	void sendRaw(String raw)
	{
		// CRLF is first turned into LF and then every LF into CRLF, so mixed line ends become CRLF
		// without doubling.
		String t = raw.replace("\r\n", "\n").replace("\n", "\r\n");
		// Text without a blank line is treated as headers only, and the blank line that ends them
		// is added.
		if (t.indexOf("\r\n\r\n") < 0) t = (t.endsWith("\r\n") ? t : t + "\r\n") + "\r\n";
		int e = t.indexOf("\r\n\r\n");
		// head keeps the CRLF of its last header line, so header lines can be appended to it
		// directly.
		String head = t.substring(0, e + 2);
		String body = toWire(t.substring(e + 4));
		String[] first = head.substring(0, head.indexOf("\r\n")).split(" ");
		// A first line with fewer than three space-separated parts is not a request line and
		// nothing is sent.
		if (first.length < 3) return;
		String uri = first[1];
		// A standard request for the same method and URI supplies Via, Max-Forwards, From, To,
		// Call-ID, CSeq and User-Agent; each is added only when the host's text lacks that header,
		// long or compact form.
		String[] std = requestStart(first[0], uri, "<" + ownUri() + ">;tag=" + newTag(), "<" + uri + ">", newCallId(), 1, newBranch()).split("\r\n");
		StringBuilder sb = new StringBuilder(head);
		for (int i = 1; i < std.length; i++)
		{
			if (header(head, std[i].substring(0, std[i].indexOf(':'))).length() < 1) sb.append(std[i]).append("\r\n");
		}
		if (header(head, "Content-Length").length() < 1) sb.append("Content-Length: ").append(ClientContext.stringToBytes(body).length).append("\r\n");
		// Marked as authorized ("1"), so a 401 or 407 to a raw request is reported instead of
		// answered.
		sendTracked("sip", uri, sb.append("\r\n").append(body).toString(), "1");
	}

	/** the final answer (or 408 when none came) to a request of sendOutside; false for other requests */
	boolean onOtherResponse(String key, int code, String text)
	{
		String[] o = outgoing.get(key);
		// An unknown key returns false so onResponse goes on to registration and lines; a
		// provisional answer to a known request returns true and keeps it waiting for its final
		// answer.
		if ((o == null) || (code < 200)) return o != null;
		outgoing.remove(key);
		// A challenge is answered only for a request not yet authorized; the resent request is
		// marked "1", so a second challenge falls through and is reported like any other failure.
		if (((code == 401) || (code == 407)) && o[3].equals("0") && resendWithAuth(o, text)) return true;
		String peer = userOf(o[1]);
		String callId = key.substring(0, key.indexOf(' '));
		// A timeout comes with empty text, so its reason comes from the table: 408 gives "Request
		// Timeout".
		String reason = text.length() > 0 ? reasonPhrase(text) : reasonText(code);
		if (o[0].equals("chat")) context.addEvent("CHATREPORT,-1," + peer + "," + ClientContext.intToStr(code) + "," + reason);
		else if (o[0].equals("options")) context.addEvent("CAPABILITY,-1," + peer + "," + ClientContext.intToStr(code) + "," + header(text, "Allow"));
		else if (o[0].equals("publish")) onPublishAnswer(code, text);
		else if (o[0].equals("subscribe")) onSubscribeAnswer(callId, code, text);
		else if (o[0].equals("notify") && (code >= 300)) watchers.remove(findWatcher(callId));
		return true;
	}

	/** sends the request again with the answer to the server's challenge, once */
	boolean resendWithAuth(String[] o, String challenge)
	{
		if ((context.password.length() < 1) && (context.passwordHash.length() < 1)) return false;
		String req = o[2];
		String cseq = header(req, "CSeq");
		// The method is taken from the CSeq value, for example "1 MESSAGE" gives MESSAGE, and the
		// request URI is the text between the method and " SIP/2.0".
		String method = cseq.substring(cseq.indexOf(' ') + 1).trim();
		String auth = authorizationFor(challenge, method, req.substring(method.length() + 1, req.indexOf(" SIP/2.0")));
		if (auth.length() < 1) return false;
		// The resent request needs a higher CSeq; "1 MESSAGE" becomes "2 MESSAGE", and a matching
		// subscription and publishCseq take the new number so their later requests keep counting
		// from it.
		int n = ClientContext.parseInt(cseq.substring(0, cseq.indexOf(' ')), 1) + 1;
		String[] s = findSubscription(header(req, "Call-ID"), "", "");
		if (s != null) s[5] = ClientContext.intToStr(n);
		if (o[0].equals("publish")) publishCseq = n;
		int e = req.indexOf("\r\n\r\n");
		String head = req.substring(0, e + 2).replace("CSeq: " + cseq, "CSeq: " + ClientContext.intToStr(n) + " " + method);
		// A new branch makes the resend a new transaction. The header goes right before the blank
		// line: head ends with CRLF, auth ends with CRLF, and the rest starts with the CRLF of the
		// blank line.
		sendTracked(o[0], o[1], head.replace(getParam(header(req, "Via"), "branch"), newBranch()) + auth + req.substring(e + 2), "1");
		return true;
	}

	/** an incoming MESSAGE: a chat text or an is-composing state (RFC 3994), queued as an event */
	void onChat(String host, int port, String text)
	{
		// The MESSAGE is answered with 200 before it is reported, whatever its content.
		respond(text, host, port, 200, "OK", "", "", "");
		Endpoint ep = findLine(header(text, "Call-ID"));
		// Events carry the line number when the Call-ID belongs to a call, otherwise -1, then the
		// sender's user part.
		String start = (ep == null ? "-1" : ClientContext.intToStr(ep.line)) + "," + userOf(uriOf(header(text, "From"))) + ",";
		String body = fromWire(body(text));
		if (header(text, "Content-Type").toLowerCase().startsWith("application/im-iscomposing+xml")) context.addEvent("CHATCOMPOSING," + start + xmlValue(body, "state"));
		else context.addEvent("CHAT," + start + body);
	}

	static String eventOf(String msg)
	{
		String e = header(msg, "Event");
		// Parameters are cut off and the name lower-cased, so "Presence;id=7" gives "presence".
		return (e.indexOf(';') >= 0 ? e.substring(0, e.indexOf(';')) : e).trim().toLowerCase();
	}

	String[] findSubscription(String callId, String event, String uri)
	{
		for (String[] s : subscriptions)
		{
			// With a Call-ID the search is by Call-ID alone; with an empty one it is by event and
			// URI.
			if ((callId.length() > 0) ? s[0].equals(callId) : (s[1].equals(event) && s[2].equals(uri))) return s;
		}
		return null;
	}

	String[] findWatcher(String callId)
	{
		for (String[] w : watchers)
		{
			if (w[0].equals(callId)) return w;
		}
		return null;
	}

	/** subscribes to (or with expires 0 ends) an event package of a URI */
	void subscribe(String event, String uri, int expires)
	{
		String[] s = findSubscription("", event, uri);
		// An expires of "0" marks a subscription being ended; it is replaced by a new one instead
		// of being refreshed.
		if ((s != null) && s[6].equals("0"))
		{
			// ended, its final NOTIFY still to come: a new subscription takes its place
			subscriptions.remove(s);
			s = null;
		}
		// A new entry is made only when expires is above 0, so ending a subscription that does not
		// exist sends nothing.
		if ((s == null) && (expires > 0))
		{
			s = new String[] { newCallId(), event, uri, newTag(), "", "0", "", uri, "0" };
			subscriptions.add(s);
		}
		if (s != null) sendSubscribe(s, expires);
	}

	void sendSubscribe(String[] s, int expires)
	{
		// Each SUBSCRIBE in the dialog takes the next CSeq, and s[8] "0" stops timer refreshes
		// until the answer schedules the next one.
		int cseq = ClientContext.parseInt(s[5], 0) + 1;
		s[5] = ClientContext.intToStr(cseq);
		s[6] = ClientContext.intToStr(expires);
		s[8] = "0";
		// The Accept type follows the package: presence asks for PIDF, dialog for dialog-info, any
		// other package for message-summary.
		String accept = s[1].equals("presence") ? "application/pidf+xml" : s[1].equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary";
		// The request goes to s[7], which starts as the subscribed URI and becomes the remote
		// Contact once an answer or NOTIFY names one; their tag goes into To once known, so
		// refreshes stay in the same dialog.
		sendOutside("subscribe", "SUBSCRIBE", s[7], displayPart() + "<" + ownUri() + ">;tag=" + s[3], "<" + s[2] + ">" + (s[4].length() > 0 ? ";tag=" + s[4] : ""), s[0], cseq,
			"Contact: <" + contactUri() + ">\r\nEvent: " + s[1] + "\r\nAccept: " + accept + "\r\nExpires: " + s[6] + "\r\n", "", "");
	}

	static long refreshDelay(int expires)
	{
		// Above 60 s the refresh comes 30 s before expiry, otherwise at half the time: 3600 gives
		// 3 570 000 ms, 60 gives 30 000 ms and 0 gives 0.
		return (expires > 60) ? (expires - 30) * 1000L : expires * 500L;
	}

	void onSubscribeAnswer(String callId, int code, String text)
	{
		String[] s = findSubscription(callId, "", "");
		if (s == null) return;
		// A failed subscription is logged and dropped; nothing retries it.
		if (code >= 300)
		{
			context.log(3, "WARNING,sip subscription to " + s[1] + " of " + s[2] + " failed " + ClientContext.intToStr(code));
			subscriptions.remove(s);
			return;
		}
		// For an ended subscription only the final NOTIFY still matters, so no tag, target or
		// refresh is taken from this answer.
		if (s[6].equals("0")) return; // ended: the NOTIFY with Subscription-State terminated removes it
		if (s[4].length() < 1) s[4] = tagOf(header(text, "To"));
		if (uriOf(header(text, "Contact")).length() > 0) s[7] = uriOf(header(text, "Contact"));
		// The refresh time uses the Expires the server granted, else the one requested, else 3600.
		s[8] = Long.toString(ClientContext.now() + refreshDelay(ClientContext.parseInt(header(text, "Expires"), ClientContext.parseInt(s[6], 3600))));
	}

	/** a NOTIFY of an own subscription (or an unsolicited message-summary): the state goes to the contact and the events */
	void onNotify(String host, int port, String text)
	{
		String event = eventOf(text);
		String[] s = findSubscription(header(text, "Call-ID"), "", "");
		// A NOTIFY for no own subscription is refused with 481, except message-summary, which
		// servers may send unsolicited.
		if ((s == null) && !event.equals("message-summary"))
		{
			respond(text, host, port, 481, "Subscription Does Not Exist", "", "", "");
			return;
		}
		respond(text, host, port, 200, "OK", "", "", "");
		String who = userOf(uriOf(header(text, "From")));
		if (s != null)
		{
			// For a known subscription the event names the subscribed URI's user rather than
			// whoever sent the NOTIFY.
			who = userOf(s[2]);
			if (s[4].length() < 1) s[4] = tagOf(header(text, "From"));
			if (uriOf(header(text, "Contact")).length() > 0) s[7] = uriOf(header(text, "Contact"));
			// A terminated state removes the subscription, but its body is still reported below.
			if (header(text, "Subscription-State").toLowerCase().startsWith("terminated")) subscriptions.remove(s);
		}
		String body = fromWire(body(text));
		// A NOTIFY without a body only updates the subscription.
		if (body.trim().length() < 1) return;
		if (event.equals("presence"))
		{
			String basic = pidfBasic(body);
			// &amp; is undone last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
			String note = xmlValue(body, "note").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			if (note.length() < 1) note = basic.equals("open") ? "Online" : "Offline";
			setPresence(s == null ? who : s[2], basic, note);
			context.addEvent("PRESENCE,-1," + who + "," + basic + "," + note);
		}
		else if (event.equals("dialog"))
		{
			String state = dialogState(body);
			// The state's first letter is capitalised for the text, so "ringing" shows as
			// "Ringing".
			setPresence(s == null ? who : s[2], state, state.substring(0, 1).toUpperCase() + state.substring(1));
			context.addEvent("BLF,-1," + who + "," + state);
		}
		else if (event.equals("message-summary"))
		{
			int[] c = messageCounts(body);
			// The event holds yes or no, then the new and the old voice message counts from
			// messageCounts.
			context.addEvent("VOICEMAIL,-1," + (c[0] > 0 ? "yes" : "no") + "," + ClientContext.intToStr(c[1]) + "," + ClientContext.intToStr(c[2]));
		}
	}

	/** a watcher's SUBSCRIBE to the own presence: 200 and a NOTIFY with the status (a refresh, or an end with Expires 0) */
	void onSubscribe(String host, int port, String text)
	{
		// Only the presence package is served; other packages get 489 with Allow-Events naming
		// presence.
		if (!eventOf(text).equals("presence"))
		{
			respond(text, host, port, 489, "Bad Event", "Allow-Events: presence\r\n", "", "");
			return;
		}
		String[] w = findWatcher(header(text, "Call-ID"));
		if (w == null)
		{
			String from = header(text, "From");
			// A new watcher keeps {Call-ID, their URI, their tag, own URI from their To, a new own
			// tag, CSeq "0", end time, target}.
			w = new String[] { header(text, "Call-ID"), uriOf(from), tagOf(from), uriOf(header(text, "To")), newTag(), "0", "0", "" };
			watchers.add(w);
		}
		int expires = ClientContext.parseInt(header(text, "Expires"), 3600);
		String contact = uriOf(header(text, "Contact"));
		// The watcher's Contact is where NOTIFYs go; without one, the address the SUBSCRIBE came
		// from.
		w[7] = contact.length() > 0 ? contact : "sip:" + host + ":" + ClientContext.intToStr(port);
		w[6] = Long.toString(ClientContext.now() + expires * 1000L);
		// withToTag puts the watcher's own tag into To, so respond adds no random tag and the 200
		// and the NOTIFYs share the same dialog tag.
		respond(withToTag(text, w[4]), host, port, 200, "OK",
			"Contact: <" + contactUri() + ">\r\nExpires: " + ClientContext.intToStr(expires) + "\r\n", "", "");
		notifyWatcher(w, expires);
		// An Expires of 0 still gets one NOTIFY with a terminated state before the watcher is
		// dropped.
		if (expires == 0) watchers.remove(w);
	}

	void notifyWatcher(String[] w, int expires)
	{
		int cseq = ClientContext.parseInt(w[5], 0) + 1;
		w[5] = ClientContext.intToStr(cseq);
		// From is the own URI with the own tag and To the watcher with their tag; each NOTIFY
		// takes the next CSeq of that watcher.
		sendOutside("notify", "NOTIFY", w[7], "<" + w[3] + ">;tag=" + w[4], "<" + w[1] + ">;tag=" + w[2], w[0], cseq, "Contact: <" + contactUri() + ">\r\nEvent: presence\r\nSubscription-State: "
			+ (expires > 0 ? "active;expires=" + ClientContext.intToStr(expires) : "terminated;reason=timeout") + "\r\n", "application/pidf+xml", pidf(w[3]));
	}

	/** a watched URI's state and its text: on its contact (by SIP URI or number) and in presence */
	void setPresence(String uri, String state, String text)
	{
		// The state is set on the contact found by full URI, or failing that by its user part; the
		// presence map keeps it under presenceKey either way.
		if (!context.setContactPresence(uri, state, text)) context.setContactPresence(userOf(uri), state, text);
		presence.put(presenceKey(uri), new String[] { state, text });
	}

	/** the own status changed: PUBLISH it where a server takes it, NOTIFY the watchers */
	void publishStatus()
	{
		// A PUBLISH goes out only with a server and while the server has not refused one.
		if ((serverHost().length() > 0) && !publishRefused) sendPublish(true);
		long now = ClientContext.now();
		for (String[] w : watchers)
		{
			// Each watcher is notified with the seconds it has left; one whose time ran out (0 or
			// less) is skipped and removed by presenceTimer.
			int left = (int) ((Long.parseLong(w[6]) - now) / 1000);
			if (left > 0) notifyWatcher(w, left);
		}
	}

	/** a PUBLISH (RFC 3903) of the status, or without body a refresh of the published one */
	void sendPublish(boolean withBody)
	{
		String uri = ownUri();
		// One Call-ID serves every PUBLISH of the engine and the CSeq grows with each, including
		// refreshes and authenticated resends.
		if (publishCallId.length() < 1) publishCallId = newCallId();
		sendOutside("publish", "PUBLISH", uri, displayPart() + "<" + uri + ">;tag=" + newTag(), "<" + uri + ">", publishCallId, ++publishCseq,
			"Event: presence\r\nExpires: 3600\r\n" + (publishEtag.length() > 0 ? "SIP-If-Match: " + publishEtag + "\r\n" : ""), "application/pidf+xml", withBody ? pidf(uri) : "");
	}

	void onPublishAnswer(int code, String text)
	{
		// Any answer cancels the planned refresh; only a success schedules a new one.
		publishRefreshAt = 0;
		if (code < 300)
		{
			publishEtag = header(text, "SIP-ETag");
			publishRefreshAt = ClientContext.now() + refreshDelay(ClientContext.parseInt(header(text, "Expires"), 3600));
			return;
		}
		boolean hadEtag = publishEtag.length() > 0;
		publishEtag = "";
		// 412 means the server no longer knows the entity tag: with an old tag a full PUBLISH
		// starts over, while a 412 without one counts as a refusal.
		if ((code == 412) && hadEtag) sendPublish(true);
		else if (code != 408)
		{
			// Every failure other than 408 (the local timeout included) stops publishing for good;
			// after 408 the next publishStatus tries again.
			publishRefused = true;
			context.log(3, "EVENT,sip the server does not take PUBLISH: " + ClientContext.intToStr(code));
		}
	}

	/** on the engine's timer: refreshes subscriptions and the published status, drops watchers whose subscription ran out */
	void presenceTimer(long now)
	{
		for (String[] s : subscriptions)
		{
			// s[8] "0" means no refresh is planned, as after sending and before the answer; a due
			// subscription is sent again with its own expires.
			if ((Long.parseLong(s[8]) > 0) && (now >= Long.parseLong(s[8]))) sendSubscribe(s, ClientContext.parseInt(s[6], 3600));
		}
		if ((publishRefreshAt > 0) && (now >= publishRefreshAt))
		{
			publishRefreshAt = 0;
			sendPublish(false);
		}
		for (int i = watchers.size() - 1; i >= 0; i--)
		{
			// A watcher whose end time has passed is dropped without a final NOTIFY; the walk goes
			// backwards so removal does not skip entries.
			if (Long.parseLong(watchers.get(i)[6]) < now) watchers.remove(i);
		}
	}

	/** the PIDF document (RFC 3863) of the own status: Offline and Invisible are closed, every other status open with its text as note */
	String pidf(String entity)
	{
		String status = context.presenceStatus;
		// Offline and Invisible, in any case, publish closed; every other status publishes open
		// with the status text as note.
		boolean open = !status.equalsIgnoreCase("offline") && !status.equalsIgnoreCase("invisible");
		// & is escaped first so the &lt; and &gt; added after it are not escaped twice.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\">\r\n<tuple id=\"t1\"><status><basic>"
			+ (open ? "open" : "closed") + "</basic></status><contact>" + contactUri() + "</contact><note>" + status.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			+ "</note></tuple>\r\n</presence>\r\n";
	}

	/** PIDF: "open" when a tuple's basic status is open, else "closed" */
	public static String pidfBasic(String body)
	{
		for (String b : xmlValues(body, "basic"))
		{
			// One open tuple is enough for open; a document with no basic element gives closed.
			if (b.equalsIgnoreCase("open")) return "open";
		}
		return "closed";
	}

	/** the dialog event package (RFC 4235): "busy" with a confirmed dialog, "ringing" with one being set up, else "idle" */
	public static String dialogState(String body)
	{
		String r = "idle";
		for (String s : xmlValues(body, "state"))
		{
			// A confirmed dialog wins at once; otherwise early, proceeding or trying give ringing,
			// so states terminated and early give "ringing".
			if (s.equalsIgnoreCase("confirmed")) return "busy";
			if (s.equalsIgnoreCase("early") || s.equalsIgnoreCase("proceeding") || s.equalsIgnoreCase("trying")) r = "ringing";
		}
		return r;
	}

	/** message-summary (RFC 3842): {messages waiting 1/0, new voice messages, old voice messages} */
	public static int[] messageCounts(String body)
	{
		int[] c = new int[3];
		for (String row : body.split("\r?\n"))
		{
			String r = row.trim().toLowerCase();
			// substring(17) skips "messages-waiting:"; only "yes" sets the flag.
			if (r.startsWith("messages-waiting:")) c[0] = r.substring(17).trim().equals("yes") ? 1 : 0;
			if (!r.startsWith("voice-message:")) continue;
			// substring(14) skips "voice-message:"; for "Voice-Message: 2/8 (0/2)" the part before
			// "(" gives new 2 and old 8. A later voice-message line replaces the counts.
			String v = r.substring(14);
			String[] n = (v.indexOf('(') >= 0 ? v.substring(0, v.indexOf('(')) : v).split("/");
			c[1] = ClientContext.parseInt(n[0].trim(), 0);
			c[2] = n.length > 1 ? ClientContext.parseInt(n[1].trim(), 0) : 0;
		}
		return c;
	}

	/** the texts of the elements with this name (any namespace prefix) */
	static ArrayList<String> xmlValues(String body, String name)
	{
		ArrayList<String> l = new ArrayList<String>();
		// Matches an optional prefix such as "dm:", attributes after white space, and the text up
		// to the next "<", so "<dm:note>Away</dm:note>" gives "Away" and an element holding child
		// elements gives "". The name goes into the pattern as it is, so callers pass plain words.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)<", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(body);
		while (m.find()) l.add(m.group(3).trim());
		return l;
	}

	static String xmlValue(String body, String name)
	{
		ArrayList<String> l = xmlValues(body, name);
		return l.isEmpty() ? "" : l.get(0);
	}

	/** the key of a contact's presence: the user part of a number, user@host or URI */
	public static String presenceKey(String value)
	{
		// "sip:Alice@pbx" and "<sip:alice@pbx>;tag=1" both give "alice", and a bare number gives
		// itself.
		return userOf(uriOf(value.trim())).toLowerCase();
	}

	/** the request with the own tag added to its To header, unchanged when that has a tag */
	static String withToTag(String msg, String tag)
	{
		if (tagOf(header(msg, "To")).length() > 0) return msg;
		// The message must contain the blank line that ends its headers; the tag goes on the first
		// To header, long or compact form, and the start line is skipped.
		int e = msg.indexOf("\r\n\r\n");
		String[] rows = msg.substring(0, e).split("\r\n");
		for (int i = 1; i < rows.length; i++)
		{
			String r = rows[i].toLowerCase();
			if (r.startsWith("to:") || r.startsWith("t:"))
			{
				rows[i] += ";tag=" + tag;
				break;
			}
		}
		return String.join("\r\n", rows) + msg.substring(e);
	}

	/** text as UTF-8 bytes in the engine's one-char-a-byte strings, and back */
	static String toWire(String s)
	{
		// Each UTF-8 byte becomes one char, so "é" is sent as two chars; fromWire reverses this
		// for received text.
		return new String(s.getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static String fromWire(String s)
	{
		return new String(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), java.nio.charset.StandardCharsets.UTF_8);
	}

	public static String allowed()
	{
		// The same list goes into REGISTER, the OPTIONS answer and the 405 answer.
		return "INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY, INFO, MESSAGE, SUBSCRIBE, PUBLISH";
	}

	void onResponse(String host, int port, String text)
	{
		int code = statusCode(text);
		String cseq = header(text, "CSeq");
		String callId = header(text, "Call-ID");
		String method = cseq.substring(cseq.indexOf(' ') + 1).trim();
		// Final answers end the retransmission, and so does any answer to an INVITE, a provisional
		// one included.
		if ((code >= 200) || method.equals("INVITE")) removePending(callId + " " + cseq);
		// Out-of-call requests are checked first, then the registration's Call-ID, then the calls.
		if (onOtherResponse(callId + " " + cseq, code, text)) return;
		if (callId.equals(regCallId) && method.equals("REGISTER"))
		{
			onRegisterResponse(code, text);
			return;
		}
		Endpoint ep = findLine(callId);
		if (ep != null)
		{
			ep.onResponse(code, method, host, port, text);
		}
	}

	public Endpoint findLine(String callId)
	{
		for (int i = 1; i <= MAX_LINES; i++)
		{
			// A line whose Call-ID matches but whose state is free is not returned, so a reused
			// Call-ID cannot reach an ended call.
			if ((lines[i] != null) && lines[i].callId.equals(callId) && (lines[i].state != Endpoint.STATE_FREE)) return lines[i];
		}
		return null;
	}

	// ---------------------------------------------------------------- registration

	void sendRegister(int expires, String authorization)
	{
		// Without a username or a server the registration fails at once with state 3 and nothing
		// is sent.
		if ((context.username.length() < 1) || (serverHost().length() < 1))
		{
			setRegState(3, "no username or server");
			return;
		}
		if (regCallId.length() < 1)
		{
			regCallId = newTag() + newTag() + "@" + localHost();
			regTag = newTag();
		}
		regCseq++;
		// regExpires is set before sending so onRegisterResponse knows whether this was an
		// unregistration (0) and what was asked for.
		regExpires = expires;
		String aor = "sip:" + context.username + "@" + domain();
		String start = requestStart("REGISTER", "sip:" + domain(), displayPart() + "<" + aor + ">;tag=" + regTag, "<" + aor + ">", regCallId, regCseq, newBranch())
			+ "Contact: <" + registerContact() + ">\r\n"
			+ "Expires: " + ClientContext.intToStr(expires) + "\r\n"
			+ "Allow: " + allowed() + "\r\n"
			+ context.extraHeaders("REGISTER")
			+ authorization;
		// A refresh keeps the state at 2, so the status does not drop to Registering during a
		// refresh.
		if (expires == 0) setRegState(4, "");
		else if (regState != 2) setRegState(1, "");
		sendRequest(serverHost(), serverPort(), finish(start, "", ""));
	}

	void onRegisterResponse(int code, String text)
	{
		if (code < 200) return;
		// A challenge is answered at most twice per attempt and only with a password or hash; a
		// challenge that is not digest gives "" and falls through to the failure below.
		if (((code == 401) || (code == 407)) && (regAuthTries < 2) && (context.password.length() > 0 || context.passwordHash.length() > 0))
		{
			regAuthTries++;
			String auth = authorizationFor(text, "REGISTER", "sip:" + domain());
			if (auth.length() > 0)
			{
				sendRegister(regExpires, auth);
				return;
			}
		}
		regAuthTries = 0;
		if (code >= 300)
		{
			if (regState == 4) setRegState(5, "");
			else setRegState(3, ClientContext.intToStr(code) + " " + reasonPhrase(text));
			return;
		}
		if (regExpires == 0)
		{
			setRegState(5, "");
			return;
		}
		// own > 0 tests that the own binding was found; from there to the end of its line is
		// searched for its expires parameter.
		int own = text.indexOf("<" + registerContact() + ">"); // the registrar lists every binding of the AOR: read our own
		String contact = (own > 0) ? text.substring(own, Math.max(own, text.indexOf("\r\n", own))) : header(text, "Contact");
		// The binding's expires parameter comes first, then the Expires header, then the value
		// asked for; a value below 1 also falls back to the one asked for.
		int expires = ClientContext.parseInt(getParam(contact, "expires"), -1);
		if (expires < 0) expires = ClientContext.parseInt(header(text, "Expires"), regExpires);
		if (expires < 1) expires = regExpires;
		regExpires = expires;
		// Same rule as refreshDelay: 600 s granted gives a refresh after 570 s, 60 s gives 30 s.
		regRefreshAt = ClientContext.now() + ((expires > 60) ? (expires - 30) * 1000L : expires * 500L);
		if (context.getPushRunState() == 1) context.setPushState(12); // direct push active
		setRegState(2, "");
	}

	/** the Contact URI of REGISTER; with direct push on it carries the push parameters of RFC 8599 */
	String registerContact()
	{
		if (context.getPushRunState() != 1) return contactUri();
		// The push parameters are appended only while getPushRunState is 1; otherwise the plain
		// contact is used.
		return contactUri() + ";pn-provider=fcm;pn-param=" + PhoneCore.packageName + ";pn-prid=" + PhoneCore.fcmClientId;
	}

	/** the server link is up while registered, or while the tunnel or the TLS tunnel is connected */
	void checkConnection()
	{
		// Called every tick; the notices go out only on a change, so a registered or connected
		// link is reported once.
		boolean up = (regState == 2) || ((tls != null) && tls.connected) || ((context.tunnel != null) && context.tunnel.session.isOpen());
		if (up && !context.connected) context.notifyConnected("sip");
		else if (!up && context.connected) context.notifyDisconnected("sip");
	}

	void setRegState(int state, String reason)
	{
		regState = state;
		if (state == 3) regFailReason = reason;
		else if (state == 2) regFailReason = "";
		statusText = registrationText();
		// regOutcomes grows on every end state, repeated ones included, so a thread can see that
		// an attempt finished by watching it change.
		if ((state == 2) || (state == 3) || (state == 5)) regOutcomes++;
		String event = "STATUS,-1," + statusText + (reason.length() > 0 ? "," + reason : "");
		// An event equal to the last one is not sent again, so refreshes that stay Registered stay
		// quiet.
		if (!event.equals(regEventSent))
		{
			regEventSent = event;
			context.log(3, "EVENT,sip registration state " + statusText + " " + reason);
			context.addEvent(event);
		}
	}

	public String registrationText()
	{
		switch (regState)
		{
		case 1: return "Registering...";
		case 2: return "Registered";
		case 3: return "Registration failed";
		case 4: return "Unregistering...";
		case 5: return "Unregistered";
		}
		return "Not registered";
	}

	// ---------------------------------------------------------------- calls

	/** places a call on the line; the line's earlier call must have ended */
	void call(int line, String number, String flags)
	{
		// A line out of range means the current line; a busy line moves the call to freeLine,
		// which tries the current line first.
		if ((line < 1) || (line > MAX_LINES)) line = currentLine;
		if ((lines[line] != null) && lines[line].isActive())
		{
			line = freeLine();
			if (line < 1)
			{
				context.addEvent("STATUS," + ClientContext.intToStr(currentLine) + ",Call Finished," + number + ",no free line");
				return;
			}
		}
		// The new Endpoint replaces whatever ended call held the slot; flags that are not a number
		// give callMethod 0.
		Endpoint ep = new Endpoint(this, line);
		lines[line] = ep;
		ep.callMethod = ClientContext.parseInt(flags, 0);
		ep.startCall(number);
	}

	void conference(Endpoint first, String number, boolean viaPbx)
	{
		// Without an active first call the conference becomes a plain call on the current line.
		if ((first == null) || !first.isActive())
		{
			call(currentLine, number, "");
			return;
		}
		if (viaPbx)
		{
			first.conferenceViaServer(number);
			return;
		}
		// The second call goes on a free line and both endpoints point at each other; without a
		// free line nothing happens.
		int line = freeLine();
		if (line < 1) return;
		call(line, number, "");
		first.conferenceWith = lines[line];
		lines[line].conferenceWith = first;
	}

	public int freeLine()
	{
		// Free means empty or not active; the current line is preferred, then the lowest free one,
		// and -1 when all nine are active.
		if ((lines[currentLine] == null) || !lines[currentLine].isActive()) return currentLine;
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if ((lines[i] == null) || !lines[i].isActive()) return i;
		}
		return -1;
	}

	void onIncomingCall(String host, int port, String text)
	{
		String from = header(text, "From");
		String number = userOf(uriOf(from));
		// A blacklisted caller gets 603 before a line is taken; with every line busy the caller
		// gets 486.
		if (context.isBlacklisted(number))
		{
			respond(text, host, port, 603, "Decline", "", "", "");
			context.log(3, "EVENT,sip blacklisted caller rejected " + number);
			return;
		}
		int line = freeLine();
		if (line < 1)
		{
			respond(text, host, port, 486, "Busy Here", "", "", "");
			return;
		}
		Endpoint ep = new Endpoint(this, line);
		lines[line] = ep;
		ep.onInvite(host, port, text);
	}

	public boolean hasCallInProgress()
	{
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if ((lines[i] != null) && lines[i].isActive()) return true;
		}
		return false;
	}

	public boolean hasCallInSpeaking()
	{
		return getConnectedCallCount() > 0;
	}

	/** 0 no call, 1 a call is being set up or ringing, 2 a call is speaking */
	public int getInCallState()
	{
		// A speaking call wins over one being set up, so 2 is reported while any line speaks.
		if (hasCallInSpeaking()) return 2;
		if (hasCallInProgress()) return 1;
		return 0;
	}

	public int getConnectedCallCount()
	{
		int n = 0;
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if ((lines[i] != null) && lines[i].isSpeaking()) n++;
		}
		return n;
	}

	// ---------------------------------------------------------------- addresses

	public String domain()
	{
		if (context.serverDomain.length() > 0) return context.serverDomain;
		return hostOf(context.serveraddress);
	}

	public String serverHost()
	{
		// The proxy wins over the server address, and the domain is used only when neither is set;
		// serverPort takes no port from the domain, so a domain alone gives 5060.
		String s = context.proxyaddress.length() > 0 ? context.proxyaddress : context.serveraddress;
		if ((s.length() < 1) && (context.serverDomain.length() > 0)) s = context.serverDomain;
		return hostOf(s);
	}

	public int serverPort()
	{
		return portOf(context.proxyaddress.length() > 0 ? context.proxyaddress : context.serveraddress, 5060);
	}

	public int localPort()
	{
		return udp == null ? context.sipport : udp.localPort;
	}

	/** the local address that reaches the server, or 127.0.0.1 when the server is this machine */
	public String localHost()
	{
		if (context.publicAddress.length() > 0) return context.publicAddress;
		String s = serverHost();
		if ((s.length() < 1) || s.startsWith("127.") || s.equals("localhost")) return "127.0.0.1";
		if (context.localAddress.length() > 0) return context.localAddress;
		try
		{
			// Connecting a UDP socket sends nothing; it only lets the system choose the local
			// address that routes to the server. A "0." address or any failure, such as an unknown
			// host, gives 127.0.0.1.
			java.net.DatagramSocket d = new java.net.DatagramSocket();
			d.connect(java.net.InetAddress.getByName(s), serverPort());
			String a = d.getLocalAddress().getHostAddress();
			d.close();
			if (!a.startsWith("0.")) return a;
		}
		catch (Throwable t)
		{
		}
		return "127.0.0.1";
	}

	public String contactUri()
	{
		return "sip:" + (context.username.length() > 0 ? context.username + "@" : "") + localHost() + ":" + ClientContext.intToStr(localPort());
	}

	public String displayPart()
	{
		return context.displayname.length() > 0 ? "\"" + context.displayname + "\" " : "";
	}

	/** a number, a user@host, an IPv4 address[:port] or a sip: URI as a full URI */
	public String targetUri(String number)
	{
		String n = number.trim();
		if (n.startsWith("sip:") || n.startsWith("sips:")) return n;
		if ((n.indexOf('@') > 0) || n.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}(:[0-9]+)?")) return "sip:" + n;
		return "sip:" + n + "@" + (domain().length() > 0 ? domain() : "127.0.0.1");
	}

	/** where requests go: the server when one is set, else the host of the URI */
	public String[] destinationFor(String uri)
	{
		if (serverHost().length() > 0) return new String[] { serverHost(), ClientContext.intToStr(serverPort()) };
		String hp = uri.substring(uri.indexOf('@') + 1);
		if (hp.indexOf(';') > 0) hp = hp.substring(0, hp.indexOf(';'));
		if (hp.startsWith("sip:")) hp = hp.substring(4);
		return new String[] { hostOf(hp), ClientContext.intToStr(portOf(hp, 5060)) };
	}

	public static String hostOf(String hostPort)
	{
		// "sip:alice@pbx:5080;transport=udp" gives "pbx": scheme, user part, parameters and port
		// are cut in that order.
		String s = hostPort.trim();
		if (s.startsWith("sip:")) s = s.substring(4);
		if (s.indexOf('@') >= 0) s = s.substring(s.indexOf('@') + 1);
		if (s.indexOf(';') >= 0) s = s.substring(0, s.indexOf(';'));
		if (s.indexOf(':') >= 0) s = s.substring(0, s.indexOf(':'));
		return s;
	}

	public static int portOf(String hostPort, int def)
	{
		String s = hostPort.trim();
		if (s.startsWith("sip:")) s = s.substring(4);
		if (s.indexOf('@') >= 0) s = s.substring(s.indexOf('@') + 1);
		if (s.indexOf(';') >= 0) s = s.substring(0, s.indexOf(';'));
		// Without a port, or with one that is not a number, def is returned: "pbx" gives def,
		// "pbx:5080" gives 5080.
		if (s.indexOf(':') < 0) return def;
		return ClientContext.parseInt(s.substring(s.indexOf(':') + 1), def);
	}

	/** the host to answer: the received address (rport, RFC 3581) */
	static String responseHost(String request, String host)
	{
		// Answers go to the address and port the request came from, whatever its Via names.
		return host;
	}

	static int responsePort(String request, int port)
	{
		return port;
	}

	/**
	 * Each entry is a three-digit code, a space and the reason; reasonText strips the first four
	 * chars.
	 */
	static final String[] REASONS = { "180 Ringing", "183 Session Progress", "200 OK", "202 Accepted", "301 Moved Permanently", "302 Moved Temporarily",
		"400 Bad Request", "401 Unauthorized", "403 Forbidden", "404 Not Found", "405 Method Not Allowed", "406 Not Acceptable",
		"407 Proxy Authentication Required", "408 Request Timeout", "410 Gone", "415 Unsupported Media Type", "480 Temporarily Unavailable",
		"481 Call/Transaction Does Not Exist", "482 Loop Detected", "483 Too Many Hops", "484 Address Incomplete", "486 Busy Here",
		"487 Request Terminated", "488 Not Acceptable Here", "491 Request Pending", "500 Server Internal Error", "501 Not Implemented",
		"502 Bad Gateway", "503 Service Unavailable", "504 Server Time-out", "600 Busy Everywhere", "603 Decline", "604 Does Not Exist Anywhere",
		"606 Not Acceptable" };

	/** the text of a SIP status code, or "" for an unknown code */
	public static String reasonText(int code)
	{
		// The code is matched with its trailing space, so 48 cannot match "486 Busy Here".
		String c = ClientContext.intToStr(code) + " ";
		for (String r : REASONS)
		{
			if (r.startsWith(c)) return r.substring(4);
		}
		return "";
	}

	// ---------------------------------------------------------------- digest (RFC 2617)

	/** the Authorization (or Proxy-Authorization) header line answering a 401/407 challenge, or "" */
	public String authorizationFor(String challengeMsg, String method, String uri)
	{
		// A 407 uses Proxy-Authenticate and answers with Proxy-Authorization; a 401 uses the
		// WWW-Authenticate and Authorization pair.
		boolean proxy = statusCode(challengeMsg) == 407;
		String challenge = header(challengeMsg, proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
		if (!challenge.toLowerCase().startsWith("digest")) return "";
		String realm = getParam(challenge, "realm");
		String nonce = getParam(challenge, "nonce");
		String opaque = getParam(challenge, "opaque");
		String qop = getParam(challenge, "qop");
		String user = context.authusername.length() > 0 ? context.authusername : context.username;
		// A stored hash is used as HA1 as it is; otherwise HA1 is the MD5 of user:realm:password.
		String ha1 = context.passwordHash.length() > 0 ? context.passwordHash : ClientContext.md5Hex(user + ":" + realm + ":" + context.password);
		String cnonce = newTag();
		String nc = "00000001";
		boolean auth = false;
		// qop is a comma list such as "auth,auth-int"; only auth is used, and with it the nonce
		// count 00000001 and a new cnonce go into the response.
		for (String q : qop.split(","))
		{
			if (q.trim().equals("auth")) auth = true;
		}
		String response = ClientContext.digestResponse(ha1, nonce, auth ? nc : null, cnonce, method, uri);
		String h = (proxy ? "Proxy-Authorization" : "Authorization") + ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
			+ "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
		if (opaque.length() > 0) h += ", opaque=\"" + opaque + "\"";
		if (auth) h += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"";
		// The line ends with CRLF so it can be appended to a request's headers directly.
		return h + "\r\n";
	}

	// ---------------------------------------------------------------- message text

	static final String[][] COMPACT = { { "call-id", "i" }, { "from", "f" }, { "to", "t" }, { "via", "v" }, { "contact", "m" },
		{ "content-type", "c" }, { "content-length", "l" }, { "refer-to", "r" }, { "event", "o" }, { "subject", "s" } };

	/** the values of every header line with this name (long or compact form) */
	public static ArrayList<String> headers(String msg, String name)
	{
		ArrayList<String> list = new ArrayList<String>();
		String lname = name.toLowerCase();
		String compact = "";
		for (String[] c : COMPACT)
		{
			if (c[0].equals(lname)) compact = c[1];
		}
		int end = msg.indexOf("\r\n\r\n");
		// Only the headers are searched, and the start line is skipped, so a body line that looks
		// like a header is never matched.
		String head = end >= 0 ? msg.substring(0, end) : msg;
		String[] rows = head.split("\r\n");
		for (int i = 1; i < rows.length; i++)
		{
			int c = rows[i].indexOf(':');
			if (c < 1) continue;
			String n = rows[i].substring(0, c).trim().toLowerCase();
			if (n.equals(lname) || n.equals(compact))
			{
				String v = rows[i].substring(c + 1).trim();
				// Via, Record-Route and Route values are split at commas, so "Via: a, b" gives two
				// entries; other headers stay whole, keeping commas in display names.
				if (lname.equals("via") || lname.equals("record-route") || lname.equals("route"))
				{
					for (String part : v.split(",")) list.add(part.trim());
				}
				else list.add(v);
			}
		}
		return list;
	}

	/** the first header with this name, or "" */
	public static String header(String msg, String name)
	{
		ArrayList<String> l = headers(msg, name);
		return l.isEmpty() ? "" : l.get(0);
	}

	public static String body(String msg)
	{
		int i = msg.indexOf("\r\n\r\n");
		// Everything after the first blank line; "" when there is none.
		return i < 0 ? "" : msg.substring(i + 4);
	}

	public static int statusCode(String msg)
	{
		if (!msg.startsWith("SIP/2.0 ")) return 0;
		// Chars 8 to 10 hold the code: "SIP/2.0 486 Busy Here" gives 486, and a request gives 0.
		return ClientContext.parseInt(msg.substring(8, Math.min(msg.length(), 11)), 0);
	}

	public static String reasonPhrase(String msg)
	{
		int e = msg.indexOf("\r\n");
		// The reason starts after "SIP/2.0 486 " at char 12 and runs to the end of the first line.
		return e > 12 ? msg.substring(12, e).trim() : "";
	}

	/** a parameter of a header: name=value or name="value" */
	public static String getParam(String header, String name)
	{
		String lower = header.toLowerCase();
		int i = -1;
		int from = 0;
		while (true)
		{
			i = lower.indexOf(name.toLowerCase() + "=", from);
			if (i < 0) return "";
			char p = i > 0 ? lower.charAt(i - 1) : ' ';
			// A match counts only at the start or after a space, comma, semicolon or tab, so
			// looking for "nonce" does not stop inside "cnonce=".
			if ((p == ' ') || (p == ',') || (p == ';') || (p == '\t')) break;
			from = i + 1;
		}
		String v = header.substring(i + name.length() + 1).trim();
		// The value is cut from the original text, so its case is kept; a quoted value runs to the
		// closing quote, and a missing one gives "".
		if (v.startsWith("\"")) return v.substring(1, Math.max(1, v.indexOf('"', 1)));
		int e = v.length();
		for (char c : new char[] { ',', ';', '>', ' ' })
		{
			// An unquoted value ends at the first comma, semicolon, ">" or space: 'realm=pbx,
			// nonce="x"' gives "pbx" for realm.
			if ((v.indexOf(c) >= 0) && (v.indexOf(c) < e)) e = v.indexOf(c);
		}
		return v.substring(0, e);
	}

	/** the URI of a From, To or Contact value */
	public static String uriOf(String value)
	{
		// "\"Bob\" <sip:bob@pbx>;tag=1" gives "sip:bob@pbx"; without angle brackets the value ends
		// at the first ";".
		if (value.indexOf('<') >= 0) return ClientContext.getBetween(value, "<", ">", false);
		int s = value.indexOf(';');
		return s >= 0 ? value.substring(0, s).trim() : value.trim();
	}

	public static String userOf(String uri)
	{
		// The scheme is dropped and the user part kept: "sip:100@pbx" gives "100" and "tel:+4930"
		// gives "+4930".
		String u = uri;
		if (u.startsWith("sip:")) u = u.substring(4);
		else if (u.startsWith("sips:")) u = u.substring(5);
		else if (u.startsWith("tel:")) u = u.substring(4);
		if (u.indexOf('@') >= 0) return u.substring(0, u.indexOf('@'));
		return u;
	}

	public static String displayOf(String value)
	{
		// A quoted name is taken between its quotes, otherwise the text before "<"; a bare URI has
		// no display name.
		if (value.indexOf('"') >= 0) return ClientContext.getBetween(value, "\"", "\"", false);
		if (value.indexOf('<') > 0) return value.substring(0, value.indexOf('<')).trim();
		return "";
	}

	public static String tagOf(String value)
	{
		return getParam(value, "tag");
	}

	public static String newTag()
	{
		// Hex digits of a random double's bit pattern without its four leading digits, which carry
		// the sign and exponent, followed by the low 16 bits of the nanosecond clock in hex.
		return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(4) + Integer.toHexString((int) (System.nanoTime() & 0xffff));
	}

	public static String newBranch()
	{
		// The prefix z9hG4bK marks the branch as built by the rules of RFC 3261.
		return "z9hG4bK" + newTag();
	}

	// ---------------------------------------------------------------- video

	/** addVideo on a line (s1: the stream id) and the end of its video stream */
	public static final int CMD_VIDEO = CallCodes.CMD_VIDEO;
	public static final int CMD_VIDEO_STOP = CallCodes.CMD_VIDEO_STOP;

	/** a playback player gone quiet (ClientSession no longer active) is let go, so the next one can connect */
	void checkPlayer()
	{
		SimpleTcpServer server = stack.rtspServer;
		ClientSession player = server == null ? null : server.session;
		// A player that is neither destroyed nor active any more is closed by its server, which
		// frees the server for the next connection.
		if ((player != null) && !player.destroyed && !player.isActive()) server.closeClient();
	}
}
