package quarivia;

/**
 * One call line: its SIP dialog (driven by the SignalingHandler thread) and its media sockets.
 * States 12 to 14 are the states with live media, as UdpEndpoint checks them.
 */
public class Endpoint
{
	public static final int STATE_FREE = 0;
	public static final int STATE_CALLING = 1;
	public static final int STATE_TRYING = 2;
	public static final int STATE_RINGBACK = 3;
	public static final int STATE_INCOMING = 5;
	public static final int STATE_ACCEPTING = 8;
	public static final int STATE_SPEAKING = 12;
	public static final int STATE_HOLD = 13;
	public static final int STATE_REMOTE_HOLD = 14;
	public static final int STATE_DISCONNECTING = 16;
	public static final int STATE_FINISHED = 17;

	public PhoneCore context = null;
	public SignalingHandler signaling = null;
	public Transport transport = null;
	public int line = 0;
	public int endpointType = UdpEndpoint.TYPE_AUDIO;
	public int state = STATE_FREE;
	public int callMethod = 0;

	// the dialog
	public boolean incoming = false;
	public String callId = "";
	public String localTag = "";
	public String remoteTag = "";
	public String localUri = "";
	public String remoteUri = "";
	public String remoteTarget = "";
	public String peerNumber = "";
	public String peerDisplay = "";
	public String routeSet = "";
	public String destHost = "";
	public int destPort = 5060;
	public int localCseq = 0;
	public String inviteRequest = "";
	public String inviteBranch = "";
	public String inviteHost = "";
	public int invitePort = 0;
	public String lastMessage = "";
	public String discReason = "";
	public int authTries = 0;
	public long startTime = 0;
	public long connectTime = 0;
	public long endTime = 0;
	public boolean cancelPending = false;
	public Endpoint conferenceWith = null;
	public String referNotifyTarget = "";
	public Endpoint referredBy = null;

	// hold and mute
	public boolean localHold = false;
	public boolean remoteHold = false;
	public int muteMask = 0;

	// media
	public UdpEndpoint rtp = null;
	public int localRtpPort = 0;
	public String remoteRtpHost = "";
	public int remoteRtpPort = 0;
	public MediaDescription remoteMedia = new MediaDescription();
	public int payload = -1;
	public int telephoneEventPayload = -1;
	public int sdpVersion = 1;
	public long sdpSessionId = 0;
	public long rtpReceivedAt = 0;
	public int rtpSeq = 0;
	public long rtpTimestamp = 0;
	public int ssrc = 0;
	public String lastDtmfKey = "";

	// peer-to-peer media path and relay (off unless the settings turn them on)
	public String p2pAddress = "";
	public int p2pPort = 0;
	public boolean p2pFound = false;
	public int p2pId = 0;
	public int peerP2pId = 0;
	public int remoteP2pId = 0;
	public byte[] p2pBuffer = new byte[3800];
	public String relayAddress = "";
	public int relayPort = 0;

	public Endpoint(SignalingHandler signaling, int line)
	{
		this.signaling = signaling;
		this.transport = signaling;
		this.context = signaling.context;
		this.line = line;
		this.startTime = ClientContext.now();
		this.ssrc = context.random(1, 0x7ffffff0);
		this.rtpSeq = context.random(1, 30000);
		this.sdpSessionId = ClientContext.now() / 1000;
	}

	public boolean isActive()
	{
		return (state != STATE_FREE) && (state < STATE_DISCONNECTING);
	}

	public boolean isSpeaking()
	{
		return (state >= STATE_SPEAKING) && (state <= STATE_REMOTE_HOLD);
	}

	public String getRtpAddress()
	{
		return remoteRtpHost;
	}

	public int getRtpPort()
	{
		return remoteRtpPort;
	}

