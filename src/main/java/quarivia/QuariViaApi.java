package quarivia;

import java.io.InputStream;

/**
 * A facade over QuariViaStack. Nearly every call first checks that the stack exists, and often the
 * core as well, then falls back to a fixed default such as false, "", 0 or -1 instead of throwing.
 */
public class QuariViaApi {
	public QuariViaStack stack=null;
	public PhoneCore common = null;
	/**
	 * The last constructed instance; each constructor call replaces it.
	 */
	private static QuariViaApi instance = null;
	StringBuilder logBuffer=null;

	/**
	 * Registers this object as the shared instance.
	 */
	public QuariViaApi(){
		// Every construction replaces the shared instance, so getInstance returns whichever object
		// was built last.
		instance=this;
	};

	/**
	 * Initializes the QuariVia SIP stack.
	 */
	public boolean initStack(){
		// The stack and core are created only if missing, so repeat calls keep the existing
		// objects and only rebind the thread id to the current caller.
		try{
			if(stack==null){
				stack=new QuariViaStack();
			}
			if(stack.common==null){
				stack.common= new PhoneCore();
				// The core is bound to the stack right after it is created, before anything else
				// reads stack.common.
				stack.common.attachStack(stack);
			}
			// The thread id records the calling thread each time; calling this from another thread
			// moves ownership to that thread.
			stack.common.threadId=Thread.currentThread().getId();
			// Keeps this.common pointing at the same core as the stack, so that both paths in
			// getCommon agree.
			this.common=stack.common;
			return true;
		}
		catch(Throwable tr){
			logError(1, "SIPStack Init", tr);
			return false;
		}
	}

	/**
	 * Initializes and starts the QuariVia SIP API.
	 */
	public boolean initAndStartStack(){
		try{
			if(stack==null){
				stack=new QuariViaStack();
			}

			if(stack.common==null){
				stack.common= new PhoneCore();
				stack.common.attachStack(stack);
			}
			stack.common.threadId=Thread.currentThread().getId();
			this.common=stack.common;			
			// API_Start runs only after the core exists and is attached; an exception in either
			// step is logged and gives false, as does a failed start.
			return stack.API_Start();
		}
		catch(Throwable tr){
			logError(1, "SIPStack Start", tr);
			return false;
		}
	}

	/**
	 * Starts the SIP API stack.
	 * Returns false if the stack has not been created.
	 */
	public boolean startStackOnly(){
		// Unlike initAndStartStack, this never creates the stack.
		if(stack==null) return false;
		return stack.API_StartStack();
	}

	/**Get the instance of the internal data processing class, creating it if missing. */
	public PhoneCore getCommon(){
		// With a stack, the core lives on the stack. Without one, a separate core is kept in
		// this.common and attached to a null stack.
		if(stack!=null){
			if(stack.common!=null)
				return stack.common;
			else{
				stack.common=new PhoneCore();
				stack.common.threadId=Thread.currentThread().getId();
				stack.common.attachStack(stack);
				return stack.common;
			}
		}
		else{
			if(common!=null)
				return common;
			common=new PhoneCore();
			common.threadId=Thread.currentThread().getId();
			common.attachStack(stack);
			return common;
		}
	}

	/**
	 * Get the shared instance of QuariViaApi class, creating it if missing.
	 */
	public static QuariViaApi getInstance(){
		// The check and the assignment are not atomic, so two threads calling at the same time can
		// each create an instance.
		if(instance!=null) return instance;
		instance=new QuariViaApi();
		return instance;
	}

	/**
	 * Get the instance of the internal stack processing class.
	 * Returns null if there is no shared QuariViaApi instance.
	 */
	public static QuariViaStack getStack(){
		try{
		    // This never creates the shared QuariViaApi; it only fills in the stack and core of an
		    // existing one. Any failure gives null.
		    if(instance==null) return null;
			if(instance.stack!=null) return instance.stack;
			instance.stack=new QuariViaStack();			
			if(instance.stack.common==null){
				instance.stack.common= new PhoneCore();
				instance.stack.common.attachStack(instance.stack);
			}
			instance.stack.common.threadId=Thread.currentThread().getId();
			instance.common=instance.stack.common;			
		   

			return instance.stack;
		}
		catch(Throwable tr){
			return null;
		}
	}

	/**
	 * (Re)Starts the SIP API stack.
	 * Returns true if the stack start was successfully initiated. 
	 */
	public boolean restartStack(){
		// checkState always returns false here, and the result is ignored.
		checkState();
		if(stack==null) return false;
		return stack.API_ReStart();
	}

	/**
	 * Stops the QuariVia SIP API.
	 */
	public void stopStack(){
		try{
			checkState();
			if(stack==null) return;
			// Uses the default force-exit flag from PhoneCore.
			stack.API_Stop(PhoneCore.stopForceExit);
		}
		catch(Throwable tr){
			logError(2, "SIPStack Stop", tr);
		}
	}

	/**
	 * Stops the QuariVia SIP API and releases the shared instance.
	 */
	public void stopStackEx(boolean forceExitEnv){
		try{
			checkState();
			if(stack==null) return;
			stack.API_Stop(forceExitEnv);
			// Dropping common and the shared instance means a later getInstance builds a fresh API
			// object. The stack field itself is kept.
			common=null;
			// The shared instance is cleared only when it is this object, so a newer instance
			// survives.
			if(instance==this)
				instance=null;
		}
		catch(Throwable tr){
			logError(2, "SIPStack Stop", tr);
		}
	}


	/**
	 * Exits the SIP stack and releases the shared instance.
	 */
	public void exitStack(){
	   checkState();
	   if(stack==null) return;
	   // Unlike stopStackEx, exceptions are not caught here.
	   stack.API_Exit();
	   common=null;
		if(instance==this)
			instance=null;
	}

