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
		if (l > SignalingHandler.MAX_LINES) return null;
		return mainthread.lines[l];
	}

	/** queues a command for a line's call; needState -1: any active call, -2: a call with media, else that state */
	boolean lineCommand(int cmd, int l, String s1, String s2, int needState)
	{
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
		common.passwordHash = "";
		if ((domain != null) && (domain.length() > 0)) common.serverDomain = domain;
		if ((displayName != null) && (displayName.length() > 0)) common.displayname = displayName;
		if ((proxy != null) && (proxy.length() > 0)) common.proxyaddress = proxy;
		return true;
	}

	public boolean API_Accept(int p1)
	{
		return lineCommand(2, p1, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_AcceptStrict(int p1)
	{
		Endpoint ep = line(p1);
		if ((ep == null) || (ep.state != Endpoint.STATE_INCOMING) || (p1 < 1)) return false;
		return lineCommand(2, p1, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_AddContact(String p1)
	{
		return common.addContact(p1);
	}

	/** a line from the host, written at level 1 (always) */
	public boolean API_AddLog(String p1)
	{
		return API_AddLog(1, p1);
	}

	/** true when the line passes the log level and is written */
	public boolean API_AddLog(int p1, String p2)
	{
		if ((p2 == null) || (p2.length() < 1)) return false;
		common.log(p1, p2);
		return (p1 <= 1) || (p1 <= common.logLevel);
	}

	public boolean API_AddToBlacklist(String p1)
	{
		return common.addToBlacklist(p1);
	}

	public boolean API_AddVideo(int p1, int p2)
	{
		return lineCommand(SignalingHandler.CMD_VIDEO, p1, ClientContext.intToStr(p2), "", -2);
	}

	public boolean API_Call(int p1, String p2)
	{
		return API_CallEx(p1, p2, 0);
	}

	public boolean API_CallEx(int p1, String p2, int p3)
	{
		if ((mainthread == null) || (p2 == null) || (p2.trim().length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_CALL, null, p1, p2.trim(), ClientContext.intToStr(p3));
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
		return ((ep == null) || ((l < 1) && !ep.isActive())) ? "" : ep.callId;
	}

	/** OPTIONS to a peer (or the server when p1 is empty), p2 header lines to add; the answer comes as a CAPABILITY event */
	public boolean API_CapabilityRequest(String p1, String p2)
	{
		String h = p2 == null ? "" : p2.trim().replace("\r\n", "\n").replace("\n", "\r\n");
		return messagingCommand(-1, "options", (p1 == null ? "" : p1.trim()) + "\n\n" + (h.length() > 0 ? h + "\r\n" : ""));
	}

	/** subscribes to the dialog event package of each URI in the list */
	public boolean API_CheckBLF(String p1)
	{
		if ((p1 == null) || (p1.trim().length() < 1)) return false;
		return messagingCommand(-1, "subscribe", "dialog\n3600\n" + p1);
	}

	/** subscribes to the presence of each URI in the list (comma, semicolon or space between them) */
	public boolean API_CheckPresence(String p1)
	{
		if ((p1 == null) || (p1.trim().length() < 1)) return false;
		return messagingCommand(-1, "subscribe", "presence\n3600\n" + p1);
	}

	/** subscribes to the account's message-summary (p1 0 ends the subscription) */
	public boolean API_CheckVoicemail(int p1)
	{
		return messagingCommand(-1, "subscribe", "message-summary\n" + (p1 == 0 ? "0" : "3600") + "\n");
	}

	public boolean API_ClearCredentials()
	{
		if (common == null) return false;
		if ((mainthread != null) && (mainthread.regState == 2))
		{
			// the engine unregisters with the account, so it is cleared once that is done
			API_Unregister();
			long until = ClientContext.now() + 3000;
			while ((mainthread.regState == 2 || mainthread.regState == 4) && (ClientContext.now() < until)) ClientContext.sleepMs(20);
		}
		common.username = "";
		common.password = "";
		common.passwordHash = "";
		common.authusername = "";
		return true;
	}

	public boolean API_Conf(String p1)
	{
		return API_ConfEx(-1, p1, false);
	}

	public boolean API_ConfEx(int p1, String p2, boolean p3)
	{
		if ((mainthread == null) || (p2 == null) || (p2.length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_CONFERENCE, null, p1, p2, p3 ? "1" : "0");
		return true;
	}

	public boolean API_CredentialsChanged(String p1, String p2)
	{
		if (common == null) return false;
		return !SignalingHandler.hostOf(p1).equalsIgnoreCase(SignalingHandler.hostOf(common.serveraddress)) || !p2.equals(common.password);
	}

	public boolean API_DelContact(String p1)
	{
		return common.delContact(p1);
	}

	public boolean API_DelSettings(int p1)
	{
		return common.deleteSettings(p1);
	}

	public boolean API_Dtmf(int p1, String p2)
	{
		if ((p2 == null) || (p2.length() < 1)) return false;
		return lineCommand(SignalingHandler.CMD_DTMF, p1, p2, "", -2);
	}

	public void API_Exit()
	{
		API_Stop(false);
	}

	public void API_ExitEx()
	{
		SaveSettings();
		API_Stop(false);
	}

	public boolean API_Forward(int p1, String p2)
	{
		if ((p2 == null) || (p2.length() < 1)) return false;
		return lineCommand(SignalingHandler.CMD_FORWARD, p1, p2, "", Endpoint.STATE_INCOMING);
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

	public String API_GetAudioDeviceList(int p1)
	{
		return common == null ? "" : Endpoint.audioDeviceList(common, p1);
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

	public String API_GetCallerID(int p1)
	{
		Endpoint ep = line(p1);
		return ep == null ? "" : ep.peerNumber;
	}

	public String API_GetCallerID(int p1, int p2)
	{
		// mode 1: the display name, 2: the whole URI, else the number
		Endpoint ep = line(p1);
		if (ep == null) return "";
		if (p2 == 1) return ep.peerDisplay;
		if (p2 == 2) return ep.remoteUri;
		return ep.peerNumber;
	}

	public String API_GetConfigHash()
	{
		return common.getConfigHash();
	}

	public String API_GetContact(String p1)
	{
		return common.getContact(p1);
	}

	public String API_GetContactName(String p1)
	{
		return common.getContactField(p1, PhoneCore.C_NAME);
	}

	public String API_GetContactPhone(String p1)
	{
		return common.getContactField(p1, PhoneCore.C_PHONE);
	}

	public String API_GetContactPresence(String p1)
	{
		return contactPresence(p1, PhoneCore.C_PRESENCE, 0);
	}

	public String API_GetContactPresenceStr(String p1)
	{
		return contactPresence(p1, PhoneCore.C_PRESENCETEXT, 1);
	}

	/** a contact's presence field, else what the engine learned for a watched URI that is no contact */
	String contactPresence(String uri, int field, int index)
	{
		String v = common.getContactField(uri, field);
		if ((v.length() > 0) || (mainthread == null) || (uri == null)) return v;
		String[] p = mainthread.presence.get(SignalingHandler.presenceKey(uri));
		return p == null ? "" : p[index];
	}

	public String API_GetContactSIP(String p1)
	{
		return common.getContactField(p1, PhoneCore.C_SIP);
	}

	public String API_GetContactSpeedDial(String p1)
	{
		return common.getContactField(p1, PhoneCore.C_SPEEDDIAL);
	}

	public String API_GetContacts()
	{
		return common.getContacts();
	}

	public String API_GetDeviceID()
	{
		return common.getDeviceId();
	}

	public String API_GetDiscReasonText(String p1)
	{
		return SignalingHandler.reasonText(ClientContext.parseInt(p1 == null ? "" : p1.trim(), -1));
	}

	public String API_GetIncomingDisplay(int p1)
	{
		Endpoint ep = line(p1);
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
	public String API_GetLastRecSIPMessage(String p1)
	{
		return mainthread == null ? "" : mainthread.receivedMessage("", p1 == null ? "" : p1.trim(), 0);
	}

	public int API_GetLine()
	{
		return mainthread == null ? -1 : mainthread.currentLine;
	}

	public String API_GetLineDetails(int p1)
	{
		Endpoint ep = line(p1);
		return ep == null ? "" : ep.callDetails();
	}

	public int API_GetLineStatus(int p1)
	{
		Endpoint ep = line(p1);
		return ep == null ? 0 : ep.state;
	}

	public String API_GetLineStatusText(int p1)
	{
		Endpoint ep = line(p1);
		return ep == null ? "Idle" : ep.stateText();
	}

	public String API_GetMAC()
	{
		return common.getMac();
	}

	public String API_GetParameter(String p1)
	{
		return (common == null) ? "" : common.getParameter(p1);
	}

	public String API_GetPresenceStatus()
	{
		return common == null ? "" : common.presenceStatus;
	}

	public String API_GetRegFailReason(boolean p1)
	{
		return mainthread == null ? "" : mainthread.regFailReason;
	}

	/** a header of the line's last received message (with no call on it: of the last message received) */
	public String API_GetSIPHeader(int p1, String p2)
	{
		if ((mainthread == null) || (p2 == null)) return "";
		return SignalingHandler.header(mainthread.receivedMessage(lineCallId(p1), "", 0), p2.trim());
	}

	/** the line's last received message of a type (SignalingHandler.MESSAGE_TYPES, 0 any); waits up to p2 ms for one */
	public String API_GetSIPMessage(int p1, int p2, int p3)
	{
		if ((mainthread == null) || (p3 < 0) || (p3 >= SignalingHandler.MESSAGE_TYPES.length)) return "";
		return mainthread.receivedMessage(lineCallId(p1), SignalingHandler.MESSAGE_TYPES[p3], Math.max(0, p2));
	}

	/** the status text of line p1, or of the stack for 0 and below */
	public String API_GetStatus(int p1)
	{
		return p1 > 0 ? API_GetLineStatusText(p1) : common.getStatusText();
	}

	/** the status text of connection (line) p2 when given, else as API_GetStatus(p1) */
	public String API_GetStatus(int p1, int p2)
	{
		return API_GetStatus(p2 > 0 ? p2 : p1);
	}

	/** the state of line p1, or the stack's activity (0 idle .. 4 speaking) for 0 and below */
	public int API_GetStatusId(int p1)
	{
		return p1 > 0 ? API_GetLineStatus(p1) : common.activityLevel();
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
		for (int i = 1; (mainthread != null) && ((ep == null) || !ep.videoOn) && (i <= SignalingHandler.MAX_LINES); i++)
		{
			if ((mainthread.lines[i] != null) && mainthread.lines[i].videoOn) ep = mainthread.lines[i];
		}
		return ep;
	}

	public synchronized String API_GetVideoRTPAddrForPlayback()
	{
		if (common == null) return "";
		Endpoint ep = videoLine();
		if (rtspServer == null)
		{
			SimpleTcpServer server = new SimpleTcpServer(common, ep, new ConnectionHandler(common, ep), ClientContext.parseInt(common.getParameter("rtspport"), 0));
			if (server.port < 1) return "";
			server.start();
			rtspServer = server;
		}
		if (ep != null) rtspServer.endpoint = ep;
		return "rtsp://127.0.0.1:" + ClientContext.intToStr(rtspServer.port);
	}

	public int API_GetVolume(int p1)
	{
		if ((common == null) || (p1 < 0) || (p1 > 2)) return -1;
		return common.volumes[p1];
	}

	public String API_GetWorkdir()
	{
		return common.getWorkDir();
	}

	public String API_HTTPGet(String p1)
	{
		String s = common.httpRequest(p1, null, null);
		return s == null ? "" : s;
	}

	/** a GET to the configured server URL (serviceurl) telling it the account is alive; true when it answers 2xx */
	public boolean API_HTTPKeepAlive()
	{
		if ((common == null) || (common.serviceUrl.length() < 1)) return false;
		String url = common.serviceUrl + (common.serviceUrl.indexOf('?') >= 0 ? "&" : "?") + "keepalive=1&user=" + PhoneCore.urlEncode(common.username);
		return common.httpRequest(url, null, null) != null;
	}

	public boolean API_HTTPPost(String p1, String p2)
	{
		return common.httpRequest(p1, p2 == null ? "" : p2, null) != null;
	}

	/** a GET, or a POST of p2 when it is not empty */
	public String API_HTTPReq(String p1, String p2)
	{
		String s = common.httpRequest(p1, (p2 == null) || (p2.length() < 1) ? null : p2, null);
		return s == null ? "" : s;
	}

	public boolean API_HTTPReqAsync(String p1, String p2)
	{
		return common.httpRequestAsync(p1, (p2 == null) || (p2.length() < 1) ? null : p2);
	}

	public boolean API_Hangup()
	{
		return API_Hangup(-1, "");
	}

	public boolean API_Hangup(int p1)
	{
		return API_Hangup(p1, "");
	}

	public boolean API_Hangup(int p1, String p2)
	{
		return lineCommand(SignalingHandler.CMD_HANGUP, p1, p2 == null ? "" : p2, "", -1);
	}

	public int API_HiddenLine()
	{
		// the highest line, kept out of the window's line buttons
		return mainthread == null ? -1 : SignalingHandler.MAX_LINES;
	}

	public boolean API_Hold(int p1, boolean p2)
	{
		return lineCommand(SignalingHandler.CMD_HOLD, p1, p2 ? "1" : "0", "", -2);
	}

	public boolean API_HoldChange(int p1)
	{
		Endpoint ep = line(p1);
		if (ep == null) return false;
		return API_Hold(p1, !ep.localHold);
	}

	public boolean API_Ignore(int p1)
	{
		return lineCommand(SignalingHandler.CMD_IGNORE, p1, "", "", Endpoint.STATE_INCOMING);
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

	public int API_IsMuted(int p1)
	{
		Endpoint ep = line(p1);
		return ep == null ? 0 : ep.muteMask;
	}

	public int API_IsOnHold(int p1)
	{
		Endpoint ep = line(p1);
		if ((ep == null) || !ep.isSpeaking()) return 0;
		return ep.localHold ? 1 : (ep.remoteHold ? 2 : 0);
	}

	/** the engine runs, and is registered or linked when a server is set */
	public boolean API_IsOnline()
	{
		if (!common.isReady() || (mainthread == null) || !mainthread.signalingActive) return false;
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

	public String API_LoadFile(String p1)
	{
		return common.loadFile(p1);
	}

	public boolean API_LoadFileRemote(String p1)
	{
		return common.loadFileRemote(p1);
	}

	public String API_LoadFileRemoteSync(String p1)
	{
		return common.loadFileRemoteSync(p1);
	}

	public boolean API_MuteEx(int p1, boolean p2, int p3)
	{
		Endpoint ep = line(p1);
		if (ep == null) return false;
		ep.setMute(p2, p3);
		return true;
	}

	public boolean API_NATKeepAlive(String p1)
	{
		if ((mainthread == null) || (p1 == null) || (p1.length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_NAT_KEEPALIVE, null, -1, p1, "");
		return true;
	}

	public boolean API_NeedRatingRequest()
	{
		return common.needRatingRequest();
	}

	public boolean API_NewUser(String p1)
	{
		API_ClearCredentials(); // unregisters the old account first
		return common.newUser(p1);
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

	public boolean API_PlaySound(int p1, String p2, int p3, boolean p4, boolean p5, boolean p6, int p7, String p8, boolean p9)
	{
		// into the line's call while it has media, else to the ring (or speaker) device; "" stops
		if (common == null) return false;
		Endpoint ep = line(p1);
		boolean inCall = (ep != null) && ep.isSpeaking();
		if ((p2 == null) || (p2.length() < 1))
		{
			if (inCall) ep.queueSound(null, false);
			Endpoint.devicePlayId++;
			return true;
		}
		byte[] pcm = Endpoint.soundFor(common, p2, p6);
		if (pcm == null) return false;
		Endpoint.scale(pcm, pcm.length, p7 < 0 ? common.volumes[2] : p7);
		if (inCall)
		{
			ep.queueSound(pcm, p5);
			return true;
		}
		return Endpoint.playOnDevice(common, pcm, p5);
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
	public boolean API_PushContactlist(String p1)
	{
		return common.setContacts(p1, false);
	}

	public boolean API_ReStart()
	{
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
			for (String f : common.recFiles) new FtpUploadThread(f, "", common, 3, true).start();
			common.recFiles.clear();
		}
		return true;
	}

	public boolean API_Record(int p1)
	{
		// 1 starts recording the current line's call into the work folder, 0 stops it
		Endpoint ep = line(-1);
		if ((ep == null) || !ep.isActive()) return false;
		if (p1 > 0) return ep.startRecording(1, "");
		ep.stopRecording();
		return true;
	}

	public boolean API_Register()
	{
		if ((mainthread == null) || (common == null) || (common.username.length() < 1)) return false;
		mainthread.handleCommand(SignalingHandler.CMD_REGISTER, null, -1, "", "");
		return true;
	}

	public boolean API_Register(String p1, String p2, String p3, String p4, String p5, boolean p6)
	{
		if (!setCredentials(p1, p2, p3, "", p5)) return false;
		if ((p4 != null) && (p4.length() > 0)) common.serveraddress = p4;
		int outcomes = mainthread == null ? 0 : mainthread.regOutcomes;
		if (!API_Register()) return false;
		if (p6) return true;
		// waits for this registration's outcome (an earlier failure's state must not end the wait)
		long until = ClientContext.now() + 10000;
		while ((mainthread.regOutcomes == outcomes) && (ClientContext.now() < until)) ClientContext.sleepMs(20);
		return mainthread.regState == 2;
	}

	public boolean API_RegisterEx(String p1)
	{
		if ((common == null) || (p1 == null) || (p1.length() < 1)) return false;
		// sip:user:password@server[:port] or user@server
		String u = p1.startsWith("sip:") ? p1.substring(4) : p1;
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

	public boolean API_Reject(int p1)
	{
		return lineCommand((common.rejectMode == 1) ? CallCodes.CMD_REJECT_DECLINE : 3, p1, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_RejectEx(int p1, String p2)
	{
		return lineCommand(SignalingHandler.CMD_REJECT_TEXT, p1, p2 == null ? "" : p2, "", Endpoint.STATE_INCOMING);
	}

	public boolean API_SaveFile(String p1, String p2)
	{
		return common.saveFile(p1, p2, false);
	}

	public boolean API_SaveFileRaw(String p1, String p2)
	{
		return common.saveFile(p1, p2, true);
	}

	public boolean API_SaveFileRemote(String p1, String p2)
	{
		return common.saveFileRemote(p1, p2);
	}

	/** a chat MESSAGE with text p2; p3 is "peer[,content type]", an empty peer is the peer of line p1's call */
	public boolean API_SendChat(int p1, String p2, String p3)
	{
		String[] props = (p3 == null ? "" : p3).split(",", 2);
		Endpoint ep = line(p1);
		if ((p2 == null) || ((props[0].trim().length() < 1) && ((ep == null) || !ep.isActive()))) return false;
		String type = (props.length > 1) && (props[1].trim().length() > 0) ? props[1].trim() : "text/plain;charset=UTF-8";
		return messagingCommand(p1, "chat", props[0].trim() + "\n" + type + "\n" + p2);
	}

	/** the RFC 3994 is-composing state to a peer: p2 is "peer[,active|idle]", an empty peer is the peer of line p1's call */
	public boolean API_SendChatIsComposing(int p1, String p2)
	{
		String[] v = (p2 == null ? "" : p2).split(",", 2);
		Endpoint ep = line(p1);
		if ((v[0].trim().length() < 1) && ((ep == null) || !ep.isActive())) return false;
		return messagingCommand(p1, "composing", v[0].trim() + "\n" + (v.length > 1 ? v[1].trim() : "active"));
	}

	/** sends the text as a request (to its request URI, or the server when one is set) */
	public boolean API_SendSIP(String p1)
	{
		if ((p1 == null) || (p1.trim().indexOf(" sip") < 1)) return false;
		return messagingCommand(-1, "sip", p1.trim());
	}

	/** sends one RTP packet of the host's encoded video on the video line's socket to the peer */
	public boolean API_SendVideoRTP(byte[] p1, int p2)
	{
		Endpoint ep = videoLine();
		UdpEndpoint socket = ep == null ? null : ep.videoRtp;
		if ((socket == null) || !ep.videoOn || (p1 == null) || (p2 < 12) || (p2 > p1.length)) return false;
		return socket.sendPacket(ep.remoteVideoHost, ep.remoteVideoPort, p1, p2, ep);
	}

	public boolean API_SetAudioDevice(int p1, String p2)
	{
		return (common != null) && Endpoint.setAudioDevice(common, p1, p2);
	}

	public boolean API_SetAudioDevice(int p1, String p2, int p3)
	{
		// state 0 puts the subsystem back on the default device
		if (p3 > 0) return API_SetAudioDevice(p1, p2);
		return API_SetAudioDevice(p1, "");
	}

	public boolean API_SetBlacklist(String p1)
	{
		return common.setBlacklist(p1);
	}

	public boolean API_SetContact(String p1, String p2)
	{
		return common.setContact(p1, p2);
	}

	public boolean API_SetContactName(String p1, String p2)
	{
		return common.setContactField(p1, PhoneCore.C_NAME, p2);
	}

	public boolean API_SetContactPhone(String p1, String p2)
	{
		return common.setContactField(p1, PhoneCore.C_PHONE, p2);
	}

	public boolean API_SetContactSIP(String p1, String p2)
	{
		return common.setContactField(p1, PhoneCore.C_SIP, p2);
	}

	public boolean API_SetContactSpeedDial(String p1, String p2)
	{
		return common.setContactField(p1, PhoneCore.C_SPEEDDIAL, p2);
	}

	public boolean API_SetContactStatus(String p1, String p2)
	{
		return common.setContactField(p1, PhoneCore.C_STATUS, p2);
	}

	/** replaces the contacts with those given */
	public boolean API_SetContacts(String p1)
	{
		return common.setContacts(p1, true);
	}

	/** the account set (by parameters or setCredentials) takes effect: a running engine registers with it */
	public boolean API_SetCredentials()
	{
		if ((common == null) || (common.username.length() < 1)) return false;
		return (mainthread == null) || (common.serveraddress.length() < 1) || API_Register();
	}

	public boolean API_SetCredentials(String p1, String p2, String p3)
	{
		return setCredentials(p1, p2, p3, "", "");
	}

	public boolean API_SetCredentials(String p1, String p2, String p3, String p4, String p5)
	{
		return setCredentials(p1, p2, p4, p3, p5);
	}

	public boolean API_SetCredentialsMD5(String p1, String p2, String p3, String p4)
	{
		if ((common == null) || (p1 == null) || (p1.length() < 1)) return false;
		setCredentials(p1, "", p3, p4, "");
		common.passwordHash = p2 == null ? "" : p2;
		return true;
	}

	public boolean API_SetLine(int p1)
	{
		if ((mainthread == null) || (p1 < 1) || (p1 > SignalingHandler.MAX_LINES)) return false;
		mainthread.currentLine = p1;
		return true;
	}

	public boolean API_SetLineEx(String p1)
	{
		return API_SetLine(ClientContext.parseInt(p1 == null ? "" : p1.trim(), -1));
	}

	public boolean API_SetParameter(String p1, String p2)
	{
		return (common != null) && common.setParameter(p1, p2);
	}

	/** several parameters as <name>value</name> elements */
	public boolean API_SetParameters(String p1)
	{
		return common.setParameters(p1);
	}

	/** sets the own status text; the engine publishes it and notifies the watchers */
	public boolean API_SetPresenceStatus(String p1)
	{
		if ((common == null) || (p1 == null) || (p1.trim().length() < 1)) return false;
		common.presenceStatus = p1.trim();
		messagingCommand(-1, "status", "");
		return true;
	}

	/**
	 * adds the header "Name: value" to the outgoing requests of a type (SignalingHandler.MESSAGE_TYPES, 0 every type);
	 * it replaces a header of that name set before; "Name:" drops it, "" drops every header of the type
	 */
	public boolean API_SetSIPHeader(int p1, String p2)
	{
		if ((common == null) || (p2 == null) || (p1 < 0) || (p1 >= SignalingHandler.MESSAGE_TYPES.length)) return false;
		String type = SignalingHandler.MESSAGE_TYPES[p1];
		String h = p2.trim();
		if (h.length() < 1)
		{
			common.sipHeaders.remove(type);
			return true;
		}
		int c = h.indexOf(':');
		if (c < 1) return false;
		String name = h.substring(0, c).trim().toLowerCase() + ":";
		StringBuilder sb = new StringBuilder();
		String old = common.sipHeaders.get(type);
		for (String row : (old == null ? "" : old).split("\r\n"))
		{
			if ((row.length() > 0) && !row.toLowerCase().startsWith(name)) sb.append(row).append("\r\n");
		}
		if (h.substring(c + 1).trim().length() > 0) sb.append(h).append("\r\n");
		common.sipHeaders.put(type, sb.toString());
		return true;
	}

	public boolean API_SetSSID(String p1)
	{
		return common.setSsid(p1);
	}

	public boolean API_SetVolume(int p1, int p2)
	{
		// type 0 microphone, 1 speaker, 2 ring and sounds; level 0 to 100
		if ((common == null) || (p2 < 0) || (p2 > 2) || (p1 < 0) || (p1 > 100)) return false;
		common.volumes[p2] = p1;
		return true;
	}

	public boolean API_SetVolumeIn(int p1)
	{
		return API_SetVolume(p1, 0);
	}

	public boolean API_SetVolumeOut(int p1)
	{
		return API_SetVolume(p1, 1);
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

	public boolean API_StartRing(int p1)
	{
		if (common == null) return false;
		return common.startRing(p1 < 1 && mainthread != null ? mainthread.currentLine : p1);
	}

	public boolean API_StartStack()
	{
		try
		{
			if (common == null)
			{
				common = new PhoneCore();
				common.attachStack(this);
			}
			if ((mainthread != null) && !mainthread.ended) return true;
			common.loadSettings();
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

	public void API_Stop(boolean p1)
	{
		try
		{
			if (mainthread != null)
			{
				mainthread.handleCommand(SignalingHandler.CMD_STOP, null, -1, noUnregister ? "0" : "1", "");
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
			if (p1) System.exit(0);
		}
		catch (Throwable t)
		{
			common.logException(2, "stack stop", t);
		}
	}

	public boolean API_StopRing(int p1)
	{
		if (common == null) return false;
		return common.stopRing(p1 < 1 && mainthread != null ? mainthread.currentLine : p1);
	}

	/** ends the video stream p1 (the stream of addVideo, else the video line's) */
	public boolean API_StopVideo(int p1)
	{
		Endpoint ep = videoLine();
		for (int i = 1; (mainthread != null) && (i <= SignalingHandler.MAX_LINES); i++)
		{
			if ((mainthread.lines[i] != null) && mainthread.lines[i].videoOn && (mainthread.lines[i].videoStream == p1)) ep = mainthread.lines[i];
		}
		if ((ep == null) || !ep.videoOn) return false;
		mainthread.handleCommand(SignalingHandler.CMD_VIDEO_STOP, ep, ep.line, "", "");
		return true;
	}

	public boolean API_StreamSoundBuff(int p1, int p2, byte[] p3, int p4)
	{
		if ((p3 == null) || (p4 < 1)) return false;
		return API_StreamSoundStream(p1, p2, new java.io.ByteArrayInputStream(p3, 0, Math.min(p4, p3.length)));
	}

	public boolean API_StreamSoundStream(int p1, int p2, InputStream p3)
	{
		Endpoint ep = line(p1);
		if ((ep == null) || !ep.isSpeaking() || (p3 == null)) return false;
		return ep.streamSound(p3, p2);
	}

	/** the engine and the log writer run */
	public boolean API_Test()
	{
		return (mainthread != null) && mainthread.isAlive() && mainthread.signalingActive && (common.logWriter != null) && common.logWriter.isAlive();
	}

	public String API_TestEcho(String p1)
	{
		return p1 == null ? "" : p1;
	}

	public boolean API_Transfer(int p1, String p2)
	{
		if ((p2 == null) || (p2.length() < 1)) return false;
		return lineCommand(SignalingHandler.CMD_TRANSFER, p1, p2, "", -2);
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
		return "VAD," + ClientContext.intToStr(ep == null ? 0 : ep.line)
			+ ",local," + (up == null ? "none,Unknown" : (up.isTalking() ? "talk," : "silence,") + up.describeStatus().replace(",", ""))
			+ "," + ClientContext.longToStr(common.uplinkLevelCount > 0 ? common.uplinkLevelSum / common.uplinkLevelCount : 0) + "," + ClientContext.intToStr(common.uplinkLevelMax)
			+ ",remote," + (down == null ? "none,Unknown" : (down.isTalking() ? "talk," : "silence,") + down.describeStatus().replace(",", ""))
			+ "," + ClientContext.longToStr(common.downlinkLevelCount > 0 ? common.downlinkLevelSum / common.downlinkLevelCount : 0) + "," + ClientContext.intToStr(common.downlinkLevelMax);
	}

	/** the host's answer to incoming video, as the incoming call window's "Accept video" box gives it */
	public void API_VideoAccept(int p1, boolean p2)
	{
		if (common == null) return;
		common.incomingVideoRejected = !p2;
		common.videoAcceptedTime = p2 ? PhoneCore.getTickCount() : 0;
		common.videoRejectedTime = p2 ? 0 : PhoneCore.getTickCount();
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
		if ((ep != null) && (ep.videoPayload >= 0)) return ep.videoPayload;
		return ClientContext.parseInt(common == null ? "" : common.getParameter("videopayload"), 126);
	}

	public boolean API_VoiceRecord(int p1, int p2, String p3)
	{
		// mode 0 stops, 1 records to p3 (a file or folder; "" the work folder), 2 also uploads at the end
		Endpoint ep = line(p1);
		if ((ep == null) || !ep.isActive()) return false;
		if (p2 <= 0)
		{
			ep.stopRecording();
			return true;
		}
		return ep.startRecording(p2, p3);
	}

	public void API_WaitFor()
	{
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
