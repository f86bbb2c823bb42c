/*
 * Mutable record of one call's channel, endpoint and caller details. -1 marks unset numbers, and
 * construction stamps the tick count.
 */
package quarivia;

public  class CallEntry {
	
	public int channelId = -1 ;
    public int ringCount = -1 ;
  
    public boolean enabled = true ; 
   
    public Endpoint endpoint = null ;
    public String displayName = "" ;
    
    public String callerNumber = "" ;
    
    public long createdTime = 0 ;

    
    CallEntry()
    {
    createdTime = PhoneCore.getTickCount() ;
    }
    
}
