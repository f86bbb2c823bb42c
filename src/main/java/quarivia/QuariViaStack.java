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
		common.credentialsApplied = true;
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
		return false;
	}

	public boolean API_AddLog(String p1)
	{
		return false;
	}

	public boolean API_AddLog(int p1, String p2)
	{
		return false;
	}

	public boolean API_AddToBlacklist(String p1)
	{
		return false;
	}

	public boolean API_AddVideo(int p1, int p2)
	{
		return false;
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

	public boolean API_CapabilityRequest(String p1, String p2)
	{
		return false;
	}

	public boolean API_CheckBLF(String p1)
	{
		return false;
	}

	public boolean API_CheckPresence(String p1)
	{
		return false;
	}

	public boolean API_CheckVoicemail(int p1)
	{
		return false;
	}

	public boolean API_ClearCredentials()
	{
		if (common == null) return false;
		if ((mainthread != null) && (mainthread.regState == 2)) API_Unregister();
		common.username = "";
		common.password = "";
		common.passwordHash = "";
		common.authusername = "";
		common.credentialsApplied = false;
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
		return false;
	}

	public boolean API_DelSettings(int p1)
	{
		return false;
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

	public String API_GetAddress()
	{
		return "";
	}

	public String API_GetAltWorkdir()
	{
		return "";
	}

	public String API_GetAudioDeviceList(int p1)
	{
		return "";
	}

	public String API_GetBindir()
	{
		return "";
	}

	public String API_GetBlacklist()
	{
		return "";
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
		return "";
	}

	public String API_GetContact(String p1)
	{
		return "";
	}

	public String API_GetContactName(String p1)
	{
		return "";
	}

	public String API_GetContactPhone(String p1)
	{
		return "";
	}

	public String API_GetContactPresence(String p1)
	{
		return "";
	}

	public String API_GetContactPresenceStr(String p1)
	{
		return "";
	}

	public String API_GetContactSIP(String p1)
	{
		return "";
	}

	public String API_GetContactSpeedDial(String p1)
	{
		return "";
	}

	public String API_GetContacts()
	{
		return "";
	}

	public String API_GetDeviceID()
	{
		return "";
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
		return "";
	}

	public String API_GetLastRecInvite()
	{
		return common == null ? "" : common.lastRecInvite;
	}

	public String API_GetLastRecSIPMessage(String p1)
	{
		return "";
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
		return "";
	}

	public String API_GetParameter(String p1)
	{
		return (common == null) ? "" : common.getParameter(p1);
	}

	public String API_GetPresenceStatus()
	{
		return "";
	}

	public String API_GetRegFailReason(boolean p1)
	{
		return mainthread == null ? "" : mainthread.regFailReason;
	}

	public String API_GetSIPHeader(int p1, String p2)
	{
		return "";
	}

	public String API_GetSIPMessage(int p1, int p2, int p3)
	{
		return "";
	}

	public String API_GetStatus(int p1)
	{
		return "";
	}

	public String API_GetStatus(int p1, int p2)
	{
		return "";
	}

	public int API_GetStatusId(int p1)
	{
		return -1;
	}

	public String API_GetVersion()
	{
		return "";
	}

	public String API_GetVideoRTPAddrForPlayback()
	{
		return "";
	}

	public int API_GetVolume(int p1)
	{
		return -1;
	}

	public String API_GetWorkdir()
	{
		return "";
	}

	public String API_HTTPGet(String p1)
	{
		return "";
	}

	public boolean API_HTTPKeepAlive()
	{
		return false;
	}

	public boolean API_HTTPPost(String p1, String p2)
	{
		return false;
	}

	public String API_HTTPReq(String p1, String p2)
	{
		return "";
	}

	public boolean API_HTTPReqAsync(String p1, String p2)
	{
		return false;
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

	public int API_IsEncrypted()
	{
		return -1;
	}

	public boolean API_IsIncomingVideo()
	{
		return false;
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

	public boolean API_IsOnline()
	{
		return false;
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
		return "";
	}

	public boolean API_LoadFileRemote(String p1)
	{
		return false;
	}

	public String API_LoadFileRemoteSync(String p1)
	{
		return "";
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
		return false;
	}

	public boolean API_NewUser(String p1)
	{
		return false;
	}

	public void API_NoUnregister()
	{
		noUnregister = true;
	}

	public boolean API_NumExists()
	{
		return false;
	}

	public boolean API_PlaySound(int p1, String p2, int p3, boolean p4, boolean p5, boolean p6, int p7, String p8, boolean p9)
	{
		return false;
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

	public boolean API_PushContactlist(String p1)
	{
		return false;
	}

	public boolean API_ReStart()
	{
		API_Stop(false);
		return API_StartStack();
	}

	public boolean API_RecFiles_Clear()
	{
		return false;
	}

	public boolean API_RecFiles_Del()
	{
		return false;
	}

	public boolean API_RecFiles_Upload()
	{
		return false;
	}

	public boolean API_Record(int p1)
	{
		return false;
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
		if (!API_Register()) return false;
		if (p6) return true;
		long until = ClientContext.now() + 10000;
		while ((mainthread != null) && (mainthread.regState <= 1) && (ClientContext.now() < until)) ClientContext.sleepMs(20);
		return (mainthread != null) && (mainthread.regState == 2);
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
		return lineCommand((common.rejectMode == 1) ? 25 : 3, p1, "", "", Endpoint.STATE_INCOMING);
	}

	public boolean API_RejectEx(int p1, String p2)
	{
		return lineCommand(SignalingHandler.CMD_REJECT_TEXT, p1, p2 == null ? "" : p2, "", Endpoint.STATE_INCOMING);
	}

	public boolean API_SaveFile(String p1, String p2)
	{
		return false;
	}

	public boolean API_SaveFileRaw(String p1, String p2)
	{
		return false;
	}

	public boolean API_SaveFileRemote(String p1, String p2)
	{
		return false;
	}

	public boolean API_SendChat(int p1, String p2, String p3)
	{
		return false;
	}

	public boolean API_SendChatIsComposing(int p1, String p2)
	{
		return false;
	}

	public boolean API_SendSIP(String p1)
	{
		return false;
	}

	public boolean API_SendVideoRTP(byte[] p1, int p2)
	{
		return false;
	}

	public boolean API_SetAudioDevice(int p1, String p2)
	{
		return false;
	}

	public boolean API_SetAudioDevice(int p1, String p2, int p3)
	{
		return false;
	}

	public boolean API_SetBlacklist(String p1)
	{
		return false;
	}

	public boolean API_SetContact(String p1, String p2)
	{
		return false;
	}

	public boolean API_SetContactName(String p1, String p2)
	{
		return false;
	}

	public boolean API_SetContactPhone(String p1, String p2)
	{
		return false;
	}

	public boolean API_SetContactSIP(String p1, String p2)
	{
		return false;
	}

	public boolean API_SetContactSpeedDial(String p1, String p2)
	{
		return false;
	}

	public boolean API_SetContactStatus(String p1, String p2)
	{
		return false;
	}

	public boolean API_SetContacts(String p1)
	{
		return false;
	}

	public boolean API_SetCredentials()
	{
		if ((common == null) || (common.username.length() < 1)) return false;
		common.credentialsApplied = true;
		return true;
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

	public boolean API_SetParameters(String p1)
	{
		return false;
	}

	public boolean API_SetPresenceStatus(String p1)
	{
		return false;
	}

	public boolean API_SetSIPHeader(int p1, String p2)
	{
		return false;
	}

	public boolean API_SetSSID(String p1)
	{
		return false;
	}

	public boolean API_SetVolume(int p1, int p2)
	{
		return false;
	}

	public boolean API_SetVolumeIn(int p1)
	{
		return false;
	}

	public boolean API_SetVolumeOut(int p1)
	{
		return false;
	}

	public int API_ShouldReset()
	{
		return -1;
	}

	public boolean API_ShouldResetBeforeCall()
	{
		return false;
	}

	public void API_Start()
	{
		API_StartStack();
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

	public boolean API_StopVideo(int p1)
	{
		return false;
	}

	public boolean API_StreamSoundBuff(int p1, int p2, byte[] p3, int p4)
	{
		return false;
	}

	public boolean API_StreamSoundStream(int p1, int p2, InputStream p3)
	{
		return false;
	}

	public boolean API_Test()
	{
		return false;
	}

	public String API_TestEcho(String p1)
	{
		return "";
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

	public boolean API_Unsubscribe()
	{
		return false;
	}

	public String API_VAD()
	{
		return "";
	}

	public void API_VideoAccept(int p1, boolean p2)
	{
		
	}

	public boolean API_VideoDisplayAccept()
	{
		return false;
	}

	public String API_VideoGetCodec()
	{
		return "";
	}

	public String API_VideoGetCointainer()
	{
		return "";
	}

	public int API_VideoGetPayload()
	{
		return -1;
	}

	public boolean API_VoiceRecord(int p1, int p2, String p3)
	{
		return false;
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
		
	}
}
