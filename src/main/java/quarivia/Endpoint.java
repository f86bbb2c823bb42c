package quarivia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.taldazo.DecoderState;
import org.taldazo.PacketLossConcealer;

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
	/** how the call is placed: 0 through the server when one is set, CALL_DIRECT straight to the URI's host */
	public int callMethod = 0;
	public static final int CALL_DIRECT = 1;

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
	/** the peer's Allow header (its methods), "" when it sent none */
	public String peerAllow = "";
	public String discReason = "";
	public int authTries = 0;
	public long startTime = 0;
	public long connectTime = 0;
	public long endTime = 0;
	public boolean cancelPending = false;
	public Endpoint conferenceWith = null;
	/** the REFER sent asks the server to join a number to this call (conference via the PBX) */
	public boolean pbxConference = false;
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
		// The SSRC and the first sequence number start at random values; rtpSeq starts below 30000
		// and wraps at 16 bits in writeRtpHeader.
		this.ssrc = context.random(1, 0x7ffffff0);
		this.rtpSeq = context.random(1, 30000);
		this.sdpSessionId = ClientContext.now() / 1000;
	}

	public boolean isActive()
	{
		// Everything from CALLING to REMOTE_HOLD counts as active; DISCONNECTING and FINISHED do
		// not.
		return (state != STATE_FREE) && (state < STATE_DISCONNECTING);
	}

	public boolean isSpeaking()
	{
		// This relies on the media states being numbered 12 to 14 with nothing between them.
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
		// Setting the same state again logs nothing and sends no event.
		if (state == newState) return;
		state = newState;
		// connectTime is set only the first time SPEAKING is reached, so coming back from hold
		// does not restart the duration.
		if (newState == STATE_SPEAKING && connectTime == 0) connectTime = ClientContext.now();
		if (newState == STATE_FINISHED) context.lastCallDetails = callDetails(); // before the event tells of the end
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
		// A direct call ignores destinationFor and uses the URI's own host and port, 5060 when it
		// has none.
		if (callMethod == CALL_DIRECT) dest = new String[] { SignalingHandler.hostOf(remoteUri), ClientContext.intToStr(SignalingHandler.portOf(remoteUri, 5060)) };
		destHost = dest[0];
		destPort = ClientContext.parseInt(dest[1], 5060);
		// The RTP socket (and the STUN port) must exist before the INVITE, because localSdp puts
		// its port in the offer.
		startMedia();
		setState(STATE_CALLING, "");
		sendInvite("");
	}

	void sendInvite(String authorization)
	{
		// Each INVITE, a resend with credentials included, takes a new CSeq and a new branch.
		// inviteBranch is kept for the ACK of a failure answer.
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
		// Any final answer to a BYE, success or failure, ends the line.
		if (method.equals("BYE") && (code >= 200)) finish("");
		if (method.equals("REFER") && (code >= 300)) context.addEvent("STATUS," + ClientContext.intToStr(line) + ",Transfer failed," + peerNumber + "," + ClientContext.intToStr(code));
		// Challenges to INVITE and to other methods share authTries, at most two per line.
		// resendWithAuth resends only a BYE.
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
				// An early tag is taken only while none is known, so a later early answer does not
				// replace it.
				if (remoteTag.length() < 1) remoteTag = SignalingHandler.tagOf(SignalingHandler.header(text, "To"));
				if (state < STATE_RINGBACK) setState(STATE_RINGBACK, "");
				if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
			}
			else if (state == STATE_CALLING) state = STATE_TRYING;
			// A hangup during CALLING left cancelPending set; the first provisional answer lets
			// the CANCEL go out.
			if (cancelPending) sendCancel();
			return;
		}
		if (code < 300)
		{
			remoteTag = SignalingHandler.tagOf(SignalingHandler.header(text, "To"));
			String contact = SignalingHandler.header(text, "Contact");
			if (contact.length() > 0) remoteTarget = SignalingHandler.uriOf(contact);
			peerAllow = SignalingHandler.header(text, "Allow");
			// The route set comes only from the first 2xx, in reverse Record-Route order, as the
			// caller's side of a dialog takes it.
			if (routeSet.length() < 1)
			{
				java.util.ArrayList<String> rr = SignalingHandler.headers(text, "Record-Route");
				for (int i = rr.size() - 1; i >= 0; i--) routeSet += "Route: " + rr.get(i) + "\r\n";
			}
			// With no route set and no server, or with a direct call, later requests go straight
			// to the peer's Contact.
			if (routeSet.length() < 1 && (signaling.serverHost().length() < 1 || callMethod == CALL_DIRECT))
			{
				destHost = SignalingHandler.hostOf(remoteTarget);
				destPort = SignalingHandler.portOf(remoteTarget, 5060);
			}
			// The ACK of a 2xx is a transaction of its own and gets a new branch.
			sendAck(SignalingHandler.header(text, "CSeq"), SignalingHandler.newBranch());
			if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
			// The call was answered after a local hangup: it is ACKed, and state is forced to
			// SPEAKING so hangup takes the BYE path.
			if (cancelPending || (state >= STATE_DISCONNECTING))
			{
				cancelPending = false;
				state = STATE_SPEAKING;
				hangup("");
				return;
			}
			// A 2xx to a re-INVITE only updates the hold state; onConnected runs once per call.
			if (state < STATE_SPEAKING)
			{
				setState(STATE_SPEAKING, "");
				if (referredBy != null) referredBy.notifyRefer(200, "OK");
				onConnected();
			}
			else applyHoldState();
			return;
		}
		// a final failure: the ACK of a non-2xx answer reuses the INVITE's branch and carries the answer's To tag
		remoteTag = SignalingHandler.tagOf(SignalingHandler.header(text, "To"));
		sendAck(SignalingHandler.header(text, "CSeq"), inviteBranch);
		// A challenge resends the INVITE with credentials. The To tag is cleared because it came
		// from an answer that made no dialog.
		if (((code == 401) || (code == 407)) && (authTries < 2) && (state < STATE_SPEAKING) && !cancelPending)
		{
			authTries++;
			String auth = signaling.authorizationFor(text, "INVITE", remoteTarget);
			if (auth.length() > 0)
			{
				remoteTag = "";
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
		// On an incoming call the From of in-dialog requests carries no display part.
		String from = incoming ? "<" + localUri + ">;tag=" + localTag : signaling.displayPart() + "<" + localUri + ">;tag=" + localTag;
		String to = "<" + remoteUri + ">" + (remoteTag.length() > 0 ? ";tag=" + remoteTag : "");
		String start = signaling.requestStart(method, remoteTarget, from, to, callId, localCseq, SignalingHandler.newBranch())
			+ routeHeaders()
			+ (method.equals("INVITE") || method.equals("REFER") || method.equals("NOTIFY") ? "Contact: <" + signaling.contactUri() + ">\r\n" : "")
			+ context.extraHeaders(method)
			+ extraHeaders;
		String msg = SignalingHandler.finish(start, contentType, body);
		// A re-INVITE replaces inviteRequest and inviteBranch, so the ACK of its failure answer
		// uses its branch.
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
		// Challenges to methods other than BYE are not answered.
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
		// On the called side the route set keeps the Record-Route order, unlike the reversed order
		// the caller uses.
		for (String r : rr) routeSet += "Route: " + r + "\r\n";
		// With a route set, requests go back to where the INVITE came from, else straight to the
		// peer's Contact.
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
		peerAllow = SignalingHandler.header(text, "Allow");
		if (SignalingHandler.body(text).length() > 0) applyRemoteSdp(SignalingHandler.body(text));
		// 100 and 180 go out before the application hears of the call.
		answer(100, "Trying", "", "");
		answer(180, "Ringing", "Contact: <" + signaling.contactUri() + ">\r\n", "");
		context.onIncomingCall(this);
		setState(STATE_INCOMING, "");
	}

	/** an answer to the INVITE that opened the call (with the local tag) */
	void answer(int code, String reason, String extraHeaders, String sdp)
	{
		String to = SignalingHandler.header(inviteRequest, "To");
		// A 100 carries no To tag; every other answer gets localTag unless the To already has one.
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
				// Failure answers are kept in answered under "Call-ID CSeq".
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
		// ACCEPTING and SPEAKING follow each other at once, and both send an event.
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
			// The 200 to a CANCEL carries localTag. A CANCEL after the call was answered gets only
			// the 200; the call stays.
			signaling.respond(SignalingHandler.withToTag(text, localTag), host, port, 200, "OK", "", "", "");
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
			// The key is what follows "Signal=" up to the end of its line, or else the first line
			// of the whole body.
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
				context.addEvent("STATUS," + ClientContext.intToStr(line) + (pbxConference ? ",Conference," : ",Transfer,") + peerNumber + "," + frag.split("\r?\n")[0]);
				// A 2xx sipfrag ends the call after a transfer; a server conference keeps it.
				if (code >= 200 && code < 300 && isActive() && !pbxConference) hangup("");
			}
			return;
		}
		// Methods not handled here go to signaling, and a 405 is sent when it does not take them.
		if (!signaling.onOtherRequest(method, host, port, text)) signaling.respond(text, host, port, 405, "Method Not Allowed", "", "", "");
	}

	// ---------------------------------------------------------------- in call

	public void hangup(String reason)
	{
		context.stopRing(line);
		if (state == STATE_INCOMING)
		{
			// With a reason the call is rejected as 480 with that reason, else as 486 Busy Here.
			reject(reason.length() > 0 ? 480 : 486, reason.length() > 0 ? reason : "Busy Here");
			return;
		}
		if ((state == STATE_CALLING) || (state == STATE_TRYING) || (state == STATE_RINGBACK))
		{
			// a CANCEL goes only after a provisional answer came
			if (state == STATE_CALLING) cancelPending = true;
			else sendCancel();
			// The state is set without an event; finishLater gives the peer 4 s before the line
			// ends.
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
		// endTime is a deadline while DISCONNECTING; finish overwrites it with the real end time.
		endTime = ClientContext.now() + 4000;
	}

	void onTimer(long now)
	{
		if ((state == STATE_DISCONNECTING) && (endTime > 0) && (now > endTime)) finish("no answer");
		onMediaTimer(now);
	}

	void onTimeout(String key)
	{
		// Timeout keys end with the method name. A lost INVITE ends the line only before the call
		// was answered.
		if (key.endsWith("INVITE") && (state < STATE_SPEAKING)) finish("408 Request Timeout");
		else if (key.endsWith("ACK200")) hangup("no ACK");
		else if (key.endsWith("BYE") || key.endsWith("CANCEL")) finish("");
	}

	/** the line ends: media stops, the last call's details are kept and an event says why */
	void finish(String reason)
	{
		// finish runs once per call; a second call to it, or a call on a free line, does nothing.
		if ((state == STATE_FINISHED) || (state == STATE_FREE)) return;
		discReason = reason;
		endTime = ClientContext.now();
		stopMedia();
		context.stopRing(line);
		setState(STATE_FINISHED, reason);
		if (conferenceWith != null)
		{
			conferenceWith.conferenceWith = null;
			conferenceWith = null;
		}
	}

	public String callDetails()
	{
		// Whole seconds from the answer; 0 when the call never connected. For example connect
		// 10000 and end 75500 give 65.
		long dur = (connectTime > 0) ? ((endTime > 0 ? endTime : ClientContext.now()) - connectTime) / 1000 : 0;
		return "line=" + ClientContext.intToStr(line) + ",direction=" + (incoming ? "in" : "out") + ",peer=" + peerNumber + ",name=" + peerDisplay
			+ ",state=" + stateText() + ",duration=" + ClientContext.longToStr(dur) + ",reason=" + discReason + ",callid=" + callId;
	}

	public void hold(boolean on)
	{
		if (!isSpeaking() || (localHold == on)) return;
		localHold = on;
		// Each new offer raises the o= version, as a changed SDP needs.
		sdpVersion++;
		sendInDialog("INVITE", "", "application/sdp", localSdp(false));
		applyHoldState();
	}

	void applyHoldState()
	{
		if (!isSpeaking()) return;
		// Local hold wins over remote hold.
		int s = localHold ? STATE_HOLD : (remoteHold ? STATE_REMOTE_HOLD : STATE_SPEAKING);
		setState(s, "");
	}

	/**
	 * a conference on the server (RFC 4579 5.5): the server, as the focus of this call, is asked by a REFER
	 * to bring the number in; unlike a transfer the call stays up when the server says it joined
	 */
	public void conferenceViaServer(String number)
	{
		if (!isSpeaking()) return;
		pbxConference = true;
		sendInDialog("REFER", "Refer-To: <" + signaling.targetUri(number) + ">\r\nReferred-By: <" + localUri + ">\r\n", "", "");
		context.addEvent("STATUS," + ClientContext.intToStr(line) + ",Conference," + peerNumber + "," + number);
	}

	public void transfer(String number)
	{
		// The flag is cleared before the speaking check, so a refused transfer also clears it.
		pbxConference = false;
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
		// freeLine is used unless it gives this line or nothing. Then the first other line that is
		// empty or inactive is taken.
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
		// With no line the REFER stays accepted and only the 100 NOTIFY has gone.
		if (l < 1) return;
		Endpoint ep = new Endpoint(signaling, l);
		signaling.lines[l] = ep;
		ep.referredBy = this;
		// The transferor's call is held before the new call starts.
		if (isSpeaking() && !localHold) hold(true);
		ep.startCall(target);
	}

	/** tells the transferor how the referred call goes (RFC 3515 NOTIFY with a sipfrag) */
	void notifyRefer(int code, String reason)
	{
		if (!isActive()) return;
		// A final code ends the refer subscription; a provisional one keeps it for 60 s.
		sendInDialog("NOTIFY", "Event: refer\r\nSubscription-State: " + (code >= 200 ? "terminated;reason=noresource" : "active;expires=60") + "\r\n",
			"message/sipfrag;version=2.0", "SIP/2.0 " + ClientContext.intToStr(code) + " " + reason + "\r\n");
	}

	/** dtmfmode 0: RFC 2833 when telephone-event was agreed, else INFO when the peer allows it, else in-band tones */
	public void sendDtmf(String digits)
	{
		int mode = context.dtmfmode;
		// Mode 0 falls back to in-band tones only when no telephone-event was agreed and the peer
		// listed its methods without INFO. An empty Allow counts as allowing INFO.
		if ((mode == 0) && (telephoneEventPayload < 0) && (peerAllow.length() > 0) && (peerAllow.toUpperCase().indexOf("INFO") < 0)) mode = 3;
		if (mode == 3)
		{
			sendInbandDtmf(digits);
			return;
		}
		for (int i = 0; i < digits.length(); i++)
		{
			String key = digits.substring(i, i + 1);
			// Mode 2 forces RTP events (payload 101 when none was agreed); any other mode but 3
			// sends INFO.
			if ((mode == 0 && telephoneEventPayload >= 0) || mode == 2) sendRtpDtmf(key);
			else sendInDialog("INFO", "", "application/dtmf-relay", "Signal=" + key + "\r\nDuration=160\r\n");
		}
	}

	void onDtmf(String key)
	{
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
		// Local and remote hold give inactive, local only gives sendonly, and remote only gives
		// recvonly, but only in an answer.
		if (localHold) dir = (remoteHold ? "inactive" : "sendonly");
		else if (remoteHold && answer) dir = "recvonly";
		String pts;
		String maps;
		// An answer lists only the chosen payload and telephone-event; an offer lists all offered
		// payloads plus 101.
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
			+ "m=audio " + ClientContext.intToStr(((rtp != null) && (rtp.publicPort > 0)) ? rtp.publicPort : localRtpPort) + " RTP/AVP " + pts + "\r\n"
			+ maps
			+ "a=ptime:20\r\n"
			+ "a=" + dir + "\r\n"
			+ videoSdp(answer);
	}

	/** the audio payload types offered, best first: Opus while its natives load */
	int[] offeredPayloads()
	{
		// With the default opusPayload this gives {111, 0, 8}.
		if (opusAvailable()) return new int[] { opusPayload, 0, 8 };
		return new int[] { 0, 8 };
	}

	String rtpmap(int pt)
	{
		if (pt == 0) return "a=rtpmap:0 PCMU/8000\r\n";
		if (pt == 8) return "a=rtpmap:8 PCMA/8000\r\n";
		if (pt == opusPayload) return "a=rtpmap:" + ClientContext.intToStr(pt) + " opus/48000/2\r\n";
		return "";
	}

	/** reads the peer's SDP: address, port, the codec chosen, telephone-event and the direction */
	void applyRemoteSdp(String sdp)
	{
		remoteMedia.sdp = sdp;
		applyRemoteVideo(sdp);
		String c = "";
		String m = "";
		String dir = "sendrecv";
		boolean inAudio = false;
		int te = -1;
		for (String row : sdp.split("\r?\n"))
		{
			row = row.trim();
			// The first c= seen is taken; a c= inside the audio section then replaces it.
			if (row.startsWith("c=") && (c.length() < 1 || inAudio)) c = row.substring(row.lastIndexOf(' ') + 1);
			else if (row.startsWith("m=")) inAudio = row.startsWith("m=audio");
			if (row.startsWith("m=audio")) m = row;
			if (inAudio && row.startsWith("a=rtpmap:") && row.toLowerCase().indexOf("telephone-event") > 0)
				te = ClientContext.parseInt(row.substring(9, row.indexOf(' ')), -1);
			// The Opus payload number follows the peer's rtpmap unless Opus is already the chosen
			// payload.
			if (inAudio && row.startsWith("a=rtpmap:") && row.toLowerCase().indexOf(" opus/48000") > 0 && (payload < 0 || payload != opusPayload))
				opusPayload = ClientContext.parseInt(row.substring(9, row.indexOf(' ')), opusPayload);
			if (inAudio && (row.equals("a=sendonly") || row.equals("a=inactive") || row.equals("a=recvonly") || row.equals("a=sendrecv")))
				dir = row.substring(2);
		}
		if (m.length() < 1) return;
		String[] parts = m.split(" ");
		remoteRtpHost = c.equals("0.0.0.0") ? remoteRtpHost : c;
		remoteRtpPort = ClientContext.parseInt(parts[1], 0);
		telephoneEventPayload = te;
		// The first payload in the peer's m= list that is also offered wins. Once an incoming call
		// is up, the choice is kept.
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
		if ((context.mediaench == null) && Mediaench.needsLoad(context)) context.mediaench = new Mediaench(context, 0, true);
		// with a STUN server set, the public address and port it tells go into the SDP and Contact
		if (ClientContext.stunEnabled > 0)
		{
			rtp.sendStunRequest();
			// Waits at most 50 × 10 ms = 0.5 s for the STUN answer; without one the SDP carries
			// the local port.
			for (int i = 0; (i < 50) && (rtp.publicPort < 1); i++) ClientContext.sleepMs(10);
		}
	}

	/** the call is up: VAD both ways, the codec, the devices and, when the setting asks, the recording */
	void onConnected()
	{
		try
		{
			// closeAudio lowers activeCount only when vadUp was set here, so the count stays
			// paired.
			context.activeCount++;
			vadUp = new VoiceActivityDetector(true, context, context.vadMode, "up" + ClientContext.intToStr(line), "vad");
			vadDown = new VoiceActivityDetector(false, context, context.vadMode, "down" + ClientContext.intToStr(line), "vad");
			if ((payload == opusPayload) && opusAvailable())
			{
				opusEnc = new Opus();
				opusEnc.configure(context, true, -109);
				opusDec = new Opus();
				opusDec.configure(context, false, -109);
			}
			openDevices();
			if ((context.voicerecording > 0) && (recFile == null)) startRecording(1, "");
			context.log(4, "EVENT,media started on line " + ClientContext.intToStr(line) + " " + remoteMedia.summary);
		}
		catch (Throwable t)
		{
			context.logException(3, "media start", t);
		}
	}

	void stopMedia()
	{
		closeVideo();
		closeAudio();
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

	/** called by the engine about every 50 ms: sends and plays the 20 ms frames due since the last call */
	void onMediaTimer(long now)
	{
		if (!isSpeaking() || (rtp == null) || (vadUp == null)) return;
		// The first tick, or a gap over 200 ms, sends one frame instead of a burst. With ticks at
		// 1000 and 1050 ms, frames go at 1020 and 1040 and the clock rests at 1040.
		if ((mediaClock == 0) || (now - mediaClock > 200)) mediaClock = now - 20;
		while (now - mediaClock >= 20)
		{
			mediaClock += 20;
			mediaFrame();
		}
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
			// The end packet is repeated, so a key is reported once: on the end bit, for a
			// timestamp not seen before.
			if (end && ts != lastDtmfTimestamp)
			{
				lastDtmfTimestamp = ts;
				// Events 0 to 9 are digits, 10 is *, 11 is #, and 12 to 15 are A to D.
				onDtmf(event < 10 ? Integer.toString(event) : (event == 10 ? "*" : (event == 11 ? "#" : Character.toString((char) ('A' + event - 12)))));
			}
			return true;
		}
		// Packets of other payload types are dropped, yet still count as handled.
		if ((pt == 0) || (pt == 8) || (pt == opusPayload)) onAudio(data, length, pt);
		return true;
	}

	long lastDtmfTimestamp = -1;

	// ---------------------------------------------------------------- audio path

	/** 20 ms at 8000 Hz: the frame of the audio path, 16-bit little-endian PCM, mono */
	static final int FRAME_SAMPLES = 160;
	static final int FRAME_BYTES = 320;
	static final AudioFormat PCM_FORMAT = new AudioFormat(8000f, 16, 1, true, false);

	public int opusPayload = 111;
	Opus opusEnc = null;
	Opus opusDec = null;
	public VoiceActivityDetector vadUp = null;
	public VoiceActivityDetector vadDown = null;
	final Object mediaLock = new Object();
	long mediaClock = 0;
	boolean markerSent = false;

	// loss: the last good frame and the frame repeated into a gap
	PacketLossConcealer concealer = new PacketLossConcealer();
	DecoderState decoderState = new DecoderState();
	float[] plcBuffer = new float[FRAME_SAMPLES * 2];
	float[] lostInfo = new float[3];
	int lastRxSeq = -1;
	public int concealedFrames = 0;

	// what was received, waiting to be played and recorded at the frame clock
	byte[] playBuffer = new byte[FRAME_BYTES * 12];
	int playLength = 0;
	boolean playing = false;

	// a conference: the linked line's received frames, waiting to go out with this line's audio (engine thread only)
	byte[] confBuffer = new byte[FRAME_BYTES * 12];
	int confLength = 0;

	// RFC 2833 event packets waiting for the frame clock, sent one a frame in place of the audio (engine thread only)
	java.util.ArrayDeque<byte[]> rtpDtmfPackets = new java.util.ArrayDeque<byte[]>();

	// a sound sent into the call instead of the microphone
	byte[] sound = null;
	int soundPos = 0;
	boolean soundLoop = false;

	TargetDataLine microphone = null;
	SourceDataLine speaker = null;
	boolean nativeAudio = false;

	// the recording: 8 kHz stereo WAV, left what is sent, right what is received
	RandomAccessFile recFile = null;
	public String recPath = "";
	int recMode = 0;

	static final byte[] ULAW_ENCODE = new byte[16384];
	static final byte[] ALAW_ENCODE = new byte[8192];
	static
	{
		// indexed by the sample's top 14 (mu-law) or 13 (A-law) bits
		for (int i = 0; i < 16384; i++) ULAW_ENCODE[i] = (byte) linearToUlaw((i - 8192) << 2);
		for (int i = 0; i < 8192; i++) ALAW_ENCODE[i] = (byte) linearToAlaw((i - 4096) << 3);
	}

	static int linearToUlaw(int pcm)
	{
		int mask = 0xff;
		// The 16-bit sample drops to 14 bits, its magnitude is clipped at 8159, and the mu-law
		// bias of 33 (0x21) is added.
		pcm >>= 2;
		if (pcm < 0)
		{
			pcm = -pcm;
			mask = 0x7f;
		}
		if (pcm > 8159) pcm = 8159;
		pcm += 0x21;
		int seg = 0;
		while ((seg < 8) && (pcm > (0x40 << seg) - 1)) seg++;
		if (seg >= 8) return 0x7f ^ mask;
		return ((seg << 4) | ((pcm >> (seg + 1)) & 0xf)) ^ mask;
	}

	static int linearToAlaw(int pcm)
	{
		int mask = 0xd5;
		pcm >>= 3;
		if (pcm < 0)
		{
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while ((seg < 8) && (pcm > (0x20 << seg) - 1)) seg++;
		if (seg >= 8) return 0x7f ^ mask;
		return ((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0xf)) ^ mask;
	}

	/** 16-bit little-endian PCM to G.711 (PCMU with mulaw, else PCMA) */
	static void encodeG711(byte[] pcm, int offset, int samples, byte[] out, int outOffset, boolean mulaw)
	{
		for (int i = 0; i < samples; i++)
		{
			int s = PcmSampleUtil.readSample(pcm, offset + 2 * i, false);
			out[outOffset + i] = mulaw ? ULAW_ENCODE[(s >> 2) + 8192] : ALAW_ENCODE[(s >> 3) + 4096];
		}
	}

	/** G.711 to 16-bit little-endian PCM through G711DecodingInputStream */
	static byte[] decodeG711(byte[] data, int offset, int length, boolean mulaw)
	{
		// Two PCM bytes per G.711 byte; null on a decoder failure, and onAudio then drops the
		// packet.
		byte[] out = new byte[length * 2];
		try
		{
			new G711DecodingInputStream(new ByteArrayInputStream(data, offset, length), mulaw).read(out, 0, out.length);
		}
		catch (Throwable t)
		{
			return null;
		}
		return out;
	}

	/** whether Opus's natives load; the first call tries them once (opusInitFailed keeps the answer) */
	boolean opusAvailable()
	{
		synchronized (Opus.class)
		{
			// Natives are probed once per context, waiting up to 10 s for the probe to end.
			if (!context.opusInitFailed && !context.opusProbed)
			{
				Opus probe = new Opus();
				probe.autoTerminate = true;
				probe.configure(context, false, -109);
				try
				{
					probe.join(10000);
				}
				catch (Throwable t)
				{
				}
				context.opusProbed = true;
			}
		}
		return !context.opusInitFailed;
	}

	/** linear resampling of 16-bit little-endian PCM */
	static byte[] resample(byte[] in, int inSamples, int outSamples)
	{
		byte[] out = new byte[outSamples * 2];
		for (int i = 0; i < outSamples; i++)
		{
			// x is the input position. For 160 to 960 samples each input sample spans 6 outputs (x
			// = i / 6).
			double x = (double) i * inSamples / outSamples;
			// Past the last input sample the output repeats it.
			int a = Math.min((int) x, inSamples - 1);
			int b = Math.min(a + 1, inSamples - 1);
			double f = x - a;
			int s = (int) Math.round(PcmSampleUtil.readSample(in, 2 * a, false) * (1 - f) + PcmSampleUtil.readSample(in, 2 * b, false) * f);
			PcmSampleUtil.writeSample((short) s, out, 2 * i, false);
		}
		return out;
	}

	/** scales samples by a volume level (0 to 100, 50 keeps them), clipped to 16 bits */
	static void scale(byte[] pcm, int length, int level)
	{
		if (level == 50) return;
		for (int i = 0; i + 1 < length; i += 2)
		{
			// Level 100 doubles and 25 halves. For example 20000 at level 100 gives 40000, clipped
			// to 32767.
			int s = PcmSampleUtil.readSample(pcm, i, false) * level / 50;
			PcmSampleUtil.writeSample((short) Math.max(-32768, Math.min(32767, s)), pcm, i, false);
		}
	}

	static byte[] toneBytes(short[] samples)
	{
		byte[] b = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) PcmSampleUtil.writeSample(samples[i], b, 2 * i, false);
		return b;
	}

	/** a WAV (or any format Java Sound reads) as 8 kHz mono 16-bit little-endian PCM */
	static byte[] readSound(InputStream s) throws Exception
	{
		AudioInputStream in = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(s));
		if (!in.getFormat().matches(PCM_FORMAT)) in = AudioSystem.getAudioInputStream(PCM_FORMAT, in);
		return in.readAllBytes();
	}

	/** a sound sent into the call in place of the microphone; loop repeats it until another replaces it */
	public void queueSound(byte[] pcm, boolean loop)
	{
		synchronized (mediaLock)
		{
			sound = pcm;
			soundPos = 0;
			soundLoop = loop;
		}
	}

	public boolean streamSound(InputStream s, int volume)
	{
		try
		{
			byte[] pcm = readSound(s);
			scale(pcm, pcm.length, volume);
			queueSound(pcm, false);
			context.log(4, "EVENT,streaming " + ClientContext.intToStr(pcm.length / 16) + " ms of sound into line " + ClientContext.intToStr(line));
			return true;
		}
		catch (Throwable t)
		{
			context.logException(3, "stream sound", t);
			return false;
		}
	}

	/** the microphone (Mediaench where it runs, else Java Sound) and the speaker; silence without them */
	void openDevices()
	{
		if ((context.mediaench != null) && Mediaench.isReady())
		{
			nativeAudio = (context.mediaench.audioRecInit(0, context.audioDevices[0], 8000, 1) > 0) && (context.mediaench.audioRecOpen(0) > 0)
				&& (context.mediaench.audioPlayInit(0, context.audioDevices[1], 8000, 1) > 0) && (context.mediaench.audioPlayOpen(0) > 0);
			if (nativeAudio) return;
		}
		microphone = (TargetDataLine) openLine(context, context.audioDevices[0], TargetDataLine.class);
		speaker = (SourceDataLine) openLine(context, context.audioDevices[1], SourceDataLine.class);
	}

	/** the Java Sound mixers that have a capture (TargetDataLine) or playback (SourceDataLine) line */
	static java.util.List<Mixer.Info> mixers(Class<?> lineClass)
	{
		java.util.List<Mixer.Info> list = new java.util.ArrayList<Mixer.Info>();
		for (Mixer.Info mi : AudioSystem.getMixerInfo())
		{
			if (AudioSystem.getMixer(mi).isLineSupported(new DataLine.Info(lineClass, PCM_FORMAT))) list.add(mi);
		}
		return list;
	}

	/** a started line on the named mixer, or the default one; null when the machine has none */
	static DataLine openLine(PhoneCore context, String mixerName, Class<?> lineClass)
	{
		try
		{
			DataLine.Info info = new DataLine.Info(lineClass, PCM_FORMAT);
			Line l = null;
			for (Mixer.Info mi : mixers(lineClass))
			{
				if (mi.getName().equals(mixerName)) l = AudioSystem.getMixer(mi).getLine(info);
			}
			if (l == null) l = AudioSystem.getLine(info);
			// The device buffer is 8 frames: 2560 bytes, 160 ms.
			if (l instanceof TargetDataLine) ((TargetDataLine) l).open(PCM_FORMAT, FRAME_BYTES * 8);
			else ((SourceDataLine) l).open(PCM_FORMAT, FRAME_BYTES * 8);
			((DataLine) l).start();
			return (DataLine) l;
		}
		catch (Throwable t)
		{
			context.log(4, "EVENT,no audio device for " + lineClass.getSimpleName() + " (" + t.getMessage() + ")");
			return null;
		}
	}

	/** the devices of a subsystem (0 microphone, 1 speaker, 2 ring) by name, comma separated */
	static String audioDeviceList(PhoneCore context, int subsystem)
	{
		if ((context.mediaench != null) && Mediaench.isReady()) return subsystem == 0 ? context.mediaench.audioRecDevList(0) : context.mediaench.audioPlayDevList(0);
		String s = "";
		for (Mixer.Info mi : mixers(subsystem == 0 ? TargetDataLine.class : SourceDataLine.class)) s += (s.length() > 0 ? "," : "") + mi.getName();
		return s;
	}

	/** chooses a listed device for the next calls; "" the default one */
	static boolean setAudioDevice(PhoneCore context, int subsystem, String name)
	{
		if ((subsystem < 0) || (subsystem > 2)) return false;
		name = name == null ? "" : name.trim();
		// The name must equal a whole entry of the comma list, not part of one.
		if ((name.length() > 0) && (("," + audioDeviceList(context, subsystem) + ",").indexOf("," + name + ",") < 0)) return false;
		context.audioDevices[subsystem] = name;
		return true;
	}

	/** tones at 8 kHz: two frequencies summed, on and off times in ms */
	static byte[] cadence(double f1, double f2, int[] onOff)
	{
		int total = 0;
		// 8 samples per ms. Ring gives 400 + 200 + 400 + 2000 = 3000 ms, 24000 samples; the odd
		// entries stay silent.
		for (int ms : onOff) total += ms * 8;
		short[] s = new short[total];
		int pos = 0;
		for (int k = 0; k < onOff.length; k++)
		{
			for (int i = 0; (k % 2 == 0) && (i < onOff[k] * 8); i++)
				s[pos + i] = (short) (8000 * (Math.sin(2 * Math.PI * f1 * i / 8000) + Math.sin(2 * Math.PI * f2 * i / 8000)));
			pos += onOff[k] * 8;
		}
		return toneBytes(s);
	}

	/** playSound's sounds: DTMF keys (dtmf), "ring", "ringback", or a WAV file */
	static byte[] soundFor(PhoneCore context, String type, boolean dtmf)
	{
		try
		{
			if (dtmf)
			{
				java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				for (int i = 0; i < type.length(); i++) b.write(toneBytes(new DtmfTone(context, type.substring(i, i + 1)).generateTone(8000, 16)));
				return b.toByteArray();
			}
			if (type.equalsIgnoreCase("ring")) return cadence(400, 450, new int[] { 400, 200, 400, 2000 });
			if (type.equalsIgnoreCase("ringback")) return cadence(440, 480, new int[] { 2000, 4000 });
			return readSound(new java.io.FileInputStream(type));
		}
		catch (Throwable t)
		{
			context.logException(3, "sound " + type, t);
			return null;
		}
	}

	/** the playback that a newer one (or a stop) ends */
	static volatile int devicePlayId = 0;

	/** plays a sound on the ring device (else the speaker); false without one */
	static boolean playOnDevice(PhoneCore context, byte[] pcm, boolean loop)
	{
		String device = context.audioDevices[2].length() > 0 ? context.audioDevices[2] : context.audioDevices[1];
		final SourceDataLine l = (SourceDataLine) openLine(context, device, SourceDataLine.class);
		if (l == null) return false;
		// A newer playback raises devicePlayId, and an older thread stops at its next frame.
		final int id = ++devicePlayId;
		new Thread(() -> {
			do
				for (int i = 0; (i < pcm.length) && (devicePlayId == id); i += FRAME_BYTES) l.write(pcm, i, Math.min(FRAME_BYTES, pcm.length - i));
			while (loop && (devicePlayId == id));
			l.drain();
			l.close();
		}, "sound").start();
		return true;
	}

	/** one 20 ms tick: a frame is sent (sound, microphone or silence) and one received frame is played and recorded */
	void mediaFrame()
	{
		byte[] up = new byte[FRAME_BYTES];
		boolean fromSound = false;
		synchronized (mediaLock)
		{
			if (sound != null)
			{
				// The last partial frame of a sound is zero-padded.
				int n = Math.min(FRAME_BYTES, sound.length - soundPos);
				System.arraycopy(sound, soundPos, up, 0, n);
				soundPos += n;
				if (soundPos >= sound.length)
				{
					if (soundLoop) soundPos = 0;
					else sound = null;
				}
				fromSound = true;
			}
		}
		if (!fromSound)
		{
			if (nativeAudio) context.mediaench.audioRecRead(0, up, 0, FRAME_BYTES);
			else if ((microphone != null) && (microphone.available() >= FRAME_BYTES)) microphone.read(up, 0, FRAME_BYTES);
			scale(up, FRAME_BYTES, context.volumes[0]);
		}
		if (confLength >= FRAME_BYTES)
		{
			// a conference: the linked line's received frame goes out mixed with the local audio
			for (int i = 0; i < FRAME_BYTES; i += 2)
				PcmSampleUtil.writeSample((short) Math.max(-32768, Math.min(32767, PcmSampleUtil.readSample(up, i, false) + PcmSampleUtil.readSample(confBuffer, i, false))), up, i, false);
			confLength -= FRAME_BYTES;
			System.arraycopy(confBuffer, FRAME_BYTES, confBuffer, 0, confLength);
		}
		boolean send = !localHold && !remoteHold && ((muteMask & 1) == 0) && (remoteRtpPort > 0);
		// On hold or send mute, silence still goes through VAD and into the recording.
		if (!send) up = new byte[FRAME_BYTES];
		vadUp.processFrames(up, FRAME_BYTES);
		// A queued DTMF packet takes this frame's place, whether or not audio would be sent,
		// keeping 20 ms between event packets.
		if (!rtpDtmfPackets.isEmpty()) rtp.sendPacket(remoteRtpHost, remoteRtpPort, rtpDtmfPackets.removeFirst(), 16, this);
		else if (send) sendAudio(up);

		byte[] down = new byte[FRAME_BYTES];
		synchronized (mediaLock)
		{
			// playing starts once two frames wait, which takes up the engine's 50 ms ticks
			if (playLength >= 2 * FRAME_BYTES) playing = true;
			if (playing && (playLength >= FRAME_BYTES))
			{
				System.arraycopy(playBuffer, 0, down, 0, FRAME_BYTES);
				playLength -= FRAME_BYTES;
				System.arraycopy(playBuffer, FRAME_BYTES, playBuffer, 0, playLength);
			}
			else playing = false;
		}
		Endpoint other = conferenceWith;
		// The conference partner gets what this line hears before receive mute and volume, and
		// only while its buffer has room.
		if ((other != null) && other.isSpeaking() && (other.confLength < other.confBuffer.length))
		{
			System.arraycopy(down, 0, other.confBuffer, other.confLength, FRAME_BYTES);
			other.confLength += FRAME_BYTES;
		}
		if ((muteMask & 2) != 0) down = new byte[FRAME_BYTES];
		scale(down, FRAME_BYTES, context.volumes[1]);
		if (nativeAudio) context.mediaench.audioPlayWrite(0, down, FRAME_BYTES);
		else if ((speaker != null) && (speaker.available() >= FRAME_BYTES)) speaker.write(down, 0, FRAME_BYTES);
		// The recording gets the frame as sent (silence when not sent) and as played, after mute
		// and volume.
		record(up, down);
	}

	/** one frame as an RTP packet in the agreed codec */
	void sendAudio(byte[] pcm)
	{
		byte[] p = new byte[12 + Opus.MAX_PACKET_SIZE];
		int n = 0;
		boolean opus = (payload == opusPayload);
		if (opus && (opusEnc != null))
		{
			int rate = opusEnc.sampleRate;
			// At 48000 Hz the 160 samples become 960, 20 ms at the encoder's rate.
			byte[] in = (rate == 8000) ? pcm : resample(pcm, FRAME_SAMPLES, rate / 50);
			byte[] out = new byte[Opus.MAX_PACKET_SIZE];
			n = opusEnc.encode2(in, in.length, out);
			System.arraycopy(out, 0, p, 12, n);
		}
		else if ((payload == 0) || (payload == 8))
		{
			encodeG711(pcm, 0, FRAME_SAMPLES, p, 12, payload == 0);
			n = FRAME_SAMPLES;
		}
		long ts = rtpTimestamp;
		// The timestamp advances even when nothing is sent, so the peer sees the time pass: 960
		// per frame for Opus (48 kHz clock), 160 for G.711.
		rtpTimestamp += opus ? 960 : FRAME_SAMPLES;
		if (n < 1) return; // the Opus encoder is still starting
		p[0] = (byte) 0x80;
		// The marker bit is set only on the first audio packet of the call.
		p[1] = (byte) (payload | (markerSent ? 0 : 0x80));
		markerSent = true;
		writeRtpHeader(p, ts);
		rtp.sendPacket(remoteRtpHost, remoteRtpPort, p, 12 + n, this);
	}

	/** a received audio packet: decoded, a gap before it concealed, VAD run, queued for playing */
	void onAudio(byte[] data, int length, int pt)
	{
		// Payload starts after 12 bytes plus 4 per CSRC, plus 4 + 4 × length words when the
		// extension bit is set. Padding is counted by the last byte.
		int off = 12 + 4 * (data[0] & 0x0f);
		if (((data[0] & 0x10) != 0) && (length >= off + 4)) off += 4 + 4 * (((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff));
		if ((data[0] & 0x20) != 0) length -= data[length - 1] & 0xff;
		if (length <= off) return;
		int seq = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		synchronized (mediaLock)
		{
			byte[] pcm = null;
			if (pt != opusPayload) pcm = decodeG711(data, off, length - off, pt == 0);
			else if (opusDec != null)
			{
				byte[] in = new byte[length - off];
				System.arraycopy(data, off, in, 0, in.length);
				byte[] out = new byte[5760 * 2];
				// decode2 gives bytes; halving gives samples. For example 960 samples at 48000 Hz
				// resample to 160.
				int n = opusDec.decode2(in, in.length, out, 0) / 2;
				if ((n > 0) && (opusDec.sampleRate != 8000)) pcm = resample(out, n, n * 8000 / opusDec.sampleRate);
				else if (n > 0) pcm = java.util.Arrays.copyOf(out, n * 2);
			}
			if (pcm == null) return;
			if (lastRxSeq >= 0)
			{
				// Distance modulo 65536: last 65535 then 2 gives a gap of 2, and a repeated seq
				// gives 0xffff and is dropped.
				int gap = (seq - lastRxSeq - 1) & 0xffff;
				if (gap >= 0x8000) return; // late or repeated
				// At most 10 frames (200 ms) are concealed, however large the gap.
				for (int i = 0; (i < gap) && (i < 10); i++) deliver(conceal(), FRAME_BYTES);
			}
			lastRxSeq = seq;
			if (pcm.length >= FRAME_BYTES)
			{
				// The last 160 samples of a good packet are the base for the next concealment.
				for (int i = 0; i < FRAME_SAMPLES; i++) plcBuffer[i] = PcmSampleUtil.readSample(pcm, pcm.length - FRAME_BYTES + 2 * i, false);
			}
			deliver(pcm, pcm.length);
		}
	}

	/** a lost frame: PacketLossConcealer repeats the last frame, weaker each time */
	byte[] conceal()
	{
		concealer.repeatPitchPeriodWithGain(plcBuffer, FRAME_SAMPLES, FRAME_SAMPLES, 0.8f, FRAME_SAMPLES, lostInfo, decoderState, lastRxSeq, 0, 1f);
		byte[] pcm = new byte[FRAME_BYTES];
		for (int i = 0; i < FRAME_SAMPLES; i++)
		{
			// The concealer's second half becomes the base for a further lost frame.
			plcBuffer[i] = plcBuffer[FRAME_SAMPLES + i];
			PcmSampleUtil.writeSample((short) plcBuffer[i], pcm, 2 * i, false);
		}
		concealedFrames++;
		return pcm;
	}

	void deliver(byte[] pcm, int length)
	{
		if (vadDown != null) vadDown.processFrames(pcm, length - (length % 160));
		// A packet larger than the whole 240 ms buffer is not played, though VAD already saw it.
		if (length > playBuffer.length) return;
		if (playLength + length > playBuffer.length)
		{
			// too far behind: the oldest audio goes
			int drop = playLength + length - playBuffer.length;
			playLength -= drop;
			System.arraycopy(playBuffer, drop, playBuffer, 0, playLength);
		}
		System.arraycopy(pcm, 0, playBuffer, playLength, length);
		playLength += length;
	}

	/** the end of the call's audio: codecs, devices and the recording */
	void closeAudio()
	{
		stopRecording();
		synchronized (mediaLock)
		{
			// Only a line that ran onConnected counted itself in activeCount.
			if (vadUp != null) context.activeCount--;
			vadUp = null;
			if (opusEnc != null) opusEnc.releaseCodec();
			if (opusDec != null) opusDec.releaseCodec();
			opusEnc = null;
			opusDec = null;
		}
		try
		{
			if (microphone != null) microphone.close();
			if (speaker != null) speaker.close();
			if (nativeAudio)
			{
				context.mediaench.audioRecClose(0);
				context.mediaench.audioPlayClose(0);
			}
		}
		catch (Throwable t)
		{
			context.logException(4, "audio close", t);
		}
		microphone = null;
		speaker = null;
		nativeAudio = false;
	}

	static byte[] wavHeader(long dataLength)
	{
		byte[] h = new byte[44];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Stereo at 8000 Hz and 16 bits: 32000 bytes per second and 4 bytes per sample frame. The
		// RIFF size is 36 + data.
		b.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
			.putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt((int) dataLength);
		return h;
	}

	/**
	 * starts recording the call; path is a file, a folder or "" (the work folder). A path ending in
	 * .ogg, or the recformat setting "ogg", gives Ogg Vorbis at the end; mode 2 also uploads it then.
	 */
	public boolean startRecording(int mode, String path)
	{
		try
		{
			String file = path == null ? "" : path.trim();
			if ((file.length() < 1) || new File(file).isDirectory())
				file = new File(file.length() < 1 ? context.getWorkDir() : file, "rec_" + ClientContext.getDateTimeString() + "_" + ClientContext.intToStr(line) + "_" + peerNumber + ".wav").getPath();
			stopRecording();
			// The samples always go to a .wav first; Ogg is made from it when recording stops.
			RandomAccessFile f = new RandomAccessFile(ClientContext.changeExtension(file, "wav"), "rw");
			f.setLength(0);
			f.write(wavHeader(0));
			synchronized (mediaLock)
			{
				recFile = f;
				recPath = file;
				recMode = mode;
			}
			context.log(4, "EVENT,recording line " + ClientContext.intToStr(line) + " to " + file);
			return true;
		}
		catch (Throwable t)
		{
			context.logException(3, "recording start", t);
			return false;
		}
	}

	void record(byte[] up, byte[] down)
	{
		synchronized (mediaLock)
		{
			if (recFile == null) return;
			// Each sample frame is 4 bytes: the sent sample on the left, the received one on the
			// right.
			byte[] b = new byte[FRAME_BYTES * 2];
			for (int i = 0; i < FRAME_SAMPLES; i++)
			{
				b[4 * i] = up[2 * i];
				b[4 * i + 1] = up[2 * i + 1];
				b[4 * i + 2] = down[2 * i];
				b[4 * i + 3] = down[2 * i + 1];
			}
			try
			{
				recFile.write(b);
			}
			catch (Throwable t)
			{
				context.logException(3, "recording", t);
				// After a failed write, no more frames are written for this call.
				recFile = null;
			}
		}
	}

	/** ends the recording; a background thread makes the Ogg file and the upload */
	public void stopRecording()
	{
		final RandomAccessFile f;
		synchronized (mediaLock)
		{
			f = recFile;
			recFile = null;
		}
		if (f == null) return;
		final String wav = ClientContext.changeExtension(recPath, "wav");
		final boolean ogg = recPath.toLowerCase().endsWith(".ogg") || context.recformat.equalsIgnoreCase("ogg");
		final int mode = recMode;
		try
		{
			// The data length is the file length less the 44-byte header.
			long length = f.length() - 44;
			f.seek(0);
			f.write(wavHeader(length));
			f.close();
		}
		catch (Throwable t)
		{
			context.logException(3, "recording end", t);
		}
		// Ogg encoding and the upload run off the engine thread.
		new Thread(() -> finishRecording(wav, ogg, mode), "recording").start();
	}

	void finishRecording(String wav, boolean ogg, int mode)
	{
		String file = wav;
		if (ogg)
		{
			String o = ClientContext.changeExtension(wav, "ogg");
			synchronized (VorbisFileEncoder.class)
			{
				// The .ogg is reported only when encoding succeeded and the .wav was deleted;
				// otherwise the .wav is.
				if (new VorbisFileEncoder().encodeToOgg(wav, o) && new File(wav).delete()) file = o;
			}
		}
		synchronized (context.recFiles)
		{
			context.recFiles.add(file);
		}
		context.lastRecordingFile = file;
		context.addEvent("VREC," + ClientContext.intToStr(line) + ",2," + file);
		if (mode == 2) new FtpUploadThread(file, "", context, 3).start();
	}

	// ---------------------------------------------------------------- video

	/** the line's video socket (TYPE_VIDEO: its thread hands packets to onVideoRtp) and the stream agreed */
	public UdpEndpoint videoRtp = null;
	public int localVideoPort = 0;
	public String remoteVideoHost = "";
	public int remoteVideoPort = 0;
	public int videoPayload = -1;
	public String videoCodec = "";
	public int videoStream = 0;
	/** the local SDP sends and takes video */
	public boolean videoOn = false;
	/** the session has an m=video line: every later SDP keeps it, with port 0 while video is off */
	public boolean videoLine = false;
	public long videoReceivedAt = 0;

	/** addVideo: opens the video socket and re-INVITEs with an m=video line */
	public void addVideo(int stream)
	{
		videoStream = stream;
		if (!isSpeaking() || videoOn) return;
		startVideo();
		sdpVersion++;
		sendInDialog("INVITE", "", "application/sdp", localSdp(false));
	}

	/** ends the video stream: its socket closes and a re-INVITE sets the m=video port to 0 */
	public void stopVideo()
	{
		if (!videoOn) return;
		closeVideo();
		if (!isSpeaking()) return;
		sdpVersion++;
		sendInDialog("INVITE", "", "application/sdp", localSdp(false));
	}

	void startVideo()
	{
		if (videoRtp == null)
		{
			videoRtp = new UdpEndpoint(this);
			videoRtp.endpointType = UdpEndpoint.TYPE_VIDEO;
			// Video binds two ports above the audio port, or any port when audio has none.
			localVideoPort = videoRtp.bindPort(localRtpPort > 0 ? localRtpPort + 2 : 0);
		}
		if (videoPayload < 0)
		{
			videoPayload = signaling.stack.API_VideoGetPayload();
			videoCodec = signaling.stack.API_VideoGetCodec();
		}
		videoOn = true;
		videoLine = true;
		// the playback player gets this stream: the server port of SETUP and a new SDP for DESCRIBE
		context.localVideoPort = localVideoPort;
		context.localSdp = "";
		context.log(3, "EVENT,line " + ClientContext.intToStr(line) + " video on port " + ClientContext.intToStr(localVideoPort));
	}

	void closeVideo()
	{
		videoOn = false;
		SimpleTcpServer player = signaling.stack.rtspServer;
		if ((player != null) && (player.endpoint == this)) player.closeClient();
		if (videoRtp != null) videoRtp.close();
		videoRtp = null;
	}

	/** the m=video part of the local SDP; an answer takes the peer's video when videoEnabled and "Accept video" allow */
	String videoSdp(boolean answer)
	{
		// Answering a peer that offers video starts local video as a side effect.
		if (answer && !videoOn && (remoteVideoPort > 0) && PhoneCore.videoEnabled && !context.incomingVideoRejected) startVideo();
		if (!videoLine) return "";
		String pt = ClientContext.intToStr(videoPayload);
		// Once the session has an m=video line it stays, with port 0 while video is off.
		if (!videoOn) return "m=video 0 RTP/AVP " + pt + "\r\n";
		return "m=video " + ClientContext.intToStr(localVideoPort) + " RTP/AVP " + pt + "\r\n"
			+ (videoCodec.length() > 0 ? "a=rtpmap:" + pt + " " + videoCodec + "/90000\r\n" : "");
	}

	/** the peer's m=video: address (its own c= line, else the session's), port (0: no video), first payload and codec */
	void applyRemoteVideo(String sdp)
	{
		int at = sdp.indexOf("m=video");
		if (at < 0) return;
		String part = sdp.substring(at);
		// The video section ends at the next m= line.
		if (part.indexOf("\nm=") > 0) part = part.substring(0, part.indexOf("\nm="));
		String[] m = part.split("\r?\n")[0].trim().split(" +");
		// A c= inside the video section wins; index 0 is the m= line itself, so > 0 means inside
		// it.
		String c = ClientContext.getBetween(part.indexOf("c=IN IP4 ") > 0 ? part : sdp, "c=IN IP4 ", "\n", true).trim();
		videoLine = true;
		// An m= line with fewer than four fields counts as port 0.
		remoteVideoPort = m.length > 3 ? ClientContext.parseInt(m[1], 0) : 0;
		if ((c.length() > 0) && !c.equals("0.0.0.0")) remoteVideoHost = c;
		if (m.length > 3)
		{
			videoPayload = ClientContext.parseInt(m[3], videoPayload);
			videoCodec = ClientContext.getBetween(part, "a=rtpmap:" + m[3] + " ", "/", true).trim();
		}
		if (videoOn && (remoteVideoPort < 1)) closeVideo();
	}

	/** video RTP from the peer; after the player's SETUP and PLAY it goes on to the player's client_port */
	public boolean onVideoRtp(String host, int port, byte[] data, int length)
	{
		if (length < 12) return false;
		videoReceivedAt = ClientContext.now();
		SimpleTcpServer server = signaling.stack.rtspServer;
		// Video goes on only to a player attached to this line after SETUP and PLAY. Otherwise the
		// packet is dropped but counts as handled.
		if ((server == null) || (server.endpoint != this) || (server.handler.rtspState < 2) || (server.handler.clientPort < 1)) return true;
		ClientSession player = server.session;
		if ((player == null) || !player.isActive()) return true;
		player.clientPort = server.handler.clientPort;
		player.lastMediaTime = PhoneCore.getTickCount();
		UdpEndpoint socket = videoRtp;
		return (socket != null) && socket.sendPacket(player.clientAddress, player.clientPort, data, length, null);
	}

	/** RFC 2833 event packets for one key: three while pressed, three with the end bit, queued for the frame clock (20 ms apart) */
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
			// The marker is set on the first packet; the last three carry the end bit, and 10
			// fills the volume field.
			p[1] = (byte) (pt | (i == 0 ? 0x80 : 0));
			writeRtpHeader(p, ts);
			p[12] = (byte) event;
			p[13] = (byte) ((i >= 3 ? 0x80 : 0) | 10);
			// Durations 160, 320 and 480, then 640 on the three end packets, all on one timestamp.
			int duration = 160 * (i < 3 ? i + 1 : 4);
			p[14] = (byte) (duration >> 8);
			p[15] = (byte) duration;
			rtpDtmfPackets.add(p);
		}
		// The key spans four 160-sample frames, so audio resumes 640 later.
		rtpTimestamp += 640;
	}

	/** sequence number, timestamp and SSRC into bytes 2 to 11 */
	void writeRtpHeader(byte[] p, long ts)
	{
		// The sequence number rises by one for every packet, audio and DTMF alike.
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

	/** the keys' DtmfTones, one after the other, go into the call with the sent audio */
	void sendInbandDtmf(String keys)
	{
		queueSound(soundFor(context, keys, true), false);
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
