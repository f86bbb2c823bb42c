package quarivia;

import java.io.InputStream;

/**
 * The stack: holds the common core and the SIP engine thread, and every API_ method that
 * QuariViaApi calls.
 */
public class QuariViaStack
{
	public PhoneCore common = null;
	public SignalingHandler mainthread = null;
	public JsSenderThread jsSender = null;
	public boolean noUnregister = false;

	/** the call on a line; -1 or 0 is the current line */
	public Endpoint line(int l)
	{
		if (mainthread == null) return null;
		if (l < 1) l = mainthread.currentLine;
		// lines is indexed up to MAX_LINES, so it needs at least MAX_LINES + 1 entries.
		if (l > SignalingHandler.MAX_LINES) return null;
		return mainthread.lines[l];
	}

	/** queues a command for a line's call; needState -1: any active call, -2: a call with media, else that state */
	boolean lineCommand(int cmd, int l, String s1, String s2, int needState)
	{
		// Checks run in order: an existing active call first, then media (-2), then an exact state
		// (0 and above).
		Endpoint ep = line(l);
		if ((ep == null) || !ep.isActive()) return false;
		if ((needState == -2) && !ep.isSpeaking()) return false;
		if ((needState >= 0) && (ep.state != needState)) return false;
		mainthread.handleCommand(cmd, ep, ep.line, s1, s2);
		return true;
	}

	/** stores the account: user, password, SIP domain, display name and outbound proxy */
	boolean setCredentials(String user, String password, String domain, String displayName, String proxy)
	{
		if ((common == null) || (user == null) || (user.length() < 1)) return false;
		common.username = user;
		common.password = password == null ? "" : password;
		// Any hash from API_SetCredentialsMD5 is cleared, so the plain password is the one that
		// counts. An empty domain, display name or proxy keeps the stored value.
		common.passwordHash = "";
		if ((domain != null) && (domain.length() > 0)) common.serverDomain = domain;
		if ((displayName != null) && (displayName.length() > 0)) common.displayname = displayName;
		if ((proxy != null) && (proxy.length() > 0)) common.proxyaddress = proxy;
		return true;
	}