	public String stateText()
	{
		switch (state)
		{
		case STATE_CALLING:
		case STATE_TRYING: return "Calling...";
		case STATE_RINGBACK: return "Ringing...";
		case STATE_INCOMING: return "Incoming...";
		case STATE_ACCEPTING: return "Connecting...";
		case STATE_SPEAKING: return "Speaking";
		case STATE_HOLD: return "On Hold";
		case STATE_REMOTE_HOLD: return "Remote Hold";
		case STATE_DISCONNECTING: return "Hanging up...";
		case STATE_FINISHED: return "Call Finished";
		}
		return "Idle";
	}

	void setState(int newState, String extra)
	{
		if (state == newState) return;
		state = newState;
		if (newState == STATE_SPEAKING && connectTime == 0) connectTime = ClientContext.now();
		context.log(3, "EVENT,line " + ClientContext.intToStr(line) + " " + stateText() + " " + peerNumber + " " + extra);
		context.addEvent("STATUS," + ClientContext.intToStr(line) + "," + stateText() + "," + peerNumber + "," + (extra.length() > 0 ? extra : peerDisplay));
	}

	// ---------------------------------------------------------------- outgoing

	public void startCall(String number)
	{
		incoming = false;
		remoteUri = signaling.targetUri(number);
		remoteTarget = remoteUri;
		peerNumber = SignalingHandler.userOf(remoteUri);
		callId = SignalingHandler.newTag() + SignalingHandler.newTag() + "@" + signaling.localHost();
		localTag = SignalingHandler.newTag();
		localUri = "sip:" + (context.username.length() > 0 ? context.username : "anonymous") + "@" + (signaling.domain().length() > 0 ? signaling.domain() : signaling.localHost());
		String[] dest = signaling.destinationFor(remoteUri);
		destHost = dest[0];
		destPort = ClientContext.parseInt(dest[1], 5060);
		startMedia();
		setState(STATE_CALLING, "");
		sendInvite("");
	}

	void sendInvite(String authorization)
	{
		localCseq++;
		inviteBranch = SignalingHandler.newBranch();
		String to = "<" + remoteUri + ">" + (remoteTag.length() > 0 ? ";tag=" + remoteTag : "");
		String start = signaling.requestStart("INVITE", remoteTarget, signaling.displayPart() + "<" + localUri + ">;tag=" + localTag, to, callId, localCseq, inviteBranch)
			+ routeHeaders()
			+ "Contact: <" + signaling.contactUri() + ">\r\n"
			+ "Allow: " + SignalingHandler.allowed() + "\r\n"
			+ context.extraHeaders("INVITE")
			+ authorization;
		inviteRequest = SignalingHandler.finish(start, "application/sdp", localSdp(false));
		signaling.sendRequest(destHost, destPort, inviteRequest);
	}

	void onResponse(int code, String method, String host, int port, String text)
	{
		if (method.equals("INVITE"))
		{
			onInviteResponse(code, text);
			return;
		}
		if (method.equals("BYE") && (code >= 200)) finish("");
		if (method.equals("REFER") && (code >= 300)) context.addEvent("STATUS," + ClientContext.intToStr(line) + ",Transfer failed," + peerNumber + "," + ClientContext.intToStr(code));
		if ((code == 401 || code == 407) && !method.equals("ACK") && (authTries < 2))
		{
			authTries++;
			resendWithAuth(method, text);
		}
	}