	/**
	 * Same release steps as exitStack, but it calls API_ExitEx instead. Exceptions are not caught.
	 */
	public void exitStackEx(){
		checkState();
		if(stack==null) return;
		stack.API_ExitEx();
		common=null;
		if(instance==this)
			instance=null;
	}

	/**
	 * Wait for the stack to terminate.
	 */
	public void waitForStack(){
		try{
			if(stack==null) return;
			stack.API_WaitFor();
		}
		catch(Throwable tr){
			logError(2, "SIPStack WaitFor", tr);
		}
	}

	/**
	 * Saves the current settings of the stack.
	 */
	public void saveSettings(){
		try{
			if(stack==null) return;
			stack.SaveSettings();
		}
		catch(Throwable tr){
			logError(2, "SIPStack SaveSettings", tr);
		}
	}

	/**
	 * Executes the background tasks of the sip stack.
	 */
	public void runCommonTask(){
		if(stack==null) return;
		if(stack.common==null) return;
		stack.common.runBackgroundTasks();
	}

	/**
	 * Get the version of the QuariVia SIP stack.
	 */
	public String getVersion(){
		if(stack==null) return "Unknown";
		return stack.API_GetVersion();
	}

	/**
	 * Get the status text of the stack.
	 */
	public String getStatusText(int sid){
		if(stack==null) return "Not Initialized";
		return stack.API_GetStatus(sid);
	}

	/**
	 * Get the status id of the stack.
	 */
	public int getStatusId(int sid){
		if(stack==null) return 0;
		return stack.API_GetStatusId(sid);
	}

	/**
	 * Get the status text for the given connection.
	 */
	public String getStatusTextEx(int sid, int connectionId){
		if(stack==null) return "Not Initialized";
		return stack.API_GetStatus(sid, connectionId);		
	}

	/**
	 * Set voice recording for a connection.
	 */
	public boolean voiceRecord(int connectionId, int mode, String recpath){
		if(stack==null) return false;
		return stack.API_VoiceRecord(connectionId, mode, recpath);		
	}

	/**
	 * Calls SetCredentials with md5 hashing
	 */
	public boolean setCredentialsMd5(String user, String passwordHash, String domain, String displayName){
		if(stack==null) return false;
		return stack.API_SetCredentialsMD5(user, passwordHash, domain, displayName);
	}

	/**
	 * Set the credentials for the phone.
	 */
	public boolean setCredentials(String user, String password, String domain){
		if(stack==null) return false;
		return stack.API_SetCredentials(user, password, domain);
	}

	/**
	 * Set the credentials for the phone.
	 */
	public boolean setCredentialsEx(String user, String password, String displayName, String domain, String proxy){
		if(stack==null) return false;
		return stack.API_SetCredentials(user, password, displayName, domain, proxy);
	}

	/**
	 * Apply the set credentials for the phone.
	 */
	public boolean applyCredentials(){
		if(stack==null) return false;
		return stack.API_SetCredentials();
	}

	/**
	 * Start the registration.
	 */
	public boolean registerEx(String url){
		if(stack==null) return false;
		return stack.API_RegisterEx(url);
	}

	/**
	 * Start the registration with the given account.
	 */
	public boolean registerAccount(String user, String password, String sipdomain, boolean async){
		if(stack==null) return false;
		return stack.API_Register(user, password ,sipdomain, "", "", async);
	}

	/**
	 * Start the registration with the given account and server.
	 */
	public boolean registerAccountEx(String user, String password, String domain, String server, String proxy, boolean async){
		if(stack==null) return false;
		return stack.API_Register(user, password ,domain, server, proxy, async);
	}

	/**
	 * Start the registration.
	 */
	public boolean register(){
		if(stack==null) return false;
		return stack.API_Register();
	}

	/**
	 * Unregister the phone.
	 */
	public boolean unregister(){
		try{
			if(stack==null) return false;
			return stack.API_Unregister();
		}
		catch(Throwable tr){
			logError(2, "SIPStack Unregister", tr);
			return false;
		}
	}

	/**
	 * Sends a HTTP keepalive. 
	 */
	public boolean httpKeepAlive(){
		try{
			if(stack==null) return false;
			return stack.API_HTTPKeepAlive();
		}
		catch(Throwable tr){
			logError(2, "SIPStack HTTPKeepAlive", tr);
			return false;
		}
	}

	/**	*	Stops the ringing for the line. 	*/
	public boolean stopRing(int line){
		if(stack==null) return false;
		return stack.API_StopRing(line);
	}

	/**	*	Start the ringing for the line. 	*/
	public boolean startRing(int line){
		if(stack==null) return false;
		return stack.API_StartRing(line);
	}


	/**
	 * Send a NAT keepalive message to the given address.
	 */
	public boolean natKeepAlive(String ip){
		if(stack==null) return false;
		return stack.API_NATKeepAlive(ip);
	}

	/**
	 * Sends a capability request.
	 */
	public boolean requestCapability(String peer, String headers){
		if(stack==null) return false;
		return stack.API_CapabilityRequest(peer, headers);
	}

	/**
	 * Change to a new line by its id
	 */
	public boolean setLine(int line){
		try{
			if(stack==null) {return false;}
			return stack.API_SetLine(line);
		}
		catch(Throwable tr){
			logError(2, "SIPStack SetLine", tr);
			return false;
		}
	}

	/**
	 * Change to a new line given as text.
	 */
	public boolean setLineEx(String text){
		try{
			if(stack==null) return false;
			return stack.API_SetLineEx(text);
		}
		catch(Throwable tr){
			logError(2, "SIPStack SetLineEx", tr);
			return false;
		}
	}

	/**
	 * Returns the current line, or -1 if the stack is not initialized.
	 */
	public int getLine(){
		if(stack==null||stack.common==null) return -1;
		return stack.API_GetLine();
	}

