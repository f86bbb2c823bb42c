/*
 * Holds the command codes passed to the call transport, plus a link to one phone core. reset and
 * applyDefaults write static PhoneCore settings, so every user of PhoneCore sees the change, not
 * just this instance's phone.
 */
package quarivia;

/**
 * Commands to Transport.handleCommand beside 2 (answer), 3 (reject) and 5 (keep-alive). Each CMD_
 * constant is named by what SignalingHandler.onCommand does with it; each CODE_n constant equals n
 * and no command uses it. There are no constants for 43 or 44.
 */
public class CallCodes
{

    
  
    public static final int CMD_CALL = 10;
    public static final int CMD_HANGUP = 11;
    public static final int CMD_HOLD = 12;
    public static final int CMD_TRANSFER = 13;
    public static final int CMD_DTMF = 14;
    public static final int CMD_REGISTER = 15;
    public static final int CMD_UNREGISTER = 16;
    public static final int CMD_CONFERENCE = 17;
    public static final int CMD_FORWARD = 18;
    public static final int CMD_IGNORE = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CMD_REJECT_DECLINE = 25;
    public static final int CODE_26 = 26;
    public static final int CODE_27 = 27;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CMD_REJECT_TEXT = 30;
    public static final int CMD_NAT_KEEPALIVE = 31;
    public static final int CODE_32 = 32;
    public static final int CMD_STOP = 33;
    public static final int CMD_PUSH_GATEWAY = 34;
    public static final int CODE_35 = 35;
    public static final int CODE_36 = 36;
    public static final int CODE_37 = 37;
    public static final int CODE_38 = 38;
    public static final int CODE_39 = 39;
    public static final int CMD_MESSAGING = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;
    public static final int CMD_VIDEO = 45;
    public static final int CMD_VIDEO_STOP = 46;
    public static final int CODE_47 = 47;
 
     
    PhoneCore phone = null ; 
    
    /**
     * Static, so once any instance applies defaults, the flag stays true for all instances.
     */
    private static boolean defaultsApplied = false;
	
	public CallCodes(PhoneCore ph) 
	{
	  phone = ph ;
	}
	
	/**
	 * Has the same effect as applyDefaults; there is no other per-instance state to clear.
	 */
	public void reset() 
	{
		applyDefaults() ;
	}
	
	/**
	 * Writes fixed starting values into static PhoneCore fields and turns video off. Running it
	 * again rewrites the same values.
	 */
	public void applyDefaults() 
	{
	  PhoneCore.levelSetting = 4 ; 	
	  PhoneCore.modeSetting = 2 ;   
	  PhoneCore.optionSetting = 1 ; 
	  PhoneCore.flagSetting = true ;  
	  
	  PhoneCore.videoEnabled = false ;
	
	  defaultsApplied = true ; 
	}
	
}