	void onInviteResponse(int code, String text)
	{
		if (code < 200)
		{
			if ((code == 180) || (code == 183))
			{
				if (remoteTag.length() < 1) remoteTag = SignalingHandler.tagOf(SignalingHandler.header(text, "To"));
				if (state < STATE_RINGBACK) setState(STATE_RINGBACK, "");
				if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
			}
			else if (state == STATE_CALLING) state = STATE_TRYING;
			if (cancelPending) sendCancel();
			return;
		}
		if (code < 300)
		{
			remoteTag = SignalingHandler.tagOf(SignalingHandler.header(text, "To"));
			String contact = SignalingHandler.header(text, "Contact");
			if (contact.length() > 0) remoteTarget = SignalingHandler.uriOf(contact);
			if (routeSet.length() < 1)
			{
				java.util.ArrayList<String> rr = SignalingHandler.headers(text, "Record-Route");
				for (int i = rr.size() - 1; i >= 0; i--) routeSet += "Route: " + rr.get(i) + "\r\n";
			}
			if (routeSet.length() < 1 && signaling.serverHost().length() < 1)
			{
				destHost = SignalingHandler.hostOf(remoteTarget);
				destPort = SignalingHandler.portOf(remoteTarget, 5060);
			}
			sendAck(SignalingHandler.header(text, "CSeq"), SignalingHandler.newBranch());
			if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
			if (cancelPending || (state >= STATE_DISCONNECTING))
			{
				cancelPending = false;
				state = STATE_SPEAKING;
				hangup("");
				return;
			}
			if (state < STATE_SPEAKING)
			{
				setState(STATE_SPEAKING, "");
				if (referredBy != null) referredBy.notifyRefer(200, "OK");
				onConnected();
			}
			else applyHoldState();
			return;
		}
		// a final failure: the ACK of a non-2xx answer reuses the INVITE's branch
		sendAck(SignalingHandler.header(text, "CSeq"), inviteBranch);
		if (((code == 401) || (code == 407)) && (authTries < 2) && (state < STATE_SPEAKING) && !cancelPending)
		{
			authTries++;
			String auth = signaling.authorizationFor(text, "INVITE", remoteTarget);
			if (auth.length() > 0)
			{
				sendInvite(auth);
				return;
			}
		}
		if (state >= STATE_SPEAKING && state < STATE_DISCONNECTING) return; // a failed re-INVITE keeps the call
		if (referredBy != null) referredBy.notifyRefer(code, SignalingHandler.reasonPhrase(text));
		finish(ClientContext.intToStr(code) + " " + SignalingHandler.reasonPhrase(text));
	}

	void sendAck(String cseq, String branch)
	{
		String to = "<" + remoteUri + ">" + (remoteTag.length() > 0 ? ";tag=" + remoteTag : "");
		String start = signaling.requestStart("ACK", remoteTarget, signaling.displayPart() + "<" + localUri + ">;tag=" + localTag, to, callId,
			ClientContext.parseInt(cseq.substring(0, cseq.indexOf(' ')), localCseq), branch) + routeHeaders();
		signaling.send(destHost, destPort, SignalingHandler.finish(start, "", ""));
	}

	void sendCancel()
	{
		cancelPending = false;
		String cancel = signaling.cancelFor(inviteRequest);
		signaling.sendRequest(destHost, destPort, cancel);
		setState(STATE_DISCONNECTING, "");
	}

	/** a request inside the dialog */
	public void sendInDialog(String method, String extraHeaders, String contentType, String body)
	{
		localCseq++;
		String from = incoming ? "<" + localUri + ">;tag=" + localTag : signaling.displayPart() + "<" + localUri + ">;tag=" + localTag;
		String to = "<" + remoteUri + ">" + (remoteTag.length() > 0 ? ";tag=" + remoteTag : "");
		String start = signaling.requestStart(method, remoteTarget, from, to, callId, localCseq, SignalingHandler.newBranch())
			+ routeHeaders()
			+ (method.equals("INVITE") || method.equals("REFER") || method.equals("NOTIFY") ? "Contact: <" + signaling.contactUri() + ">\r\n" : "")
			+ context.extraHeaders(method)
			+ extraHeaders;
		String msg = SignalingHandler.finish(start, contentType, body);
		if (method.equals("INVITE"))
		{
			inviteRequest = msg;
			inviteBranch = SignalingHandler.getParam(SignalingHandler.header(msg, "Via"), "branch");
		}
		signaling.sendRequest(destHost, destPort, msg);
	}

	void resendWithAuth(String method, String challenge)
	{
		String auth = signaling.authorizationFor(challenge, method, remoteTarget);
		if (auth.length() > 0 && method.equals("BYE")) sendInDialog("BYE", auth, "", "");
	}