	/** Call "number" on a line */
	public boolean call(int line, String number){
		try{
			if(stack==null) return false;
			return stack.API_Call(line, number);
		}
		catch(Throwable tr){
			logError(2, "SIPStack Call", tr);
			return false;
		}
	}
	/**
	 * speakerPhoneFlag is not passed on; this places the same call as call().
	 */
	public boolean callWithFlag(int line, String number,boolean speakerPhoneFlag){
		try{
			if(stack==null) return false;
			return stack.API_Call(line, number);
		}
		catch(Throwable tr){
			logError(2, "SIPStack Call", tr);
			return false;
		}
	}

	public boolean callEx(int line, String number, int callMethod){
		if(stack==null) return false;
		return stack.API_CallEx(line, number, callMethod);
	}

	
	private boolean callStub(String number)
	{
		// Always returns false, because callStubEx never places a call.
		return callStubEx(number, "");
	}

	
	private boolean callStubEx(String number, String attacheddata)
	{
		return false;
	}

	private boolean checkState(){
	   return false;
	}
	
	/**
	 *  Start video for specified call
	 */
	public boolean addVideo(int line, int streamid){
		if(stack==null) return false;
		return stack.API_AddVideo(line, streamid);
	}

	
	private void setVideoAccept(int streamid, boolean flag) /**
	 * Tells the api if the gui attempts to display the video
	 */
	{
		if(stack==null) return;
		stack.API_VideoAccept(streamid, flag);
	}

	
	private boolean isVideoDisplayAccepted()
	{
		if(stack==null) return false;
		return stack.API_VideoDisplayAccept();
	}

	
	private String getVideoCodec() /**
	 * Get the current video codec of the main stream
	 */
	{
		if(stack==null) return "";
		return stack.API_VideoGetCodec();
	}

	
	private String getVideoContainer() /**
	 * Get the current video container of the main stream
	 */
	{
		if(stack==null) return "";
		return stack.API_VideoGetCointainer();
	}

	
	private int getCommonCounter()
	{
		if(stack==null||stack.common==null) return 0;
		return stack.common.commonCounter;
	}

	
	private int getVideoPayload() /**
	 * Get the current video payload of the main stream
	 */
	{
		if(stack==null) return 126;
		return stack.API_VideoGetPayload();
	}

	
	private boolean stopVideo(int streamid)
	{
		if(stack==null) return false;
		return stack.API_StopVideo(streamid);
	}

	
	private String getVideoRtpAddrForPlayback() /**
	 * Returns the local address for the video socket
	 */
	{
		if(stack==null) return "";
		return stack.API_GetVideoRTPAddrForPlayback();
	}

	
	private boolean sendVideoRtp(byte buf[], int len) /**
	 * Sends the video frame to the video socket
	 */
	{
		if(stack==null) return false;
		return stack.API_SendVideoRTP(buf, len);
	}

	/**
	 * Accepts the call on the line.
	 * @return true if accept was successful.
	 */
	public boolean accept(int line){
		int streamid = 0;
		if(stack==null) return false;
		boolean acceptRes=stack.API_Accept(line);
		// streamid is always 0, so the result is simply the result of API_Accept.
		if(streamid==0&&!acceptRes) return false;
		return true;
	}

	/**
	 * Strict variant of accept.
	 * @return true if accept was successful.
	 */
	public boolean acceptStrict(int line){
		int streamid = 0;
		if(stack==null) return false;
		boolean acceptRes=stack.API_AcceptStrict(line);
		if(streamid==0&&!acceptRes) return false;
		return true;
	}

	/**
	 * @return true if reject succesful.
	 */
	public boolean reject(int line){
		int streamid = 0;
		if(stack==null) return false;
		boolean rejectRes=stack.API_Reject(line);
		if(streamid==0&&!rejectRes) return false;
		return true;
	}

	/**
	 * @return true if reject succesful.
	 */
	public boolean rejectEx(int line, String attacheddata){
		int streamid = 0;
		if(stack==null) return false;
		boolean rejectRes=stack.API_RejectEx(line,attacheddata);
		if(streamid==0&&!rejectRes) return false;
		return true;
	}

	/**
	 * Hangup the current call. Returns true if successful.
	 */
	public boolean hangup(){
		try{
			if(stack==null) return false;
			return stack.API_Hangup();
		}
		catch(Throwable tr){
			logError(2, "SIPStack Hangup", tr);
			return false;
		}
	}

	/**
	 * Hangup the line. Returns true if successful.
	 */
	public boolean hangupLine(int line){
		try{
			if(stack==null) return false;
			return stack.API_Hangup(line);
		}
		catch(Throwable tr){
			logError(2, "SIPStack Hangup", tr);
			return false;
		}
	}

	/**
	 * Hangup the line with a reason. Returns true if successful.
	 */
	public boolean hangupWithReason(int line, String reason){
		try{
			if(stack==null) return false;
			return stack.API_Hangup(line, reason);
		}
		catch(Throwable tr){
			logError(2, "SIPStack Hangup", tr);
			return false;
		}
	}

	/**
	 * Transfers the call on the line to the given number.
	 */
	public boolean transfer(int line, String number){
		if(stack==null) return false;
		return stack.API_Transfer(line, number);
	}

	/**
	 * Adds the given number to a conference.
	 */
	public boolean conference(int line, String number){
		if(stack==null) return false;
		// line is not used; the conference is addressed by number only.
		return stack.API_Conf(number);
	}

	/**
	 * Adds the given number to a conference on the line.
	 */
	public boolean conferenceEx(int line, String number, boolean viapbx){
		if(stack==null) return false;
		return stack.API_ConfEx(line, number, viapbx);
	}