	public boolean API_Accept(int lineId)
	{
		return lineCommand(2, lineId, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_AcceptStrict(int lineId)
	{
		Endpoint ep = line(lineId);
		// lineId below 1 is refused, so only an explicit line can be accepted, not the current
		// one.
		if ((ep == null) || (ep.state != Endpoint.STATE_INCOMING) || (lineId < 1)) return false;
		return lineCommand(2, lineId, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_AddContact(String contact)
	{
		return common.addContact(contact);
	}

	/** a line from the host, written at level 1 (always) */
	public boolean API_AddLog(String text)
	{
		return API_AddLog(1, text);
	}

	/** true when the line passes the log level and is written */
	public boolean API_AddLog(int level, String text)
	{
		if ((text == null) || (text.length() < 1)) return false;
		common.log(level, text);
		// Level 1 and below count as written whatever logLevel is.
		return (level <= 1) || (level <= common.logLevel);
	}

	public boolean API_AddToBlacklist(String number)
	{
		return common.addToBlacklist(number);
	}

	public boolean API_AddVideo(int lineId, int stream)
	{
		return lineCommand(SignalingHandler.CMD_VIDEO, lineId, ClientContext.intToStr(stream), "", -2);
	}

	public boolean API_Call(int lineId, String number)
	{
		return API_CallEx(lineId, number, 0);
	}

	public boolean API_CallEx(int lineId, String number, int callMethod)
	{
		if ((mainthread == null) || (number == null) || (number.trim().length() < 1)) return false;
		// The number is trimmed; callMethod goes as a decimal string and no endpoint is given, so
		// the engine picks the call's line from lineId.
		mainthread.handleCommand(SignalingHandler.CMD_CALL, null, lineId, number.trim(), ClientContext.intToStr(callMethod));
		return true;
	}

	/** queues a messaging or presence job for the SIP engine (SignalingHandler.onMessagingCommand) */
	boolean messagingCommand(int line, String job, String args)
	{
		if (mainthread == null) return false;
		mainthread.handleCommand(SignalingHandler.CMD_MESSAGING, null, line, job, args);
		return true;
	}

	/** the Call-ID of a line's call (-1 or 0: the current line's call), "" when it has none */
	String lineCallId(int l)
	{
		Endpoint ep = line(l);
		// For an explicit line the Call-ID is given even when its call is no longer active. The
		// current line gives it only while active.
		return ((ep == null) || ((l < 1) && !ep.isActive())) ? "" : ep.callId;
	}

	/** OPTIONS to a peer (or the server when peer is empty), headers: header lines to add; the answer comes as a CAPABILITY event */
	public boolean API_CapabilityRequest(String peer, String headers)
	{
		// Endings are first folded to "\n" and then widened to "\r\n", so mixed input gets no
		// doubled "\r". Example: " A: 1\nB: 2\r\n" becomes "A: 1\r\nB: 2", and the args are
		// "peer\n\nA: 1\r\nB: 2\r\n"; the blank line separates the peer from the headers.
		String h = headers == null ? "" : headers.trim().replace("\r\n", "\n").replace("\n", "\r\n");
		return messagingCommand(-1, "options", (peer == null ? "" : peer.trim()) + "\n\n" + (h.length() > 0 ? h + "\r\n" : ""));
	}

	/** subscribes to the dialog event package of each URI in the list */
	public boolean API_CheckBLF(String uris)
	{
		if ((uris == null) || (uris.trim().length() < 1)) return false;
		// Args are "package\nexpires\nURIs", with a 3600-second expiry.
		return messagingCommand(-1, "subscribe", "dialog\n3600\n" + uris);
	}

	/** subscribes to the presence of each URI in the list (comma, semicolon or space between them) */
	public boolean API_CheckPresence(String uris)
	{
		if ((uris == null) || (uris.trim().length() < 1)) return false;
		return messagingCommand(-1, "subscribe", "presence\n3600\n" + uris);
	}

	/** subscribes to the account's message-summary (mode 0 ends the subscription) */
	public boolean API_CheckVoicemail(int mode)
	{
		// Expires 0 ends the subscription, else 3600 seconds. No URI list follows.
		return messagingCommand(-1, "subscribe", "message-summary\n" + (mode == 0 ? "0" : "3600") + "\n");
	}

	public boolean API_ClearCredentials()
	{
		if (common == null) return false;
		if ((mainthread != null) && (mainthread.regState == 2))
		{
			// the engine unregisters with the account, so it is cleared once that is done
			API_Unregister();
			// Waits while regState is 2 or 4, checking every 20 ms, for at most 3 seconds. The
			// account fields are cleared even when the wait times out.
			long until = ClientContext.now() + 3000;
			while ((mainthread.regState == 2 || mainthread.regState == 4) && (ClientContext.now() < until)) ClientContext.sleepMs(20);
		}
		common.username = "";
		common.password = "";
		common.passwordHash = "";
		common.authusername = "";
		return true;
	}

	public boolean API_Conf(String number)
	{
		return API_ConfEx(-1, number, false);
	}

	public boolean API_ConfEx(int lineId, String number, boolean viaPbx)
	{
		if ((mainthread == null) || (number == null) || (number.length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_CONFERENCE, null, lineId, number, viaPbx ? "1" : "0");
		return true;
	}

	public boolean API_CredentialsChanged(String registrar, String password)
	{
		if (common == null) return false;
		// Only the hosts are compared, case-insensitively, so server differences outside the host
		// do not count.
		return !SignalingHandler.hostOf(registrar).equalsIgnoreCase(SignalingHandler.hostOf(common.serveraddress)) || !password.equals(common.password);
	}

	public boolean API_DelContact(String key)
	{
		return common.delContact(key);
	}

	public boolean API_DelSettings(int level)
	{
		return common.deleteSettings(level);
	}

	public boolean API_Dtmf(int lineId, String digits)
	{
		if ((digits == null) || (digits.length() < 1)) return false;
		return lineCommand(SignalingHandler.CMD_DTMF, lineId, digits, "", -2);
	}

	public void API_Exit()
	{
		API_Stop(false);
	}

	public void API_ExitEx()
	{
		// Settings are saved while the engine still runs, before it is stopped.
		SaveSettings();
		API_Stop(false);
	}

	public boolean API_Forward(int lineId, String number)
	{
		if ((number == null) || (number.length() < 1)) return false;
		return lineCommand(SignalingHandler.CMD_FORWARD, lineId, number, "", Endpoint.STATE_INCOMING);
	}

	/** the local address the engine puts in its messages */
	public String API_GetAddress()
	{
		return mainthread != null ? mainthread.localHost() : common.getDefaultLocalAddress();
	}

	public String API_GetAltWorkdir()
	{
		return common.getAltWorkDir();
	}

	public String API_GetAudioDeviceList(int subsystem)
	{
		return common == null ? "" : Endpoint.audioDeviceList(common, subsystem);
	}

	public String API_GetBindir()
	{
		return common.getBinDir();
	}

	public String API_GetBlacklist()
	{
		return common.getParameter("blacklist");
	}

	public String API_GetCallerID()
	{
		return API_GetCallerID(-1);
	}

	public String API_GetCallerID(int lineId)
	{
		Endpoint ep = line(lineId);
		return ep == null ? "" : ep.peerNumber;
	}

	public String API_GetCallerID(int lineId, int mode)
	{
		// mode 1: the display name, 2: the whole URI, else the number
		Endpoint ep = line(lineId);
		if (ep == null) return "";
		if (mode == 1) return ep.peerDisplay;
		if (mode == 2) return ep.remoteUri;
		return ep.peerNumber;
	}

	public String API_GetConfigHash()
	{
		return common.getConfigHash();
	}

	public String API_GetContact(String key)
	{
		return common.getContact(key);
	}

	public String API_GetContactName(String key)
	{
		return common.getContactField(key, PhoneCore.C_NAME);
	}

	public String API_GetContactPhone(String key)
	{
		return common.getContactField(key, PhoneCore.C_PHONE);
	}

	public String API_GetContactPresence(String key)
	{
		return contactPresence(key, PhoneCore.C_PRESENCE, 0);
	}

	public String API_GetContactPresenceStr(String key)
	{
		return contactPresence(key, PhoneCore.C_PRESENCETEXT, 1);
	}

	/** a contact's presence field, else what the engine learned for a watched URI that is no contact */
	String contactPresence(String uri, int field, int index)
	{
		String v = common.getContactField(uri, field);
		if ((v.length() > 0) || (mainthread == null) || (uri == null)) return v;
		String[] p = mainthread.presence.get(SignalingHandler.presenceKey(uri));
		// Index 0 holds the presence state and 1 its text, as the two callers ask.
		return p == null ? "" : p[index];
	}

	public String API_GetContactSIP(String key)
	{
		return common.getContactField(key, PhoneCore.C_SIP);
	}

	public String API_GetContactSpeedDial(String key)
	{
		return common.getContactField(key, PhoneCore.C_SPEEDDIAL);
	}

	public String API_GetContacts()
	{
		return common.getContacts();
	}

	public String API_GetDeviceID()
	{
		return common.getDeviceId();
	}

	public String API_GetDiscReasonText(String code)
	{
		// Unparseable or null codes are looked up as -1.
		return SignalingHandler.reasonText(ClientContext.parseInt(code == null ? "" : code.trim(), -1));
	}

	public String API_GetIncomingDisplay(int lineId)
	{
		Endpoint ep = line(lineId);
		if ((ep == null) || !ep.incoming) return "";
		return ep.peerDisplay.length() > 0 ? ep.peerDisplay + " (" + ep.peerNumber + ")" : ep.peerNumber;
	}

	public String API_GetLastCallDetails()
	{
		return common == null ? "" : common.lastCallDetails;
	}

	public String API_GetLastRecFileName()
	{
		return common == null ? "" : common.lastRecordingFile;
	}

	public String API_GetLastRecInvite()
	{
		return common == null ? "" : common.lastRecInvite;
	}

	/** the last message received of that method (or status code), "" or "*" any */
	public String API_GetLastRecSIPMessage(String type)
	{
		return mainthread == null ? "" : mainthread.receivedMessage("", type == null ? "" : type.trim(), 0);
	}

	public int API_GetLine()
	{
		return mainthread == null ? -1 : mainthread.currentLine;
	}

	public String API_GetLineDetails(int lineId)
	{
		Endpoint ep = line(lineId);
		return ep == null ? "" : ep.callDetails();
	}

	public int API_GetLineStatus(int lineId)
	{
		Endpoint ep = line(lineId);
		return ep == null ? 0 : ep.state;
	}

	public String API_GetLineStatusText(int lineId)
	{
		Endpoint ep = line(lineId);
		return ep == null ? "Idle" : ep.stateText();
	}

	public String API_GetMAC()
	{
		return common.getMac();
	}

	public String API_GetParameter(String name)
	{
		return (common == null) ? "" : common.getParameter(name);
	}

	public String API_GetPresenceStatus()
	{
		return common == null ? "" : common.presenceStatus;
	}

	public String API_GetRegFailReason(boolean tcpip)
	{
		return mainthread == null ? "" : mainthread.regFailReason;
	}

	/** a header of the line's last received message (with no call on it: of the last message received) */
	public String API_GetSIPHeader(int lineId, String name)
	{
		if ((mainthread == null) || (name == null)) return "";
		return SignalingHandler.header(mainthread.receivedMessage(lineCallId(lineId), "", 0), name.trim());
	}

	/** the line's last received message of a type (SignalingHandler.MESSAGE_TYPES, 0 any); waits up to waitMs ms for one */
	public String API_GetSIPMessage(int lineId, int waitMs, int type)
	{
		// The type must index MESSAGE_TYPES; a negative wait becomes 0, meaning no wait.
		if ((mainthread == null) || (type < 0) || (type >= SignalingHandler.MESSAGE_TYPES.length)) return "";
		return mainthread.receivedMessage(lineCallId(lineId), SignalingHandler.MESSAGE_TYPES[type], Math.max(0, waitMs));
	}

	/** the status text of line lineId, or of the stack for 0 and below */
	public String API_GetStatus(int lineId)
	{
		return lineId > 0 ? API_GetLineStatusText(lineId) : common.getStatusText();
	}

	/** the status text of connection (line) connectionId when given, else as API_GetStatus(lineId) */
	public String API_GetStatus(int lineId, int connectionId)
	{
		return API_GetStatus(connectionId > 0 ? connectionId : lineId);
	}

	/** the state of line lineId, or the stack's activity (0 idle .. 4 speaking) for 0 and below */
	public int API_GetStatusId(int lineId)
	{
		return lineId > 0 ? API_GetLineStatus(lineId) : common.activityLevel();
	}

	public String API_GetVersion()
	{
		return common.getVersion();
	}

	/** the playback server: RTSP on loopback (port: parameter rtspport, else any) for a line's received video */
	public SimpleTcpServer rtspServer = null;

	/** the line the video members serve: the current line, else a line with video on */
	Endpoint videoLine()
	{
		Endpoint ep = line(-1);
		// Stops at the first line with video on, so the lowest-numbered such line wins over a
		// current line without video. With none, the current line (possibly null) is returned.
		for (int i = 1; (mainthread != null) && ((ep == null) || !ep.videoOn) && (i <= SignalingHandler.MAX_LINES); i++)
		{
			if ((mainthread.lines[i] != null) && mainthread.lines[i].videoOn) ep = mainthread.lines[i];
		}
		return ep;
	}

	public synchronized String API_GetVideoRTPAddrForPlayback()
	{
		// synchronized, so concurrent calls create at most one server. When the port is below 1
		// the server is not kept, so the next call tries again.
		if (common == null) return "";
		Endpoint ep = videoLine();
		if (rtspServer == null)
		{
			SimpleTcpServer server = new SimpleTcpServer(common, ep, new ConnectionHandler(common, ep), ClientContext.parseInt(common.getParameter("rtspport"), 0));
			if (server.port < 1) return "";
			server.start();
			rtspServer = server;
		}
		// Each call moves the running server to the present video line; with no line found the
		// previous one is kept.
		if (ep != null) rtspServer.endpoint = ep;
		return "rtsp://127.0.0.1:" + ClientContext.intToStr(rtspServer.port);
	}

	public int API_GetVolume(int type)
	{
		// Only types 0 to 2 exist; others give -1.
		if ((common == null) || (type < 0) || (type > 2)) return -1;
		return common.volumes[type];
	}

	public String API_GetWorkdir()
	{
		return common.getWorkDir();
	}

	public String API_HTTPGet(String url)
	{
		String s = common.httpRequest(url, null, null);
		return s == null ? "" : s;
	}

	/** a GET to the configured server URL (serviceurl) telling it the account is alive; true when it answers 2xx */
	public boolean API_HTTPKeepAlive()
	{
		if ((common == null) || (common.serviceUrl.length() < 1)) return false;
		// Appends "&" when the URL already has a query, else "?", so "x?a=1" becomes
		// "x?a=1&keepalive=1&user=…".
		String url = common.serviceUrl + (common.serviceUrl.indexOf('?') >= 0 ? "&" : "?") + "keepalive=1&user=" + PhoneCore.urlEncode(common.username);
		return common.httpRequest(url, null, null) != null;
	}

	public boolean API_HTTPPost(String url, String data)
	{
		// Empty data is sent instead of null, so this stays a POST with an empty body.
		return common.httpRequest(url, data == null ? "" : data, null) != null;
	}

	/** a GET, or a POST of data when it is not empty */
	public String API_HTTPReq(String url, String data)
	{
		String s = common.httpRequest(url, (data == null) || (data.length() < 1) ? null : data, null);
		return s == null ? "" : s;
	}

	public boolean API_HTTPReqAsync(String url, String data)
	{
		return common.httpRequestAsync(url, (data == null) || (data.length() < 1) ? null : data);
	}

	public boolean API_Hangup()
	{
		return API_Hangup(-1, "");
	}

	public boolean API_Hangup(int lineId)
	{
		return API_Hangup(lineId, "");
	}

	public boolean API_Hangup(int lineId, String reason)
	{
		return lineCommand(SignalingHandler.CMD_HANGUP, lineId, reason == null ? "" : reason, "", -1);
	}

	public int API_HiddenLine()
	{
		// the highest line, kept out of the window's line buttons
		return mainthread == null ? -1 : SignalingHandler.MAX_LINES;
	}

	public boolean API_Hold(int lineId, boolean on)
	{
		return lineCommand(SignalingHandler.CMD_HOLD, lineId, on ? "1" : "0", "", -2);
	}

	public boolean API_HoldChange(int lineId)
	{
		Endpoint ep = line(lineId);
		if (ep == null) return false;
		// Toggles the local hold flag only; remote hold is ignored.
		return API_Hold(lineId, !ep.localHold);
	}

	public boolean API_Ignore(int lineId)
	{
		return lineCommand(SignalingHandler.CMD_IGNORE, lineId, "", "", Endpoint.STATE_INCOMING);
	}

	/** 1 when packets are encrypted or the transport is TLS, else 0 */
	public int API_IsEncrypted()
	{
		return (common.encryptionEnabled || (common.transportMode >= 4)) ? 1 : 0;
	}

	/** whether video arrives on the video line (a packet in the last 3 seconds) */
	public boolean API_IsIncomingVideo()
	{
		Endpoint ep = videoLine();
		return (ep != null) && ep.videoOn && (ClientContext.now() - ep.videoReceivedAt < 3000);
	}

	public int API_IsMuted(int lineId)
	{
		Endpoint ep = line(lineId);
		return ep == null ? 0 : ep.muteMask;
	}

	public int API_IsOnHold(int lineId)
	{
		Endpoint ep = line(lineId);
		if ((ep == null) || !ep.isSpeaking()) return 0;
		// Local hold wins when both sides hold; a call without media reports 0.
		return ep.localHold ? 1 : (ep.remoteHold ? 2 : 0);
	}

	/** the engine runs, and is registered or linked when a server is set */
	public boolean API_IsOnline()
	{
		if (!common.isReady() || (mainthread == null) || !mainthread.signalingActive) return false;
		// With no server set, a running engine counts as online without registration.
		return (common.serveraddress.length() < 1) || (mainthread.regState == 2) || common.isConnected();
	}

	public boolean API_IsRegistered()
	{
		return (mainthread != null) && (mainthread.regState == 2);
	}

	public int API_IsRegisteredEx()
	{
		return mainthread == null ? 0 : mainthread.regState;
	}

	public boolean API_IsSpeaking()
	{
		return (mainthread != null) && mainthread.hasCallInSpeaking();
	}

	public String API_LoadFile(String name)
	{
		return common.loadFile(name);
	}

	public boolean API_LoadFileRemote(String name)
	{
		return common.loadFileRemote(name);
	}

	public String API_LoadFileRemoteSync(String name)
	{
		return common.loadFileRemoteSync(name);
	}

	public boolean API_MuteEx(int lineId, boolean on, int target)
	{
		Endpoint ep = line(lineId);
		if (ep == null) return false;
		ep.setMute(on, target);
		return true;
	}

	public boolean API_NATKeepAlive(String address)
	{
		if ((mainthread == null) || (address == null) || (address.length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_NAT_KEEPALIVE, null, -1, address, "");
		return true;
	}

	public boolean API_NeedRatingRequest()
	{
		return common.needRatingRequest();
	}

	public boolean API_NewUser(String xml)
	{
		// Clearing first unregisters the old account before the new one is loaded.
		API_ClearCredentials(); // unregisters the old account first
		return common.newUser(xml);
	}

	public void API_NoUnregister()
	{
		noUnregister = true;
	}

	/** whether an account number (user name) is set */
	public boolean API_NumExists()
	{
		return common.username.length() > 0;
	}

	public boolean API_PlaySound(int lineId, String type, int p3, boolean p4, boolean loop, boolean dtmf, int volume, String p8, boolean p9)
	{
		// into the line's call while it has media, else to the ring (or speaker) device; "" stops
		if (common == null) return false;
		Endpoint ep = line(lineId);
		boolean inCall = (ep != null) && ep.isSpeaking();
		if ((type == null) || (type.length() < 1))
		{
			if (inCall) ep.queueSound(null, false);
			// The device counter is bumped even when a call's queue was cleared.
			Endpoint.devicePlayId++;
			return true;
		}
		byte[] pcm = Endpoint.soundFor(common, type, dtmf);
		if (pcm == null) return false;
		// A negative volume uses the ring and sounds volume (volumes[2]).
		Endpoint.scale(pcm, pcm.length, volume < 0 ? common.volumes[2] : volume);
		if (inCall)
		{
			ep.queueSound(pcm, loop);
			return true;
		}
		return Endpoint.playOnDevice(common, pcm, loop);
	}

	/** the oldest queued event, or "" when there is none */
	public String API_Poll()
	{
		return (common == null) ? "" : common.pollEvent(false, 0);
	}

	/** like API_Poll, but waits up to a second for an event */
	public String API_PollSync()
	{
		return (common == null) ? "" : common.pollEvent(true, 1000);
	}

	/** adds or updates the contacts given, keeping the others */
	public boolean API_PushContactlist(String text)
	{
		return common.setContacts(text, false);
	}

	public boolean API_ReStart()
	{
		// Read before API_Stop, because stopping can unregister. Registration is restored only
		// when it was up before.
		boolean registered = API_IsRegistered();
		API_Stop(false);
		return API_StartStack() && (!registered || API_Register());
	}

	public boolean API_RecFiles_Clear()
	{
		if (common == null) return false;
		synchronized (common.recFiles)
		{
			common.recFiles.clear();
		}
		return true;
	}

	public boolean API_RecFiles_Del()
	{
		if (common == null) return false;
		synchronized (common.recFiles)
		{
			// The lock keeps a recording from being added between the deletes and clear().
			for (String f : common.recFiles) common.deleteFile(f);
			common.recFiles.clear();
		}
		common.lastRecordingFile = "";
		return true;
	}

	public boolean API_RecFiles_Upload()
	{
		// each recording goes to recordingUploadUrl; a failed one stays in pendingUploads
		if (common == null) return false;
		synchronized (common.recFiles)
		{
			if (common.recFiles.isEmpty()) return false;
			// Threads are started while the list is locked. The list is emptied whether or not the
			// uploads later succeed; an empty list returns false.
			for (String f : common.recFiles) new FtpUploadThread(f, "", common, 3, true).start();
			common.recFiles.clear();
		}
		return true;
	}

	public boolean API_Record(int start)
	{
		// 1 starts recording the current line's call into the work folder, 0 stops it
		Endpoint ep = line(-1);
		if ((ep == null) || !ep.isActive()) return false;
		if (start > 0) return ep.startRecording(1, "");
		ep.stopRecording();
		return true;
	}

	public boolean API_Register()
	{
		if ((mainthread == null) || (common == null) || (common.username.length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_REGISTER, null, -1, "", "");
		return true;
	}

	public boolean API_Register(String user, String password, String domain, String server, String proxy, boolean async)
	{
		if (!setCredentials(user, password, domain, "", proxy)) return false;
		if ((server != null) && (server.length() > 0)) common.serveraddress = server;
		// The outcome counter is read before the command is queued, so an outcome that arrives
		// quickly still ends the wait; a failed earlier registration leaves regState as it was,
		// and waiting on that state alone would return at once with the old result.
		int outcomes = mainthread == null ? 0 : mainthread.regOutcomes;
		if (!API_Register()) return false;
		if (async) return true;
		// waits for this registration's outcome (an earlier failure's state must not end the wait)
		long until = ClientContext.now() + 10000;
		while ((mainthread.regOutcomes == outcomes) && (ClientContext.now() < until)) ClientContext.sleepMs(20);
		// Reached after an outcome or after 10 seconds; a registration still pending at the
		// timeout returns false. mainthread is not null here, because API_Register() returned
		// false without it.
		return mainthread.regState == 2;
	}

	public boolean API_RegisterEx(String url)
	{
		if ((common == null) || (url == null) || (url.length() < 1)) return false;
		// sip:user:password@server[:port] or user@server
		String u = url.startsWith("sip:") ? url.substring(4) : url;
		if (u.indexOf('@') < 0) return false;
		String user = u.substring(0, u.indexOf('@'));
		String server = u.substring(u.indexOf('@') + 1);
		String pass = common.password;
		if (user.indexOf(':') > 0)
		{
			pass = user.substring(user.indexOf(':') + 1);
			user = user.substring(0, user.indexOf(':'));
		}
		return API_Register(user, pass, SignalingHandler.hostOf(server), server, "", true);
	}

	public boolean API_Registered()
	{
		return API_IsRegistered();
	}

	public boolean API_Reject(int lineId)
	{
		// rejectMode 1 declines; any other mode sends command 3.
		return lineCommand((common.rejectMode == 1) ? CallCodes.CMD_REJECT_DECLINE : 3, lineId, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_RejectEx(int lineId, String reason)
	{
		return lineCommand(SignalingHandler.CMD_REJECT_TEXT, lineId, reason == null ? "" : reason, "", Endpoint.STATE_INCOMING);
	}

	public boolean API_SaveFile(String name, String text)
	{
		return common.saveFile(name, text, false);
	}

	public boolean API_SaveFileRaw(String name, String text)
	{
		return common.saveFile(name, text, true);
	}

	public boolean API_SaveFileRemote(String name, String text)
	{
		return common.saveFileRemote(name, text);
	}

	/** a chat MESSAGE with text; properties is "peer[,content type]", an empty peer is the peer of line lineId's call */
	public boolean API_SendChat(int lineId, String text, String properties)
	{
		String[] props = (properties == null ? "" : properties).split(",", 2);
		Endpoint ep = line(lineId);
		// The split limit of 2 puts everything after the first comma into the content type, so
		// "peer,text/plain;charset=UTF-8" stays whole. Empty text is allowed; only null is
		// refused.
		if ((text == null) || ((props[0].trim().length() < 1) && ((ep == null) || !ep.isActive()))) return false;
		String type = (props.length > 1) && (props[1].trim().length() > 0) ? props[1].trim() : "text/plain;charset=UTF-8";
		// Args are "peer\ncontent type\ntext"; the engine takes an empty peer from the line's
		// call.
		return messagingCommand(lineId, "chat", props[0].trim() + "\n" + type + "\n" + text);
	}

	/** the RFC 3994 is-composing state to a peer: peerState is "peer[,active|idle]", an empty peer is the peer of line lineId's call */
	public boolean API_SendChatIsComposing(int lineId, String peerState)
	{
		String[] v = (peerState == null ? "" : peerState).split(",", 2);
		Endpoint ep = line(lineId);
		if ((v[0].trim().length() < 1) && ((ep == null) || !ep.isActive())) return false;
		return messagingCommand(lineId, "composing", v[0].trim() + "\n" + (v.length > 1 ? v[1].trim() : "active"));
	}

	/** sends the text as a request (to its request URI, or the server when one is set) */
	public boolean API_SendSIP(String text)
	{
		// Needs " sip" after at least one character, as in a request line "METHOD sip:…". Text
		// that starts with it, or a status line, is refused.
		if ((text == null) || (text.trim().indexOf(" sip") < 1)) return false;
		return messagingCommand(-1, "sip", text.trim());
	}

	/** sends one RTP packet of the host's encoded video on the video line's socket to the peer */
	public boolean API_SendVideoRTP(byte[] packet, int len)
	{
		Endpoint ep = videoLine();
		UdpEndpoint socket = ep == null ? null : ep.videoRtp;
		// 12 bytes is the size of the fixed RTP header, so a shorter packet cannot be RTP. len may
		// not exceed the array.
		if ((socket == null) || !ep.videoOn || (packet == null) || (len < 12) || (len > packet.length)) return false;
		return socket.sendPacket(ep.remoteVideoHost, ep.remoteVideoPort, packet, len, ep);
	}

	public boolean API_SetAudioDevice(int subsystem, String name)
	{
		return (common != null) && Endpoint.setAudioDevice(common, subsystem, name);
	}

	public boolean API_SetAudioDevice(int subsystem, String name, int state)
	{
		// state 0 puts the subsystem back on the default device
		if (state > 0) return API_SetAudioDevice(subsystem, name);
		return API_SetAudioDevice(subsystem, "");
	}

	public boolean API_SetBlacklist(String list)
	{
		return common.setBlacklist(list);
	}

	public boolean API_SetContact(String key, String contact)
	{
		return common.setContact(key, contact);
	}

	public boolean API_SetContactName(String key, String value)
	{
		return common.setContactField(key, PhoneCore.C_NAME, value);
	}

	public boolean API_SetContactPhone(String key, String value)
	{
		return common.setContactField(key, PhoneCore.C_PHONE, value);
	}

	public boolean API_SetContactSIP(String key, String value)
	{
		return common.setContactField(key, PhoneCore.C_SIP, value);
	}

	public boolean API_SetContactSpeedDial(String key, String value)
	{
		return common.setContactField(key, PhoneCore.C_SPEEDDIAL, value);
	}

	public boolean API_SetContactStatus(String key, String value)
	{
		return common.setContactField(key, PhoneCore.C_STATUS, value);
	}

	/** replaces the contacts with those given */
	public boolean API_SetContacts(String text)
	{
		return common.setContacts(text, true);
	}

	/** the account set (by parameters or setCredentials) takes effect: a running engine registers with it */
	public boolean API_SetCredentials()
	{
		if ((common == null) || (common.username.length() < 1)) return false;
		// Returns true without registering when the engine is not running or no server is set.
		return (mainthread == null) || (common.serveraddress.length() < 1) || API_Register();
	}

	public boolean API_SetCredentials(String user, String password, String domain)
	{
		return setCredentials(user, password, domain, "", "");
	}

	public boolean API_SetCredentials(String user, String password, String displayName, String domain, String proxy)
	{
		return setCredentials(user, password, domain, displayName, proxy);
	}

	public boolean API_SetCredentialsMD5(String user, String passwordHash, String domain, String displayName)
	{
		if ((common == null) || (user == null) || (user.length() < 1)) return false;
		setCredentials(user, "", domain, displayName, "");
		// Set after setCredentials, which empties passwordHash; the other order would lose the
		// hash.
		common.passwordHash = passwordHash == null ? "" : passwordHash;
		return true;
	}

	public boolean API_SetLine(int lineId)
	{
		if ((mainthread == null) || (lineId < 1) || (lineId > SignalingHandler.MAX_LINES)) return false;
		mainthread.currentLine = lineId;
		return true;
	}

	public boolean API_SetLineEx(String text)
	{
		// Unparseable text becomes -1, which API_SetLine refuses.
		return API_SetLine(ClientContext.parseInt(text == null ? "" : text.trim(), -1));
	}

	public boolean API_SetParameter(String name, String value)
	{
		return (common != null) && common.setParameter(name, value);
	}

	/** several parameters as <name>value</name> elements */
	public boolean API_SetParameters(String xml)
	{
		return common.setParameters(xml);
	}

	/** sets the own status text; the engine publishes it and notifies the watchers */
	public boolean API_SetPresenceStatus(String status)
	{
		if ((common == null) || (status == null) || (status.trim().length() < 1)) return false;
		common.presenceStatus = status.trim();
		messagingCommand(-1, "status", "");
		return true;
	}

	/**
	 * adds the header "Name: value" to the outgoing requests of a type (SignalingHandler.MESSAGE_TYPES, 0 every type);
	 * it replaces a header of that name set before; "Name:" drops it, "" drops every header of the type
	 */
	public boolean API_SetSIPHeader(int messageType, String header)
	{
		if ((common == null) || (header == null) || (messageType < 0) || (messageType >= SignalingHandler.MESSAGE_TYPES.length)) return false;
		String type = SignalingHandler.MESSAGE_TYPES[messageType];
		String h = header.trim();
		if (h.length() < 1)
		{
			common.sipHeaders.remove(type);
			return true;
		}
		// A colon first or missing (c < 1) is rejected, so every stored header has a name. The
		// name is matched with its colon attached, so "x-a:" drops "X-A: 1" but keeps "X-Ab: 1".
		int c = h.indexOf(':');
		if (c < 1) return false;
		String name = h.substring(0, c).trim().toLowerCase() + ":";
		StringBuilder sb = new StringBuilder();
		// Example: stored "X-A: 1\r\nX-B: 2\r\n" and header "x-a: 3" keep "X-B: 2\r\n" and append
		// "x-a: 3\r\n". A header of "X-A:" keeps only "X-B: 2\r\n".
		String old = common.sipHeaders.get(type);
		for (String row : (old == null ? "" : old).split("\r\n"))
		{
			if ((row.length() > 0) && !row.toLowerCase().startsWith(name)) sb.append(row).append("\r\n");
		}
		// With an empty value the old rows with that name are still removed, which is how "Name:"
		// drops a header.
		if (h.substring(c + 1).trim().length() > 0) sb.append(h).append("\r\n");
		common.sipHeaders.put(type, sb.toString());
		return true;
	}

	public boolean API_SetSSID(String ssid)
	{
		return common.setSsid(ssid);
	}

	public boolean API_SetVolume(int level, int type)
	{
		// type 0 microphone, 1 speaker, 2 ring and sounds; level 0 to 100
		if ((common == null) || (type < 0) || (type > 2) || (level < 0) || (level > 100)) return false;
		common.volumes[type] = level;
		return true;
	}

	public boolean API_SetVolumeIn(int level)
	{
		return API_SetVolume(level, 0);
	}

	public boolean API_SetVolumeOut(int level)
	{
		return API_SetVolume(level, 1);
	}

	public int API_ShouldReset()
	{
		return common.shouldReset();
	}

	public boolean API_ShouldResetBeforeCall()
	{
		return common.shouldReset() > 0;
	}

	public boolean API_Start()
	{
		return API_StartStack();
	}

	public boolean API_StartRing(int lineId)
	{
		if (common == null) return false;
		// The current line is used for lineId below 1 only while the engine exists; without it
		// lineId is passed on as given.
		return common.startRing(lineId < 1 && mainthread != null ? mainthread.currentLine : lineId);
	}

	public boolean API_StartStack()
	{
		try
		{
			// common is created on the first start and kept across stops and restarts, with this
			// stack attached before anything uses it.
			if (common == null)
			{
				common = new PhoneCore();
				common.attachStack(this);
			}
			// A running engine returns early, before loadSettings, so settings are not reloaded
			// over live values. An ended engine is replaced, because API_Stop leaves mainthread
			// set.
			if ((mainthread != null) && !mainthread.ended) return true;
			common.loadSettings();
			// The log writer and the JS sender are replaced only when they are missing or dead, so
			// a restart after API_Stop makes new ones while live ones are kept.
			if ((common.logWriter == null) || !common.logWriter.isAlive())
			{
				common.logWriter = new LogWriter(common);
				common.logWriter.start();
			}
			if ((jsSender == null) || !jsSender.isAlive())
			{
				jsSender = new JsSenderThread(common);
				jsSender.start();
			}
			mainthread = new SignalingHandler(this);
			mainthread.start();
			common.initTime = ClientContext.now();
			if (PhoneCore.videoEnabled && (common.webcamNames == null)) new webcamlister(common).start();
			common.log(3, "EVENT,stack started");
			return true;
		}
		catch (Throwable t)
		{
			common.logException(1, "stack start", t);
			return false;
		}
	}

	public void API_Stop(boolean forceExit)
	{
		try
		{
			if (mainthread != null)
			{
				// "1" asks the engine to unregister on the way down; API_NoUnregister turns that
				// into "0".
				mainthread.handleCommand(SignalingHandler.CMD_STOP, null, -1, noUnregister ? "0" : "1", "");
				// Blocks with no timeout until the engine thread ends, before the sender and the
				// log writer are stopped.
				API_WaitFor();
			}
			if (jsSender != null)
			{
				jsSender.requestStop();
				jsSender.interrupt();
				jsSender = null;
			}
			if (common != null && common.logWriter != null)
			{
				common.logWriter.requestStop();
				common.logWriter = null;
			}
			if (common != null) common.initTime = 0L;
			if (common != null) common.log(3, "EVENT,stack stopped");
			// Exits the JVM only after the threads have been asked to stop and the stop event has
			// been logged.
			if (forceExit) System.exit(0);
		}
		catch (Throwable t)
		{
			common.logException(2, "stack stop", t);
		}
	}

	public boolean API_StopRing(int lineId)
	{
		if (common == null) return false;
		return common.stopRing(lineId < 1 && mainthread != null ? mainthread.currentLine : lineId);
	}

	/** ends the video stream (the stream of addVideo, else the video line's) */
	public boolean API_StopVideo(int stream)
	{
		Endpoint ep = videoLine();
		// A line whose stream number matches overrides videoLine(); the highest matching line
		// wins.
		for (int i = 1; (mainthread != null) && (i <= SignalingHandler.MAX_LINES); i++)
		{
			if ((mainthread.lines[i] != null) && mainthread.lines[i].videoOn && (mainthread.lines[i].videoStream == stream)) ep = mainthread.lines[i];
		}
		if ((ep == null) || !ep.videoOn) return false;
		mainthread.handleCommand(SignalingHandler.CMD_VIDEO_STOP, ep, ep.line, "", "");
		return true;
	}

	public boolean API_StreamSoundBuff(int lineId, int volume, byte[] wav, int len)
	{
		if ((wav == null) || (len < 1)) return false;
		// len is clamped to the array, so an overlong len reads only what the buffer holds.
		return API_StreamSoundStream(lineId, volume, new java.io.ByteArrayInputStream(wav, 0, Math.min(len, wav.length)));
	}

	public boolean API_StreamSoundStream(int lineId, int volume, InputStream in)
	{
		Endpoint ep = line(lineId);
		if ((ep == null) || !ep.isSpeaking() || (in == null)) return false;
		return ep.streamSound(in, volume);
	}

	/** the engine and the log writer run */
	public boolean API_Test()
	{
		return (mainthread != null) && mainthread.isAlive() && mainthread.signalingActive && (common.logWriter != null) && common.logWriter.isAlive();
	}

	public String API_TestEcho(String text)
	{
		return text == null ? "" : text;
	}

	public boolean API_Transfer(int lineId, String number)
	{
		if ((number == null) || (number.length() < 1)) return false;
		return lineCommand(SignalingHandler.CMD_TRANSFER, lineId, number, "", -2);
	}

	public boolean API_Unregister()
	{
		if (mainthread == null) return false;
		mainthread.handleCommand(SignalingHandler.CMD_UNREGISTER, null, -1, "", "");
		return true;
	}

	/** ends every subscription of the phone (SUBSCRIBE with Expires 0) */
	public boolean API_Unsubscribe()
	{
		return messagingCommand(-1, "unsubscribe", "");
	}

	public String API_VAD()
	{
		// the current line's detectors (talk or silence, their status) and the core's level statistics
		if (common == null) return "";
		Endpoint ep = line(-1);
		VoiceActivityDetector up = ep == null ? null : ep.vadUp;
		VoiceActivityDetector down = ep == null ? null : ep.vadDown;
		// Gives "VAD,line,local,state,status,avg,max,remote,state,status,avg,max". Commas are
		// stripped from the status so the field count stays fixed. The averages use integer
		// division and are 0 when the count is 0.
		return "VAD," + ClientContext.intToStr(ep == null ? 0 : ep.line)
			+ ",local," + (up == null ? "none,Unknown" : (up.isTalking() ? "talk," : "silence,") + up.describeStatus().replace(",", ""))
			+ "," + ClientContext.longToStr(common.uplinkLevelCount > 0 ? common.uplinkLevelSum / common.uplinkLevelCount : 0) + "," + ClientContext.intToStr(common.uplinkLevelMax)
			+ ",remote," + (down == null ? "none,Unknown" : (down.isTalking() ? "talk," : "silence,") + down.describeStatus().replace(",", ""))
			+ "," + ClientContext.longToStr(common.downlinkLevelCount > 0 ? common.downlinkLevelSum / common.downlinkLevelCount : 0) + "," + ClientContext.intToStr(common.downlinkLevelMax);
	}

	/** the host's answer to incoming video, as the incoming call window's "Accept video" box gives it */
	public void API_VideoAccept(int stream, boolean accept)
	{
		if (common == null) return;
		common.incomingVideoRejected = !accept;
		// Accepting records the accept time and zeroes the reject time, and rejecting does the
		// opposite, so at most one is non-zero.
		common.videoAcceptedTime = accept ? PhoneCore.getTickCount() : 0;
		common.videoRejectedTime = accept ? 0 : PhoneCore.getTickCount();
	}

	public boolean API_VideoDisplayAccept()
	{
		return (common != null) && PhoneCore.videoEnabled && !common.incomingVideoRejected;
	}

	/** the video line's codec, else the setting videocodec (H264) */
	public String API_VideoGetCodec()
	{
		Endpoint ep = videoLine();
		if ((ep != null) && (ep.videoCodec.length() > 0)) return ep.videoCodec;
		String codec = common == null ? "" : common.getParameter("videocodec");
		return codec.length() > 0 ? codec : "H264";
	}

	/** the setting videocontainer; the stream goes as RTP when none is set */
	public String API_VideoGetCointainer()
	{
		String container = common == null ? "" : common.getParameter("videocontainer");
		return container.length() > 0 ? container : "rtp";
	}

	/** the video line's payload type, else the setting videopayload (126) */
	public int API_VideoGetPayload()
	{
		Endpoint ep = videoLine();
		// A negative payload means the line has none yet; an unparseable setting gives 126.
		if ((ep != null) && (ep.videoPayload >= 0)) return ep.videoPayload;
		return ClientContext.parseInt(common == null ? "" : common.getParameter("videopayload"), 126);
	}

	public boolean API_VoiceRecord(int lineId, int mode, String path)
	{
		// mode 0 stops, 1 records to path (a file or folder; "" the work folder), 2 also uploads at the end
		Endpoint ep = line(lineId);
		if ((ep == null) || !ep.isActive()) return false;
		if (mode <= 0)
		{
			ep.stopRecording();
			return true;
		}
		return ep.startRecording(mode, path);
	}

	public void API_WaitFor()
	{
		// Reads the field once into a local, so a change to mainthread between the check and
		// join() cannot reach a null. Any exception, an interrupt included, ends the wait without
		// a message.
		SignalingHandler m = mainthread;
		if (m == null) return;
		try
		{
			m.join();
		}
		catch (Throwable t)
		{
		}
	}

	public void SaveSettings()
	{
		if (common != null) common.saveSettings();
	}
}