	String routeHeaders()
	{
		return routeSet;
	}

	// ---------------------------------------------------------------- incoming

	void onInvite(String host, int port, String text)
	{
		incoming = true;
		inviteRequest = text;
		inviteHost = host;
		invitePort = port;
		callId = SignalingHandler.header(text, "Call-ID");
		String from = SignalingHandler.header(text, "From");
		remoteTag = SignalingHandler.tagOf(from);
		remoteUri = SignalingHandler.uriOf(from);
		peerNumber = SignalingHandler.userOf(remoteUri);
		peerDisplay = SignalingHandler.displayOf(from);
		localUri = SignalingHandler.uriOf(SignalingHandler.header(text, "To"));
		localTag = SignalingHandler.newTag();
		String contact = SignalingHandler.header(text, "Contact");
		remoteTarget = contact.length() > 0 ? SignalingHandler.uriOf(contact) : remoteUri;
		java.util.ArrayList<String> rr = SignalingHandler.headers(text, "Record-Route");
		for (String r : rr) routeSet += "Route: " + r + "\r\n";
		if (routeSet.length() > 0)
		{
			destHost = host;
			destPort = port;
		}
		else
		{
			destHost = SignalingHandler.hostOf(remoteTarget);
			destPort = SignalingHandler.portOf(remoteTarget, 5060);
		}
		context.lastRecInvite = text;
		if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
		answer(100, "Trying", "", "");
		answer(180, "Ringing", "Contact: <" + signaling.contactUri() + ">\r\n", "");
		setState(STATE_INCOMING, "");
		context.onIncomingCall(this);
	}

	/** an answer to the INVITE that opened the call (with the local tag) */
	void answer(int code, String reason, String extraHeaders, String sdp)
	{
		String to = SignalingHandler.header(inviteRequest, "To");
		if (code > 100 && to.indexOf(";tag=") < 0) to += ";tag=" + localTag;
		String text = signaling.buildResponse(inviteRequest, code, reason, to, extraHeaders, "application/sdp", sdp);
		if ((code >= 200) && (code < 300))
		{
			// the 200 is sent again until the ACK comes
			String key = callId + " ACK200";
			synchronized (signaling.pending)
			{
				signaling.removePending(key);
				long now = ClientContext.now();
				signaling.pending.add(new Object[] { key, inviteHost, Integer.valueOf(invitePort), text, Long.valueOf(now + 500), Integer.valueOf(500), Long.valueOf(now) });
			}
		}
		else if (code >= 300)
		{
			synchronized (signaling.answered)
			{
				signaling.answered.add(new String[] { callId + " " + SignalingHandler.header(inviteRequest, "CSeq"), text, inviteHost, "" });
			}
		}
		signaling.send(inviteHost, invitePort, text);
	}

	public void accept()
	{
		if (state != STATE_INCOMING) return;
		context.stopRing(line);
		startMedia();
		setState(STATE_ACCEPTING, "");
		answer(200, "OK", "Contact: <" + signaling.contactUri() + ">\r\nAllow: " + SignalingHandler.allowed() + "\r\n", localSdp(true));
		setState(STATE_SPEAKING, "");
		onConnected();
	}

	public void reject(int code, String reason)
	{
		if (state != STATE_INCOMING) return;
		context.stopRing(line);
		answer(code, reason, "", "");
		finish(ClientContext.intToStr(code) + " " + reason);
	}

	public void forward(String number)
	{
		if (state != STATE_INCOMING) return;
		context.stopRing(line);
		answer(302, "Moved Temporarily", "Contact: <" + signaling.targetUri(number) + ">\r\n", "");
		finish("302 forwarded to " + number);
	}

	/** stops ringing; nothing is sent, the caller keeps waiting */
	public void ignore()
	{
		context.stopRing(line);
		context.addEvent("STATUS," + ClientContext.intToStr(line) + ",Ignored," + peerNumber + "," + peerDisplay);
	}