	/**
	 * @return true if the command succeeded
	 */
	public boolean setMuteEx(int line,boolean flag, int mTarget){
		if(stack==null) return false;
		return stack.API_MuteEx(line,flag,mTarget);
	}

	/**
	 * @return true if the command succeeded
	 */
	public boolean setMute(int line,boolean flag, int mTarget){
		if(stack==null) return false;
		return stack.API_MuteEx(line,flag,mTarget);
	}

	/**
	 *  @return the mute state of the line, or -1 if the stack is not initialized
	 */
	public int isMuted(int line){
		if(stack==null) return -1;
		return stack.API_IsMuted(line);
	}

	/**
	 *  @return the hold state of the line, or -1 if the stack is not initialized
	 */
	public int isOnHold(int line){
		if(stack==null) return -1;
		return stack.API_IsOnHold(line);
	}

	public boolean ignore(int line){
		if(stack==null) return false;
		return stack.API_Ignore(line);
	}

	public boolean forward(int line, String number){
		if(stack==null) return false;
		return stack.API_Forward(line, number);
	}

	/**
	 * Puts the line on hold or takes it off hold.
	 */
	public boolean hold(int line, boolean hold){
		if(stack==null) return false;
		return stack.API_Hold(line, hold);
	}

	public boolean toggleHold(int line){
		if(stack==null) return false;
		return stack.API_HoldChange(line);
	}

	public boolean sendDtmf(int line, String dtmf){
		if(stack==null) return false;
		return stack.API_Dtmf(line, dtmf);
	}

	public boolean sendChat(int line, String chatmessage, String chatproperties){
		if(stack==null) return false;
		return stack.API_SendChat(line, chatmessage, chatproperties);
	}

	public boolean sendChatIsComposing(int line, String text){
		if(stack==null) return false;
		return stack.API_SendChatIsComposing(line, text);
	}

	/**
	 * Set the microphone volume level
	 */
	public boolean setVolumeIn(int level){
		if(stack==null) return false;
		return stack.API_SetVolumeIn(level);
	}

	/**
	 * Set the speakers volume level
	 */
	public boolean setVolumeOut(int level){
		if(stack==null) return false;
		return stack.API_SetVolumeOut(level);
	}

	/**
	 * Set the volume level for the given volume type
	 */
	public boolean setVolume(int level, int vType){
		if(stack==null) return false;
		return stack.API_SetVolume(level, vType);
	}

	/**
	 * Get the volume level for the given volume type
	 */
	public int getVolume(int vType){
		if(stack==null) return -1;
		return stack.API_GetVolume(vType);
	}

	public boolean setLogLevel(int logLevel){
		if(stack==null) return false;
		// The core is not checked for null here, unlike most members; a missing core throws.
		stack.common.logLevel=logLevel;
		stack.common.applyLogLevel();
		return true;
	}

	public boolean hasCallInProgress(){
		try{
			if(stack!=null&&stack.mainthread!=null)
				return stack.mainthread.hasCallInProgress();
			return false;
		}
		catch(Throwable tr){
			logError(2, "SIPStack HasCallInProgress", tr);
			return false;
		}		
	}

	public boolean hasCallInSpeaking(){
		try{
			if(stack!=null&&stack.mainthread!=null)
				return stack.mainthread.hasCallInSpeaking();
			return false;
		}
		catch(Throwable tr){
			logError(2, "SIPStack HasCallInSpeaking", tr);
			return false;
		}		
	}

	public int getInCallState(){
		try{
			if(stack!=null&&stack.mainthread!=null)
				return stack.mainthread.getInCallState();
			return 0;
		}
		catch(Throwable tr){
			logError(2, "SIPStack IsInCall", tr);
			return 0;
		}
	}
	
	public boolean isSpeaking(){
		if(stack!=null&&stack.common!=null)
			return stack.API_IsSpeaking();
		else return false;
	}

	/**
	   * Returns the number of connected calls.
	   */
	public int getCurrentConnectedCallCount(){
		try{
			if(stack!=null&&stack.mainthread!=null)
				return stack.mainthread.getConnectedCallCount();
			return 0;
		}
		catch(Throwable tr){
			logError(2, "SIPStack GetCurrentConnectedCallCount", tr);
			return 0;
		}	
	}

	/**
	 * Set runtime state to idle.
	 */
	public boolean setIdle(boolean reset){
		try{
			if(stack==null||stack.common==null) return false;
			// The second argument is fixed at 10.
			return stack.common.setIdle(reset, 10);
		}
		catch(Throwable tr){
			logError(2, "SIPStack SetIdle", tr);
			return false;
		}		
	}

	/**
	   * Returns true if current stack state is idle, false otherwise. 
	   */
	public boolean isIdle(){
		try{
			if(stack==null||stack.common==null) return false;
			return stack.common.idle;
		}
		catch(Throwable tr){
			logError(2, "SIPStack IsIdle", tr);
			return false;
		}	
	}

	/**
	   * Returns true if current stack state is online.
	   */
	public boolean isOnline(){
		try{
			if(stack==null||stack.common==null) return false;
			return stack.API_IsOnline();
		}
		catch(Throwable tr){
			logError(2, "SIPStack IsOnline", tr);
			// Reports online on error, while a missing stack reports offline.
			return true;
		}
	}

	/**
	   * Returns true if a rating request is needed.
	   */
	public boolean needRatingRequest(){
		try{
			// With no stack, a rating request is reported as needed.
			if(stack==null) return true;
			return stack.API_NeedRatingRequest();
		}
		catch(Throwable tr){
			logError(2, "SIPStack NeedRatingRequest", tr);
			return true;
		}		
	}

	public String getRegFailReason(boolean tcpip){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetRegFailReason(tcpip);
		else return "";
	}

	public String getDiscReasonText(String reasoncode){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetDiscReasonText(reasoncode);
		else return "";
	}

