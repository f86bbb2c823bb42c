package quarivia;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The SIP engine thread (the stack's mainthread). Packets from the signalling UdpEndpoint and
 * commands from the stack, the windows and the transports are queued and handled here one by one,
 * together with the timers: retransmission of requests until answered, re-registration.
 */
public class SignalingHandler extends Thread implements Transport
{
	public static final int MAX_LINES = 9;

	// commands beside 2 (answer), 3 (reject), 25 (reject with decline), 5 (keep-alive), 34 (push gateway)
	public static final int CMD_CALL = CallCodes.CODE_10;
	public static final int CMD_HANGUP = CallCodes.CODE_11;
	public static final int CMD_HOLD = CallCodes.CODE_12;
	public static final int CMD_TRANSFER = CallCodes.CODE_13;
	public static final int CMD_DTMF = CallCodes.CODE_14;
	public static final int CMD_REGISTER = CallCodes.CODE_15;
	public static final int CMD_UNREGISTER = CallCodes.CODE_16;
	public static final int CMD_CONFERENCE = CallCodes.CODE_17;
	public static final int CMD_FORWARD = CallCodes.CODE_18;
	public static final int CMD_IGNORE = CallCodes.CODE_19;
	public static final int CMD_REJECT_TEXT = CallCodes.CODE_30;
	public static final int CMD_NAT_KEEPALIVE = CallCodes.CODE_31;
	public static final int CMD_STOP = CallCodes.CODE_33;

	public PhoneCore context = null;
	public QuariViaStack stack = null;
	public UdpEndpoint udp = null;
	public boolean signalingActive = false;
	public boolean gatewayInitStarted = false;
	public boolean stopRequested = false;
	public boolean ended = false;

	final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	/** client transactions waiting for an answer: {key, host, port, text, nextSend, interval, firstSent} */
	final ArrayList<Object[]> pending = new ArrayList<Object[]>();
	/** the last answers sent, by Call-ID and CSeq, resent when a request is retransmitted */
	final LinkedList<String[]> answered = new LinkedList<String[]>();

	public Endpoint[] lines = new Endpoint[MAX_LINES + 1];
	public int currentLine = 1;

	// registration: 0 none, 1 registering, 2 registered, 3 failed, 4 unregistering, 5 unregistered
	public int regState = 0;
	public String regFailReason = "";
	public String statusText = "";
	String regCallId = "";
	String regTag = "";
	int regCseq = 0;
	int regAuthTries = 0;
	int regExpires = 0;
	long regRefreshAt = 0;
	boolean regAfterStart = false;
	public String lastReceived = "";

	public SignalingHandler(QuariViaStack stack)
	{
		setName("SIPmain");
		this.stack = stack;
		this.context = stack.common;
	}

	// ---------------------------------------------------------------- queue

	public void handleCommand(int cmd, Endpoint endpoint, int line, String s1, String s2)
	{
		synchronized (queue)
		{
			queue.add(new Object[] { Integer.valueOf(cmd), endpoint, Integer.valueOf(line), s1 == null ? "" : s1, s2 == null ? "" : s2 });
			queue.notifyAll();
		}
	}

	/** called by the signalling UdpEndpoint (and TlsThread) for each packet received */
	public boolean onPacket(String host, int port, byte[] data, int length, int localPort)
	{
		if (length < 4) return false;
		String text = ClientContext.bytesToString(data, 0, length);
		if (text.trim().length() < 1) return true;
		synchronized (queue)
		{
			queue.add(new Object[] { null, host, Integer.valueOf(port), text });
			queue.notifyAll();
		}
		return true;
	}

	public void requestStop()
	{
		handleCommand(CMD_STOP, null, -1, "", "");
	}

	public void run()
	{
		try
		{
			ThreadUtil.prepare();
			context.registerThread("SIPmain");
			if (udp == null)
			{
				udp = new UdpEndpoint(this);
				if (udp.bindPort(context.sipport) < 1)
				{
					context.log(1, "ERROR,sip cannot bind the signalling port " + ClientContext.intToStr(context.sipport));
				}
			}
			signalingActive = true;
			context.log(3, "EVENT,sip engine started on port " + ClientContext.intToStr(udp.localPort));
			while (!stopRequested)
			{
				Object[] item = null;
				synchronized (queue)
				{
					if (queue.isEmpty()) queue.wait(50);
					if (!queue.isEmpty()) item = queue.removeFirst();
				}
				try
				{
					if (item == null) onTimer();
					else if (item[0] == null) onMessage((String) item[1], ((Integer) item[2]).intValue(), (String) item[3]);
					else onCommand(((Integer) item[0]).intValue(), (Endpoint) item[1], ((Integer) item[2]).intValue(), (String) item[3], (String) item[4]);
				}
				catch (Throwable t)
				{
					context.logException(2, "sip engine", t);
				}
			}
		}
		catch (Throwable t)
		{
			context.logException(1, "sip engine run", t);
		}
		signalingActive = false;
		try
		{
			if (udp != null) udp.close();
		}
		catch (Throwable t)
		{
		}
		ended = true;
		synchronized (this)
		{
			notifyAll();
		}
		context.log(3, "EVENT,sip engine stopped");
	}

	void onTimer()
	{
		long now = ClientContext.now();
		synchronized (pending)
		{
			for (int i = pending.size() - 1; i >= 0; i--)
			{
				Object[] p = pending.get(i);
				if (now < ((Long) p[4]).longValue()) continue;
				if (now - ((Long) p[6]).longValue() > 32000)
				{
					pending.remove(i);
					onTimeout((String) p[0]);
					continue;
				}
				int interval = ((Integer) p[5]).intValue();
				send((String) p[1], ((Integer) p[2]).intValue(), (String) p[3]);
				interval = Math.min(interval * 2, 4000);
				p[5] = Integer.valueOf(interval);
				p[4] = Long.valueOf(now + interval);
			}
		}
		if ((regState == 2) && (regRefreshAt > 0) && (now >= regRefreshAt))
		{
			regRefreshAt = 0;
			sendRegister(regExpires > 0 ? regExpires : context.registerinterval, "");
		}
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if (lines[i] != null) lines[i].onTimer(now);
		}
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
		case 25:
			if (ep != null) ep.reject(603, "Decline");
			break;
		case 5:
			if (regState == 2) send(serverHost(), serverPort(), "\r\n\r\n");
			break;
		case 34:
			gatewayInitStarted = true;
			context.startPushGateway();
			break;
		case CMD_CALL:
			call(line > 0 ? line : currentLine, s1, s2);
			break;
		case CMD_HANGUP:
			if (ep != null) ep.hangup(s1);
			break;
		case CMD_HOLD:
			if (ep != null) ep.hold(s1.equals("1"));
			break;
		case CMD_TRANSFER:
			if (ep != null) ep.transfer(s1);
			break;
		case CMD_DTMF:
			if (ep != null) ep.sendDtmf(s1);
			break;
		case CMD_REGISTER:
			regAuthTries = 0;
			regCallId = "";
			sendRegister(context.registerinterval, "");
			break;
		case CMD_UNREGISTER:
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
			send(hostOf(s1), portOf(s1, 5060), "\r\n\r\n");
			break;
		case CMD_STOP:
			stopEngine(s1.equals("1"));
			break;
		default:
			context.log(3, "WARNING,sip unknown command " + ClientContext.intToStr(cmd));
		}
	}

	/** ends the calls, unregisters when asked and waits a little for the answer, then ends the thread */
	void stopEngine(boolean unregister)
	{
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if ((lines[i] != null) && lines[i].isActive()) lines[i].hangup("");
		}
		if (unregister && ((regState == 1) || (regState == 2)))
		{
			sendRegister(0, "");
			long until = ClientContext.now() + 2000;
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
					onTimer();
					ClientContext.sleepMs(20);
				}
			}
		}
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if (lines[i] != null) lines[i].stopMedia();
		}
		stopRequested = true;
	}

	// ---------------------------------------------------------------- sending

	public boolean send(String host, int port, String text)
	{
		if ((udp == null) || (host == null) || (host.length() < 1)) return false;
		if (context.logLevel >= 5) context.log(5, "EVENT,sip send to " + host + ":" + ClientContext.intToStr(port) + "\r\n" + text);
		return udp.sendStringTo(host, port, text);
	}

	/** sends a request and retransmits it until an answer with its Call-ID and CSeq arrives */
	public void sendRequest(String host, int port, String text)
	{
		String key = header(text, "Call-ID") + " " + header(text, "CSeq");
		long now = ClientContext.now();
		synchronized (pending)
		{
			removePending(key);
			if (!text.startsWith("ACK")) pending.add(new Object[] { key, host, Integer.valueOf(port), text, Long.valueOf(now + 500), Integer.valueOf(500), Long.valueOf(now) });
		}
		send(host, port, text);
	}

	/** stops the retransmission of the request with this key (Call-ID and CSeq) */
	public boolean removePending(String key)
	{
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
		if (key.startsWith(regCallId + " ") && (regCallId.length() > 0))
		{
			if (regState == 4) setRegState(5, "");
			else setRegState(3, "408 Request Timeout");
			return;
		}
		Endpoint ep = findLine(key.substring(0, key.indexOf(' ')));
		if (ep != null) ep.onTimeout(key);
	}

	/** answers a request; the answer is kept so that a retransmitted request gets it again */
	public void respond(String request, String host, int port, int code, String reason, String extraHeaders, String contentType, String body)
	{
		String to = header(request, "To");
		if ((code > 100) && (to.indexOf(";tag=") < 0) && (extraHeaders.indexOf("\r\nTo:") < 0) && !extraHeaders.startsWith("To:"))
		{
			to = to + ";tag=" + newTag();
		}
		String text = buildResponse(request, code, reason, to, extraHeaders, contentType, body);
		synchronized (answered)
		{
			answered.add(new String[] { header(request, "Call-ID") + " " + header(request, "CSeq"), text, host, ClientContext.intToStr(port) });
			while (answered.size() > 40) answered.removeFirst();
		}
		send(responseHost(request, host), responsePort(request, port), text);
	}

	public String buildResponse(String request, int code, String reason, String to, String extraHeaders, String contentType, String body)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
		for (String v : headers(request, "Via")) sb.append("Via: ").append(v).append("\r\n");
		for (String v : headers(request, "Record-Route")) sb.append("Record-Route: ").append(v).append("\r\n");
		sb.append("From: ").append(header(request, "From")).append("\r\n");
		sb.append("To: ").append(to).append("\r\n");
		sb.append("Call-ID: ").append(header(request, "Call-ID")).append("\r\n");
		sb.append("CSeq: ").append(header(request, "CSeq")).append("\r\n");
		sb.append(extraHeaders);
		sb.append("User-Agent: ").append(context.useragent).append("\r\n");
		if ((body != null) && (body.length() > 0)) sb.append("Content-Type: ").append(contentType).append("\r\n");
		sb.append("Content-Length: ").append(body == null ? 0 : ClientContext.stringToBytes(body).length).append("\r\n\r\n");
		if (body != null) sb.append(body);
		return sb.toString();
	}

	/** a request line and the headers every request carries */
	public String requestStart(String method, String uri, String from, String to, String callId, int cseq, String branch)
	{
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
		if ((body == null) || (body.length() < 1)) return start + "Content-Length: 0\r\n\r\n";
		return start + "Content-Type: " + contentType + "\r\nContent-Length: " + ClientContext.intToStr(ClientContext.stringToBytes(body).length) + "\r\n\r\n" + body;
	}

	// ---------------------------------------------------------------- receiving

	void onMessage(String host, int port, String text)
	{
		lastReceived = text;
		if (context.logLevel >= 5) context.log(5, "EVENT,sip received from " + host + ":" + ClientContext.intToStr(port) + "\r\n" + text);
		if (text.startsWith("SIP/2.0"))
		{
			onResponse(host, port, text);
			return;
		}
		String method = text.substring(0, Math.max(0, text.indexOf(' ')));
		if (method.length() < 2) return;
		if (!method.equals("ACK"))
		{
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
		Endpoint ep = findLine(callId);
		if (ep != null)
		{
			ep.lastMessage = text;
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
		return false;
	}

	public static String allowed()
	{
		return "INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY, INFO, MESSAGE, SUBSCRIBE, PUBLISH";
	}

	void onResponse(String host, int port, String text)
	{
		int code = statusCode(text);
		String cseq = header(text, "CSeq");
		String callId = header(text, "Call-ID");
		String method = cseq.substring(cseq.indexOf(' ') + 1).trim();
		if ((code >= 200) || method.equals("INVITE")) removePending(callId + " " + cseq);
		if (callId.equals(regCallId) && method.equals("REGISTER"))
		{
			onRegisterResponse(code, text);
			return;
		}
		Endpoint ep = findLine(callId);
		if (ep != null)
		{
			ep.lastMessage = text;
			ep.onResponse(code, method, host, port, text);
		}
	}

	public Endpoint findLine(String callId)
	{
		for (int i = 1; i <= MAX_LINES; i++)
		{
			if ((lines[i] != null) && lines[i].callId.equals(callId) && (lines[i].state != Endpoint.STATE_FREE)) return lines[i];
		}
		return null;
	}

	// ---------------------------------------------------------------- registration

	void sendRegister(int expires, String authorization)
	{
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
		regExpires = expires;
		String aor = "sip:" + context.username + "@" + domain();
		String start = requestStart("REGISTER", "sip:" + domain(), displayPart() + "<" + aor + ">;tag=" + regTag, "<" + aor + ">", regCallId, regCseq, newBranch())
			+ "Contact: <" + contactUri() + ">\r\n"
			+ "Expires: " + ClientContext.intToStr(expires) + "\r\n"
			+ "Allow: " + allowed() + "\r\n"
			+ authorization;
		if (expires == 0) setRegState(4, "");
		else if (regState != 2) setRegState(1, "");
		sendRequest(serverHost(), serverPort(), finish(start, "", ""));
	}

	void onRegisterResponse(int code, String text)
	{
		if (code < 200) return;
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
		int expires = ClientContext.parseInt(getParam(header(text, "Contact"), "expires"), -1);
		if (expires < 0) expires = ClientContext.parseInt(header(text, "Expires"), regExpires);
		if (expires < 1) expires = regExpires;
		regExpires = expires;
		regRefreshAt = ClientContext.now() + ((expires > 60) ? (expires - 30) * 1000L : expires * 500L);
		setRegState(2, "");
	}

	void setRegState(int state, String reason)
	{
		boolean changed = state != regState || !reason.equals(regFailReason);
		regState = state;
		if (state == 3) regFailReason = reason;
		else if (state == 2) regFailReason = "";
		statusText = registrationText();
		if (changed)
		{
			context.log(3, "EVENT,sip registration state " + statusText + " " + reason);
			context.addEvent("STATUS,-1," + statusText + (reason.length() > 0 ? "," + reason : ""));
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
		Endpoint ep = new Endpoint(this, line);
		lines[line] = ep;
		ep.callMethod = ClientContext.parseInt(flags, 0);
		ep.startCall(number);
	}

	void conference(Endpoint first, String number, boolean viaPbx)
	{
		if ((first == null) || !first.isActive())
		{
			call(currentLine, number, "");
			return;
		}
		if (viaPbx)
		{
			first.transfer(number);
			return;
		}
		int line = freeLine();
		if (line < 1) return;
		call(line, number, "");
		first.conferenceWith = lines[line];
		lines[line].conferenceWith = first;
	}

	public int freeLine()
	{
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

	/** a number, a user@host or a sip: URI as a full URI */
	public String targetUri(String number)
	{
		String n = number.trim();
		if (n.startsWith("sip:") || n.startsWith("sips:")) return n;
		if (n.indexOf('@') > 0) return "sip:" + n;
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
		if (s.indexOf(':') < 0) return def;
		return ClientContext.parseInt(s.substring(s.indexOf(':') + 1), def);
	}

	/** the host to answer: the received address (rport, RFC 3581) */
	static String responseHost(String request, String host)
	{
		return host;
	}

	static int responsePort(String request, int port)
	{
		return port;
	}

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
		boolean proxy = statusCode(challengeMsg) == 407;
		String challenge = header(challengeMsg, proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
		if (!challenge.toLowerCase().startsWith("digest")) return "";
		String realm = getParam(challenge, "realm");
		String nonce = getParam(challenge, "nonce");
		String opaque = getParam(challenge, "opaque");
		String qop = getParam(challenge, "qop");
		String user = context.authusername.length() > 0 ? context.authusername : context.username;
		String ha1 = context.passwordHash.length() > 0 ? context.passwordHash : md5Hex(user + ":" + realm + ":" + context.password);
		String cnonce = newTag();
		String nc = "00000001";
		boolean auth = false;
		for (String q : qop.split(","))
		{
			if (q.trim().equals("auth")) auth = true;
		}
		String response = digestResponse(ha1, nonce, auth ? nc : null, cnonce, method, uri);
		String h = (proxy ? "Proxy-Authorization" : "Authorization") + ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
			+ "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
		if (opaque.length() > 0) h += ", opaque=\"" + opaque + "\"";
		if (auth) h += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"";
		return h + "\r\n";
	}

	/** the digest response; with nc null the RFC 2069 form without qop */
	public static String digestResponse(String ha1, String nonce, String nc, String cnonce, String method, String uri)
	{
		String ha2 = md5Hex(method + ":" + uri);
		if (nc == null) return md5Hex(ha1 + ":" + nonce + ":" + ha2);
		return md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
	}

	public static String md5Hex(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Throwable t)
		{
			return "";
		}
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
		return i < 0 ? "" : msg.substring(i + 4);
	}

	public static int statusCode(String msg)
	{
		if (!msg.startsWith("SIP/2.0 ")) return 0;
		return ClientContext.parseInt(msg.substring(8, Math.min(msg.length(), 11)), 0);
	}

	public static String reasonPhrase(String msg)
	{
		int e = msg.indexOf("\r\n");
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
			if ((p == ' ') || (p == ',') || (p == ';') || (p == '\t')) break;
			from = i + 1;
		}
		String v = header.substring(i + name.length() + 1).trim();
		if (v.startsWith("\"")) return v.substring(1, Math.max(1, v.indexOf('"', 1)));
		int e = v.length();
		for (char c : new char[] { ',', ';', '>', ' ' })
		{
			if ((v.indexOf(c) >= 0) && (v.indexOf(c) < e)) e = v.indexOf(c);
		}
		return v.substring(0, e);
	}

	/** the URI of a From, To or Contact value */
	public static String uriOf(String value)
	{
		if (value.indexOf('<') >= 0) return ClientContext.getBetween(value, "<", ">", false);
		int s = value.indexOf(';');
		return s >= 0 ? value.substring(0, s).trim() : value.trim();
	}

	public static String userOf(String uri)
	{
		String u = uri;
		if (u.startsWith("sip:")) u = u.substring(4);
		else if (u.startsWith("sips:")) u = u.substring(5);
		else if (u.startsWith("tel:")) u = u.substring(4);
		if (u.indexOf('@') >= 0) return u.substring(0, u.indexOf('@'));
		return u;
	}

	public static String displayOf(String value)
	{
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
		return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(4) + Integer.toHexString((int) (System.nanoTime() & 0xffff));
	}

	public static String newBranch()
	{
		return "z9hG4bK" + newTag();
	}
}