	void onRequest(String method, String host, int port, String text)
	{
		if (method.equals("ACK"))
		{
			signaling.removePending(callId + " ACK200");
			return;
		}
		if (method.equals("CANCEL"))
		{
			signaling.respond(text, host, port, 200, "OK", "", "", "");
			if (state == STATE_INCOMING)
			{
				context.stopRing(line);
				answer(487, "Request Terminated", "", "");
				finish("cancelled");
			}
			return;
		}
		if (method.equals("BYE"))
		{
			signaling.respond(text, host, port, 200, "OK", "To: " + SignalingHandler.header(text, "To") + "\r\n", "", "");
			finish("remote hangup");
			return;
		}
		if (method.equals("INVITE"))
		{
			// a re-INVITE: the peer changes the media or holds
			inviteRequest = text;
			inviteHost = host;
			invitePort = port;
			if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
			answer(200, "OK", "Contact: <" + signaling.contactUri() + ">\r\n", localSdp(true));
			applyHoldState();
			return;
		}
		if (method.equals("INFO"))
		{
			signaling.respond(text, host, port, 200, "OK", "", "", "");
			String b = SignalingHandler.body(text);
			String key = b.indexOf("Signal=") >= 0 ? b.substring(b.indexOf("Signal=") + 7).trim() : b.trim();
			if (key.indexOf("\r") > 0) key = key.substring(0, key.indexOf("\r"));
			if (key.indexOf("\n") > 0) key = key.substring(0, key.indexOf("\n"));
			if (key.length() > 0) onDtmf(key.trim());
			return;
		}
		if (method.equals("REFER"))
		{
			onRefer(host, port, text);
			return;
		}
		if (method.equals("NOTIFY"))
		{
			signaling.respond(text, host, port, 200, "OK", "", "", "");
			String frag = SignalingHandler.body(text);
			if (frag.startsWith("SIP/2.0"))
			{
				int code = SignalingHandler.statusCode(frag);
				context.addEvent("STATUS," + ClientContext.intToStr(line) + ",Transfer," + peerNumber + "," + frag.split("\r\n")[0]);
				if (code >= 200 && code < 300 && isActive()) hangup("");
			}
			return;
		}
		if (!signaling.onOtherRequest(method, host, port, text)) signaling.respond(text, host, port, 405, "Method Not Allowed", "", "", "");
	}

	// ---------------------------------------------------------------- in call

	public void hangup(String reason)
	{
		context.stopRing(line);
		if (state == STATE_INCOMING)
		{
			reject(reason.length() > 0 ? 480 : 486, reason.length() > 0 ? reason : "Busy Here");
			return;
		}
		if ((state == STATE_CALLING) || (state == STATE_TRYING) || (state == STATE_RINGBACK))
		{
			// a CANCEL goes only after a provisional answer came
			if (state == STATE_CALLING) cancelPending = true;
			else sendCancel();
			state = STATE_DISCONNECTING;
			finishLater();
			return;
		}
		if (isSpeaking() || (state == STATE_ACCEPTING))
		{
			sendInDialog("BYE", reason.length() > 0 ? "Reason: SIP;text=\"" + reason + "\"\r\n" : "", "", "");
			finish(reason.length() > 0 ? reason : "hangup");
		}
	}

	/** a call hung up before any answer ends after a while even if the peer never answers */
	void finishLater()
	{
		endTime = ClientContext.now() + 4000;
	}

	void onTimer(long now)
	{
		if ((state == STATE_DISCONNECTING) && (endTime > 0) && (now > endTime)) finish("no answer");
		onMediaTimer(now);
	}

	void onTimeout(String key)
	{
		if (key.endsWith("INVITE") && (state < STATE_SPEAKING)) finish("408 Request Timeout");
		else if (key.endsWith("ACK200")) hangup("no ACK");
		else if (key.endsWith("BYE") || key.endsWith("CANCEL")) finish("");
	}