	public int shouldReset(){
		try{
			if(stack==null) return 0;
			return stack.API_ShouldReset();
		}
		catch(Throwable tr){
			logError(2, "SIPStack ShouldReset", tr);
			return 0;
		}	
	}

	public boolean shouldResetBeforeCall()
	{
		try{
			// With no stack this returns true, but on error it returns false.
			if(stack==null) return true;
			return stack.API_ShouldResetBeforeCall();
		}
		catch(Throwable tr){
			logError(2, "SIPStack ShouldResetBeforeCall", tr);
			return false;
		}	
	}

	public boolean isBluetoothMode(){
		// Audio modes 8 and above count as Bluetooth. isBluetoothConnected uses the same test, so
		// the two always agree.
		if(stack==null||stack.common==null) return false;
		else if (stack.common.audioMode>=8) return true;
		else return false;
	}

	public boolean isBluetoothConnected(){
		if(stack==null||stack.common==null) return false;
		else if (stack.common.audioMode>=8) return true;
		else return false;
	}

	public boolean playSound(int line, String type, boolean repeat, boolean dtmf, int volume){
		if(stack==null) return false;
		// The other playback options are fixed: 0, false, empty text and false.
		return stack.API_PlaySound(line, type, 0, false, repeat, dtmf, volume, "", false);
	}

	public boolean streamSound(int line, int volume, InputStream s){
		if(stack!=null&&stack.common!=null)
			return stack.API_StreamSoundStream(line, volume, s);
		else return false;
	}

	public boolean streamSoundBuffer(int line, int volume, byte wav[], int len){
		if(stack!=null&&stack.common!=null)
			return stack.API_StreamSoundBuff(line, volume, wav, len);
		else return false;
	}

	/**
	 * Always returns false, whether or not the stack exists.
	 */
	public boolean unsupportedPlay(int line, int soundType, int volume){
		if(stack==null) return false;
		return false;
	}

	public boolean unsupportedCommand(String text){
		if(stack==null) return false;
		return false;
	}

	public boolean unsupportedCommandEx(String text, boolean invite){
		if(stack==null) return false;
		return false;
	}

	/**
	 * Informs stack that a bluetooth device was connected or disconnected.
	 */
	public void setBluetooth(boolean connected){
		try{
			if(stack==null||stack.common==null) return;
			stack.common.logEvent(5, "EVENT,apicall SetBluetooth " + (connected?"true":"false"));
			if(connected){
				// Connecting keeps mode 10 unchanged and sets every other mode to 8.
				if(stack.common.audioMode!=10)
					stack.common.audioMode=8;
			}
			else{
				// Disconnecting drops any Bluetooth mode (8 or above) to 4 and leaves lower modes
				// as they are.
				if(stack.common.audioMode>=8)
					stack.common.audioMode=4;
			}
		}
		catch(Throwable tr){
			logError(2, "SIPStack SetBluetooth", tr);
		}
	}

	public boolean isSpeakerMode(){
		if(stack==null||stack.common==null) return false;
		else if (stack.common.speakerMode>1) return true;
		else return false;
	}

	public void setSpeakerMode(boolean speaker){
		try{
			if(stack==null||stack.common==null) return;
			stack.common.logEvent(5, "EVENT,apicall SetSpeakerMode " + (speaker?"true":"false"));
			if(speaker){stack.common.speakerMode=2;}
			else {stack.common.speakerMode=1;}
		}
		catch(Throwable tr){
			logError(2, "SIPStack SetSpeakerMode", tr);
		}

	}

	public String getIncomingDisplay(int line)
	{
		try{
			if(stack==null) return "";
			return stack.API_GetIncomingDisplay(line);
		}
		catch(Throwable tr){
			logError(2, "SIPStack GetIncomingDisplay", tr);
			return "";
		}		
	}

	public String getLogs(){
		try{
			// Returns an empty string when collection is off (logCollect below 1) or when nothing
			// is buffered.
			if(stack==null||stack.common==null||stack.common.logCollect<1||stack.common.logLines==null) return "";
			if(stack.common.logLines.size()<=0) return "";
			// The builder is reused across calls and cleared each time, so the returned string is
			// a fresh snapshot.
			if(logBuffer==null) logBuffer=new StringBuilder();
			logBuffer.setLength(0);
			// Lines are read and cleared under the list's lock, so every line is returned once,
			// and a line added during the copy is not lost between the read and the clear.
			synchronized(stack.common.logLines){
				for(int i=0; i< stack.common.logLines.size();i++){
					logBuffer.append(stack.common.logLines.get(i));
					logBuffer.append('\n');
				}
				stack.common.logLines.clear();
			}
			return logBuffer.toString();
		}
		catch(Throwable tr){
			logError(2, "SIPStack GetLogs", tr);
			return "";
		}
	}

	/**
	 * Errors here are swallowed, so a failing logger never hides the caller's own return value.
	 * Nothing is logged when the stack or core is missing.
	 */
	private void logError(int logLevel, String methodName, Throwable exception)
	{
		try
		{
			if(stack==null||stack.common==null) return;
			stack.common.logException(logLevel, methodName, exception);
		}
		catch(Throwable tr){}
	}

	public String poll(){
		if(stack!=null&&stack.common!=null)
			return stack.API_Poll();
		else return "";
	}

	public String pollSync(){
		if(stack!=null&&stack.common!=null)
			return stack.API_PollSync( );
		else return "";
	}

	/**
	 * This calls the same API_Poll as poll().
	 */
	public String pollOnce(){
		if(stack!=null&&stack.common!=null)
			return stack.API_Poll();
		else return "";
	}

	public String getAddress(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetAddress();
		else return "";
	}

	public String getLastRecFileName(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLastRecFileName();
		else return "";
	}

	public boolean test(){
		if(stack!=null&&stack.common!=null)
			return stack.API_Test();
		else return false;
	}

	public String testEcho(String text){
		if(stack!=null&&stack.common!=null)
			return stack.API_TestEcho(text);
		else return "Not started";
	}

	public boolean setParameters(String xml){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetParameters(xml);
		return false;
	}

	public boolean setParameter(String pname, String value){
		if(stack==null) return false;
		return stack.API_SetParameter(pname, value);
	}

	public boolean setParameterInt(String pname, int value){
		if(stack==null) return false;
		// Integers and booleans are turned into text with PhoneCore helpers and passed on through
		// the string setter.
		return stack.API_SetParameter(pname, PhoneCore.intToString(value));
	}

	public boolean setParameterBool(String pname, boolean value){
		if(stack==null) return false;
		return stack.API_SetParameter(pname, PhoneCore.boolToString(value));
	}

	public String getParameter(String pname){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetParameter(pname);
		else return "";
	}

	public boolean setSsid(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetSSID(value);
		return false;
	}

	public boolean delSettings(int level){
		if(stack!=null&&stack.common!=null)
			return stack.API_DelSettings(level);
		else return false;
	}

	public String getConfigHash(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetConfigHash();
		else return "";
	}

	public int isEncrypted(){
		if(stack!=null&&stack.common!=null)
			return stack.API_IsEncrypted();
		return -1;
	}

	public String getBindir(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetBindir();
		else return "";
	}

	public String getWorkdir(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetWorkdir();
		return "";
	}

	public String getAltWorkdir(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetAltWorkdir();
		return "";
	}

	public boolean deleteRecFiles(){
		if(stack!=null&&stack.common!=null)
			return stack.API_RecFiles_Del();
		return false;
	}

	public boolean clearRecFiles(){
		if(stack!=null&&stack.common!=null)
			return stack.API_RecFiles_Clear();
		return false;
	}

	public boolean uploadRecFiles(){
		if(stack!=null&&stack.common!=null)
			return stack.API_RecFiles_Upload();
		return false;
	}

	public String getVad(){
		if(stack!=null&&stack.common!=null)
			return stack.API_VAD();
		else return "";
	}

	public boolean isRegistered(){
		if(stack!=null&&stack.common!=null)
			return stack.API_IsRegistered();
		else return false;
	}

	public boolean isRegisteredState(){
		if(stack!=null&&stack.common!=null)
			return stack.API_Registered();
		else return false;
	}

	/**
	 * Returns the registration status code, or 0 if the stack is not initialized.
	 */
	public int getRegistrationState(){
		if(stack!=null&&stack.common!=null)
			return stack.API_IsRegisteredEx();
		else return 0;
	}

	public boolean saveFile(String fname, String currentSetting){
		if(stack!=null&&stack.common!=null)
			return stack.API_SaveFile(fname, currentSetting);
		else return false;
	}

	public boolean saveFileRaw(String fname, String currentSetting){
		if(stack!=null&&stack.common!=null)
			return stack.API_SaveFileRaw(fname, currentSetting);
		else return false;
	}

	public boolean saveFileRemote(String fname, String currentSetting){
		if(stack!=null&&stack.common!=null)
			return stack.API_SaveFileRemote(fname, currentSetting);
		else return false;
	}

	public String loadFile(String fname){
		if(stack!=null&&stack.common!=null)
			return stack.API_LoadFile(fname);
		else return "";
	}

	public boolean loadFileRemote(String fname){
		if(stack!=null&&stack.common!=null)
			return stack.API_LoadFileRemote(fname);
		else return false;
	}

	public String loadFileRemoteSync(String fname){
		if(stack!=null&&stack.common!=null)
			return stack.API_LoadFileRemoteSync(fname);
		else return "";
	}

	public String httpGet(String url){
		if(stack!=null&&stack.common!=null)
			return stack.API_HTTPGet(url);
		else return "";
	}

	public boolean httpPost(String fulluri, String data){
		if(stack!=null&&stack.common!=null)
			return stack.API_HTTPPost(fulluri, data);
		else return false;
	}

	public String httpReq(String fulluri, String data){
		if(stack!=null&&stack.common!=null)
			return stack.API_HTTPReq(fulluri, data);
		else return "";
	}

	/**
   *	Starts an HTTP request asynchronously.
   */
	public boolean httpReqAsync(String fulluri, String data){
		if(stack!=null&&stack.common!=null)
			return stack.API_HTTPReqAsync(fulluri, data);
		return false;
	}

	/**
	 *  Clears the credentials storage. 
	 */
	public boolean clearCredentials(){
		if(stack==null) return false;
		return stack.API_ClearCredentials();
	}

	/**
	 *  Sends a SIP message.
	 */
	public boolean sendSip(String text){
		if(stack!=null&&stack.common!=null)
			return stack.API_SendSIP(text);
		return false;
	}

	/**
	 * Retrieves the content of a SIP header for the line.
	 */
	public String getSipHeader(int line, String headername){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetSIPHeader(line, headername);
		else return "";
	}

	/**
	 * Retrieves a SIP message.
	 */
	public String getSipMessage(int connectionId, int delayFlag, int messageType){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetSIPMessage(connectionId, delayFlag, messageType);
		else return "";

	}

	/**
	 * Sets a SIP header.
	 */
	public boolean setSipHeader(int messageType, String text){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetSIPHeader(messageType, text);
		else return false;
	}

	public int getLineStatus(int lineid){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLineStatus(lineid);
		else return -1;
	}

	public String getLineStatusText(int lineid){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLineStatusText(lineid);
		else return "";
	}

	public String getLastCallDetails(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLastCallDetails();
		else return "";
	}