	/** the line ends: media stops, the last call's details are kept and an event says why */
	void finish(String reason)
	{
		if ((state == STATE_FINISHED) || (state == STATE_FREE)) return;
		discReason = reason;
		endTime = ClientContext.now();
		stopMedia();
		context.stopRing(line);
		context.lastCallDetails = callDetails();
		setState(STATE_FINISHED, reason);
		if (conferenceWith != null)
		{
			conferenceWith.conferenceWith = null;
			conferenceWith = null;
		}
	}

	public String callDetails()
	{
		long dur = (connectTime > 0) ? ((endTime > 0 ? endTime : ClientContext.now()) - connectTime) / 1000 : 0;
		return "line=" + ClientContext.intToStr(line) + ",direction=" + (incoming ? "in" : "out") + ",peer=" + peerNumber + ",name=" + peerDisplay
			+ ",state=" + stateText() + ",duration=" + ClientContext.longToStr(dur) + ",reason=" + discReason + ",callid=" + callId;
	}

	public void hold(boolean on)
	{
		if (!isSpeaking() || (localHold == on)) return;
		localHold = on;
		sdpVersion++;
		sendInDialog("INVITE", "", "application/sdp", localSdp(false));
		applyHoldState();
	}

	void applyHoldState()
	{
		if (!isSpeaking()) return;
		int s = localHold ? STATE_HOLD : (remoteHold ? STATE_REMOTE_HOLD : STATE_SPEAKING);
		setState(s, "");
	}

	public void transfer(String number)
	{
		if (!isSpeaking()) return;
		sendInDialog("REFER", "Refer-To: <" + signaling.targetUri(number) + ">\r\nReferred-By: <" + localUri + ">\r\n", "", "");
		context.addEvent("STATUS," + ClientContext.intToStr(line) + ",Transferring," + peerNumber + "," + number);
	}

	void onRefer(String host, int port, String text)
	{
		String target = SignalingHandler.uriOf(SignalingHandler.header(text, "Refer-To"));
		if (target.length() < 1)
		{
			signaling.respond(text, host, port, 400, "Bad Request", "", "", "");
			return;
		}
		signaling.respond(text, host, port, 202, "Accepted", "Contact: <" + signaling.contactUri() + ">\r\n", "", "");
		notifyRefer(100, "Trying");
		int l = signaling.freeLine();
		if (l == line || l < 1)
		{
			for (int i = 1; i <= SignalingHandler.MAX_LINES; i++)
			{
				if (i != line && (signaling.lines[i] == null || !signaling.lines[i].isActive()))
				{
					l = i;
					break;
				}
			}
		}
		if (l < 1) return;
		Endpoint ep = new Endpoint(signaling, l);
		signaling.lines[l] = ep;
		ep.referredBy = this;
		if (isSpeaking() && !localHold) hold(true);
		ep.startCall(target);
	}

	/** tells the transferor how the referred call goes (RFC 3515 NOTIFY with a sipfrag) */
	void notifyRefer(int code, String reason)
	{
		if (!isActive()) return;
		sendInDialog("NOTIFY", "Event: refer\r\nSubscription-State: " + (code >= 200 ? "terminated;reason=noresource" : "active;expires=60") + "\r\n",
			"message/sipfrag;version=2.0", "SIP/2.0 " + ClientContext.intToStr(code) + " " + reason + "\r\n");
	}

	public void sendDtmf(String digits)
	{
		for (int i = 0; i < digits.length(); i++)
		{
			String key = digits.substring(i, i + 1);
			int mode = context.dtmfmode;
			if ((mode == 0 && telephoneEventPayload >= 0) || mode == 2) sendRtpDtmf(key);
			else if (mode == 3) sendInbandDtmf(key);
			else sendInDialog("INFO", "", "application/dtmf-relay", "Signal=" + key + "\r\nDuration=160\r\n");
		}
	}

	void onDtmf(String key)
	{
		lastDtmfKey = key;
		context.addEvent("DTMF," + ClientContext.intToStr(line) + "," + key);
	}