	public boolean isIncomingVideo(){
		if(stack!=null&&stack.common!=null)
			return stack.API_IsIncomingVideo();
		else return false;
	}

	public String getLastRecInvite(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLastRecInvite();
		else return "";
	}

	public String getLastRecSipMessage(String type){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLastRecSIPMessage(type);
		else return "";
	}

	public boolean addLog(String userlog){
		if(stack!=null&&stack.common!=null)
			return stack.API_AddLog(userlog);
		else return false;
	}

	public boolean addLogEx(int loglevel, String userlog){
		if(stack!=null&&stack.common!=null)
			return stack.API_AddLog(loglevel,userlog);
		return false;
	}

	/**
   * Pushes contact list data.
   */
	public boolean pushContactlist(String data){
		if(stack!=null&&stack.common!=null)
			return stack.API_PushContactlist(data);
		else return false;
	}

	/**
   * Returns the user's presence status
   */
	public String getPresenceStatus(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetPresenceStatus();
		else return "";
	}

	/**
   * Sets the user's presence status 
   */
	public boolean setPresenceStatus(String pstatus){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetPresenceStatus(pstatus);
		else return false;
	}

	/**
   * Sets the uri to watch presence for.
   */
	public boolean checkPresence(String uriSet){
		if(stack!=null&&stack.common!=null)
			return stack.API_CheckPresence(uriSet);
		else return false;
	}

	/**
   * Sets the uri to watch blf presence for.
   */
	public boolean checkBlf(String uriSet){
		if(stack!=null&&stack.common!=null)
			return stack.API_CheckBLF(uriSet);
		else return false;
	}

	public boolean unsubscribe(){
		if(stack!=null&&stack.common!=null)
			return stack.API_Unsubscribe();
		else return false;
	}

	/**
	 * Sets up a new user with the given parameters.
	 */
	public boolean newUser(String params){
		if(stack!=null&&stack.common!=null)
			return stack.API_NewUser(params);
		else return false;
	}

	/**
	 * Sets the blacklist.
	 */
	public boolean setBlacklist(String params){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetBlacklist(params);
		else return false;
	}

	public boolean addToBlacklist(String number){
		if(stack!=null&&stack.common!=null)
			return stack.API_AddToBlacklist(number);
		else return false;
	}

	public String getBlacklist(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetBlacklist();
		else return "";
	}

	public boolean numExists(){
		if(stack!=null&&stack.common!=null)
			return stack.API_NumExists();
		else return false;
	}

	public boolean setContact(String key, String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContact(key, value);
		else return false;
	}

	public boolean setContactPhone(String key, String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContactPhone(key, value);
		else return false;
	}

	public boolean setContactSip(String key, String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContactSIP(key, value);
		else return false;
	}

	public boolean setContactName(String key, String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContactName(key, value);
		else return false;
	}

	public boolean setContactSpeedDial(String key, String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContactSpeedDial(key, value);
		else return false;
	}

	public boolean setContactStatus(String key, String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContactStatus(key, value);
		else return false;
	}

	public String getContactPhone(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContactPhone(value);
		else return "";
	}

	public String getContactSip(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContactSIP(value);
		else return "";
	}

	public String getContactName(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContactName(value);
		else return "";
	}

	public String getContactSpeedDial(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContactSpeedDial(value);
		else return "";
	}

	public boolean addContact(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_AddContact(value);
		else return false;
	}

	public boolean delContact(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_DelContact(value);
		else return false;
	}

	public String getContact(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContact(value);
		else return "";
	}

	public String getContactPresence(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContactPresence(value);
		else return "";
	}

	public String getContactPresenceStr(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContactPresenceStr(value);
		else return "";
	}

	public boolean setContacts(String value){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetContacts(value);
		else return false;
	}

	public String getContacts(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetContacts();
		else return "";
	}

	public boolean checkVoicemail(int value){
		if(stack!=null&&stack.common!=null)
			return stack.API_CheckVoicemail(value);
		else return false;
	}

	public boolean record(int start){
		if(stack!=null&&stack.common!=null)
			return stack.API_Record(start);
		else return false;
	}

	public String getMac(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetMAC();
		else return "";
	}

	public String getAudioDeviceList(int subsystemid){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetAudioDeviceList(subsystemid);
		else return "";
	}

	public boolean setAudioDevice(int subsystemid, String device){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetAudioDevice(subsystemid, device);
		else return false;
	}

	/**
	 * This returns the same list as getAudioDeviceList.
	 */
	public String getAudioDeviceListEx(int subsystemid){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetAudioDeviceList(subsystemid);
		else return "";
	}

	public boolean setAudioDeviceEx(int subsystemid, String device, int state){
		if(stack!=null&&stack.common!=null)
			return stack.API_SetAudioDevice(subsystemid, device, state);
		else return false;
	}

	public String getCallerId(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetCallerID();
		else return "";
	}

	public String getCallerIdFor(int line){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetCallerID(line);
		else return "";
	}

	public String getCallerIdEx(int line, int mode){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetCallerID(line, mode);
		else return "";
	}

	public String getLineDetails(int line){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetLineDetails(line);
		else return "";
	}

	/**
   * Returns the id of the hidden line, or -1 if the stack is not initialized.
   */
	public int getHiddenLine(){
		if(stack!=null&&stack.common!=null)
			return stack.API_HiddenLine();
		else return -1;
	}

	public boolean credentialsChanged(String registrar, String password){
		if(stack!=null&&stack.common!=null)
			return stack.API_CredentialsChanged(registrar, password);
		else return false;
	}

	public void noUnregister(){
		if(stack!=null&&stack.common!=null)
			stack.API_NoUnregister();
		else return;
	}

	public String getDeviceId(){
		if(stack!=null&&stack.common!=null)
			return stack.API_GetDeviceID();
		else return "";
	}