	public void setMute(boolean on, int target)
	{
		// target 0: both directions, 1: what is sent, 2: what is received
		int bits = target == 1 ? 1 : (target == 2 ? 2 : 3);
		if (on) muteMask |= bits;
		else muteMask &= ~bits;
	}

	// ---------------------------------------------------------------- SDP

	public String localSdp(boolean answer)
	{
		String ip = signaling.localHost();
		String dir = "sendrecv";
		if (localHold) dir = (remoteHold ? "inactive" : "sendonly");
		else if (remoteHold && answer) dir = "recvonly";
		String pts;
		String maps;
		if (answer && payload >= 0)
		{
			pts = ClientContext.intToStr(payload);
			maps = rtpmap(payload);
			if (telephoneEventPayload >= 0)
			{
				pts += " " + ClientContext.intToStr(telephoneEventPayload);
				maps += "a=rtpmap:" + ClientContext.intToStr(telephoneEventPayload) + " telephone-event/8000\r\na=fmtp:" + ClientContext.intToStr(telephoneEventPayload) + " 0-15\r\n";
			}
		}
		else
		{
			pts = "";
			maps = "";
			for (int p : offeredPayloads())
			{
				pts += ClientContext.intToStr(p) + " ";
				maps += rtpmap(p);
			}
			pts += "101";
			maps += "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n";
		}
		return "v=0\r\n"
			+ "o=- " + ClientContext.longToStr(sdpSessionId) + " " + ClientContext.intToStr(sdpVersion) + " IN IP4 " + ip + "\r\n"
			+ "s=-\r\n"
			+ "c=IN IP4 " + ip + "\r\n"
			+ "t=0 0\r\n"
			+ "m=audio " + ClientContext.intToStr(localRtpPort) + " RTP/AVP " + pts + "\r\n"
			+ maps
			+ "a=ptime:20\r\n"
			+ "a=" + dir + "\r\n";
	}

	/** the audio payload types offered, best first */
	int[] offeredPayloads()
	{
		return new int[] { 0, 8 };
	}

	String rtpmap(int pt)
	{
		if (pt == 0) return "a=rtpmap:0 PCMU/8000\r\n";
		if (pt == 8) return "a=rtpmap:8 PCMA/8000\r\n";
		return "";
	}

	/** reads the peer's SDP: address, port, the codec chosen, telephone-event and the direction */
	void applyRemoteSdp(String sdp)
	{
		remoteMedia.sdp = sdp;
		String c = "";
		String m = "";
		String dir = "sendrecv";
		boolean inAudio = false;
		int te = -1;
		for (String row : sdp.split("\r?\n"))
		{
			row = row.trim();
			if (row.startsWith("c=") && (c.length() < 1 || inAudio)) c = row.substring(row.lastIndexOf(' ') + 1);
			else if (row.startsWith("m=")) inAudio = row.startsWith("m=audio");
			if (row.startsWith("m=audio")) m = row;
			if (inAudio && row.startsWith("a=rtpmap:") && row.toLowerCase().indexOf("telephone-event") > 0)
				te = ClientContext.parseInt(row.substring(9, row.indexOf(' ')), -1);
			if (inAudio && (row.equals("a=sendonly") || row.equals("a=inactive") || row.equals("a=recvonly") || row.equals("a=sendrecv")))
				dir = row.substring(2);
		}
		if (m.length() < 1) return;
		String[] parts = m.split(" ");
		remoteRtpHost = c.equals("0.0.0.0") ? remoteRtpHost : c;
		remoteRtpPort = ClientContext.parseInt(parts[1], 0);
		telephoneEventPayload = te;
		if (payload < 0 || !incoming || state < STATE_SPEAKING)
		{
			int chosen = -1;
			for (int i = 3; i < parts.length && chosen < 0; i++)
			{
				int p = ClientContext.parseInt(parts[i], -1);
				for (int o : offeredPayloads())
				{
					if (o == p) chosen = p;
				}
			}
			if (chosen >= 0) payload = chosen;
		}
		remoteHold = dir.equals("sendonly") || dir.equals("inactive") || c.equals("0.0.0.0");
		remoteMedia.summary = remoteRtpHost + ":" + ClientContext.intToStr(remoteRtpPort) + " pt " + ClientContext.intToStr(payload) + " " + dir;
	}

	// ---------------------------------------------------------------- media

	/** binds the line's RTP socket (its thread hands packets to onRtp) */
	void startMedia()
	{
		if (rtp != null) return;
		rtp = new UdpEndpoint(this);
		localRtpPort = rtp.bindPort(context.rtpport);
	}

	void onConnected()
	{
	}

	void stopMedia()
	{
		if (rtp != null)
		{
			try
			{
				rtp.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	void onMediaTimer(long now)
	{
	}

	/** an RTP packet from the line's audio socket */
	public boolean onRtp(String host, int port, byte[] data, int length)
	{
		if (length < 12) return false;
		rtpReceivedAt = ClientContext.now();
		int pt = data[1] & 0x7f;
		if ((pt == telephoneEventPayload) && (length >= 16))
		{
			int event = data[12] & 0xff;
			boolean end = (data[13] & 0x80) != 0;
			long ts = ((data[4] & 0xffL) << 24) | ((data[5] & 0xffL) << 16) | ((data[6] & 0xffL) << 8) | (data[7] & 0xffL);
			if (end && ts != lastDtmfTimestamp)
			{
				lastDtmfTimestamp = ts;
				onDtmf(event < 10 ? Integer.toString(event) : (event == 10 ? "*" : (event == 11 ? "#" : Character.toString((char) ('A' + event - 12)))));
			}
			return true;
		}
		return true;
	}

	long lastDtmfTimestamp = -1;

	public boolean onVideoRtp(String host, int port, byte[] data, int length)
	{
		return false;
	}

	/** RFC 2833 event packets for one key: three while pressed, three with the end bit */
	void sendRtpDtmf(String key)
	{
		if (rtp == null || remoteRtpPort < 1) return;
		int event = "0123456789*#ABCD".indexOf(key.toUpperCase());
		if (event < 0) return;
		int pt = telephoneEventPayload >= 0 ? telephoneEventPayload : 101;
		long ts = rtpTimestamp;
		for (int i = 0; i < 6; i++)
		{
			byte[] p = new byte[16];
			p[0] = (byte) 0x80;
			p[1] = (byte) (pt | (i == 0 ? 0x80 : 0));
			writeRtpHeader(p, ts);
			p[12] = (byte) event;
			p[13] = (byte) ((i >= 3 ? 0x80 : 0) | 10);
			int duration = 160 * (i < 3 ? i + 1 : 4);
			p[14] = (byte) (duration >> 8);
			p[15] = (byte) duration;
			rtp.sendPacket(remoteRtpHost, remoteRtpPort, p, 16, this);
			ClientContext.sleepMs(20);
		}
		rtpTimestamp += 640;
	}

	/** sequence number, timestamp and SSRC into bytes 2 to 11 */
	void writeRtpHeader(byte[] p, long ts)
	{
		rtpSeq = (rtpSeq + 1) & 0xffff;
		p[2] = (byte) (rtpSeq >> 8);
		p[3] = (byte) rtpSeq;
		p[4] = (byte) (ts >> 24);
		p[5] = (byte) (ts >> 16);
		p[6] = (byte) (ts >> 8);
		p[7] = (byte) ts;
		p[8] = (byte) (ssrc >> 24);
		p[9] = (byte) (ssrc >> 16);
		p[10] = (byte) (ssrc >> 8);
		p[11] = (byte) ssrc;
	}

	void sendInbandDtmf(String key)
	{
	}

	public int encryptP2p(byte[] data, int length)
	{
		System.arraycopy(data, 0, p2pBuffer, 0, length);
		return length;
	}

	public int decryptP2p(byte[] data, int length, byte[] out)
	{
		System.arraycopy(data, 0, out, 0, length);
		return length;
	}
}