	/**
	 * Returns a simplified push notification state: 0, 1, 2 or 3.
	 * Returns 1 if the stack is not initialized or on error.
	 */
	public int getPushNotifications(){
		// Any Throwable is logged and reported as 1, the same value as when the stack is not
		// initialized.
		try{
			if(stack==null||stack.common==null) return 1;		
			int pushMode=stack.common.getPushState(true);
			// Push states collapse as follows: 0 gives 0, 23 gives 3, 12 or 13 gives 2, and every
			// other state gives 1.
			if(pushMode==0)
				return 0;
			else if(pushMode==23)
				return 3;
			else if(pushMode==12||pushMode==13)
				return 2;
			else 
				return 1;
		}
		catch(Throwable tr){
			logError(2, "SIPStack API_GetPushNotifications", tr);
			return 1;
		}
	}

	public int getPushNotificationsEx(boolean clientid){
		try{
			// Unlike getPushNotifications, this returns -1 when the stack or core is missing or on
			// error, and otherwise returns the raw push state.
			if(stack==null||stack.common==null) return -1;		
			int pushMode=stack.common.getPushState(clientid);
			if(stack.common.logLevel>=5)
				stack.common.logDebug("a "+PhoneCore.intToString(pushMode));
			return pushMode;    	
		}
		catch(Throwable tr){
			logError(2, "SIPStack API_GetPushNotificationsEx", tr);
			return -1;
		}
	}

	/**
	 * Sets the push notifications used for the QuariVia.
	 * Returns false if push is requested but the push run state is below 1, or on error; true otherwise.
	 * clientid - stored as the fcm client id
	 * packagename - stored as the package name
	 * apikey - stored as the fcm gateway
	 */
	public boolean setPushNotifications(int opttype, String clientid, String packagename, String apikey){		
		// Any Throwable, including a NullPointerException from a null clientid, packagename or
		// apikey, is logged and turns into false.
		try{
			if(stack==null||stack.common==null) return false;
			int oldPushType=PhoneCore.pushType;
			int oldPushRunState=stack.common.getPushRunState();
			// An opttype outside 0..3 falls back to the current global push type, so the range
			// check on the next line only rejects a stored value that is itself out of range.
			if(opttype>3||opttype<0)
				opttype=oldPushType;
			if(opttype>3||opttype<-1)
				return false;
			// Type 1 is promoted to 3 only when an api key, a client id (new or stored), and a
			// package name are all present, the global type is not 2, and neither the current nor
			// the last push state is 12 or 23.
			if(opttype==1&&apikey.length()>0&&(clientid.length()>0||PhoneCore.fcmClientId.length()>0)&&packagename.length()>0&&
					PhoneCore.pushType!=2&&stack.common.pushState!=12&&stack.common.pushState!=23&&stack.common.lastPushState!=12&&stack.common.lastPushState!=23)
				opttype=3;
			// The gateway is stored only for positive types other than 2, and only when it differs
			// from the stored value, so repeated calls with the same key send no parameter update.
			if(apikey.length()>0&&opttype>0&&opttype!=2&&!apikey.equals(PhoneCore.fcmGateway)){
				PhoneCore.fcmGateway=apikey;
				stack.API_SetParameter("fcmgateway", apikey);
			}

			// An empty client id keeps the stored one; the stack parameter is written only on a
			// change.
			if(clientid.length()>0&&!clientid.equals(PhoneCore.fcmClientId)){
				PhoneCore.fcmClientId=clientid;
				stack.API_SetParameter("fcmclientid", clientid);  
			}

			// An empty package name likewise keeps the stored value.
			if(packagename.length()>0&&!packagename.equals(PhoneCore.packageName)){
				PhoneCore.packageName=packagename;
				stack.API_SetParameter("packagename", packagename); 
			}

			// The type is applied after the gateway, client id and package name are stored, so it
			// takes effect with the values just set.
			stack.common.setPushType(opttype);
			if(stack.common.logLevel>=5&&opttype>0){
				stack.common.logEvent(5,"EVENT,push notification fcm state set to " + PhoneCore.intToString(stack.common.getPushState(false)));
			}
			// Runtime start happens only once initTime has been set, and only when the push state
			// is below 10.
			if(opttype>0&&stack.common.initTime!=0L){
				if(stack.mainthread!=null&&stack.common.pushState<10){
					// Gateway start runs only on a change of the push run state from 0 to 2, with
					// a ready gateway, and only if gateway init has not already begun.
					if((opttype==1||opttype==3)&&oldPushRunState==0&&stack.common.getPushRunState()==2&&stack.common.isGatewayReady()&&!stack.mainthread.gatewayInitStarted)
					{
						//init via gateway
						if(stack.common.logLevel>=5)
							stack.common.logDebug("runtime init via gateway");
						// The gateway start is posted as CMD_PUSH_GATEWAY to the main thread and is not
						// run on the calling thread.
						stack.mainthread.handleCommand(CallCodes.CMD_PUSH_GATEWAY, null, -1,"","");
					}

					else if((opttype==1||opttype==2)&&oldPushRunState==0&&stack.common.getPushRunState()==1)
					{
						//init via direct
						if(stack.common.logLevel>=5)
							stack.common.logDebug("runtime init via direct");
						stack.API_Register();
					}
				}
			}
			// turning direct push off registers again, without the push parameters
			if(opttype==0&&oldPushRunState==1&&stack.API_IsRegistered())
				stack.API_Register();
			// The run state is read again after any start step, so a positive type that left it
			// below 1 returns false.
			if(opttype>0&&stack.common.getPushRunState()<1){
				return false;
			}
			return true;    	
		}
		catch(Throwable tr){
			logError(2, "SIPStack API_SetPushNotifications", tr);
			return false;
		}
	}

}
