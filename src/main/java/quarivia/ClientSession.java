/*
 * Tracks one media client's UDP endpoints and activity timestamps so the phone can tell whether
 * the client is still live. isActive compares connect, signalling, request and creation times
 * against timeoutMillis. isWithinActivityWindow and hasRecentRequest compare media and request
 * times against fixed windows. close marks the session destroyed, which makes those checks false,
 * then closes and drops each endpoint.
 */
package quarivia;

public class ClientSession
{
   	public String clientAgent = "";
	public int mode = 0 ;
	
	UdpEndpoint rtspConnection = null ;
	UdpEndpoint rtpConnection = null ;
	UdpEndpoint rtcpConnection = null ;
	UdpEndpoint audioConnection = null ;
	UdpEndpoint videoConnection = null ;	
	UdpEndpoint controlConnection = null ;
		
	public String clientAddress = "";
	public int clientPort = 0 ;
	
	public int pendingCount = 0 ;
	public int idleCount = 0 ;
	public int errorCount = 0 ;
	
	long lastRtpTime = 0 ;
	long lastRtcpTime = 0 ;
	long lastSendTime = 0 ;
	
	public long connectTime = 0 ;
	public long lastSignalTime = 0 ;
	public long lastMediaTime = 0 ;
	public long lastPlayTime = 0 ;
	public long lastRequestTime = 0 ;
	public long createdTime = 0 ;
	
	PhoneCore phone = null ;
	
	/**
	 * Liveness window in milliseconds for isActive; the constructor can raise it but never lowers
	 * it below 130000.
	 */
	long timeoutMillis = 130000 ; 
	
	boolean suppressed = false ;
	boolean destroyed = false ; 
	
	Endpoint endpoint = null ;
	
	public long lastKeepAlive = 0 ;
	public long lastCheckTime = 0 ;
	
   public ClientSession(PhoneCore ph)
   {
     createdTime = PhoneCore.getTickCount();
     
     phone = ph ;
    
	 // Keeps the timeout at least 10 s past the phone's session interval. An interval of 150000
	 // gives 160000; 60000 gives 70000, so 130000 stays.
	 if( phone.sessionInterval + 10000 > timeoutMillis )
		 timeoutMillis = phone.sessionInterval + 10000 ;
   }
    
    String describeClient()
    {
     return "client: " + clientAddress + ":" + PhoneCore.intToString( clientPort ) + " " + clientAgent + " " + PhoneCore.longToString( (PhoneCore.getTickCount() - connectTime)/1000 ) ; 	
    }
    
    /**
     * A zero timestamp means unset and is skipped; any set one younger than timeoutMillis makes
     * the session active. Since the constructor stamps createdTime, a new session counts as active
     * for the whole timeout unless suppressed or destroyed.
     */
    boolean isActive() 
    {
     if( destroyed )
    	return false ; 
        
      if( suppressed )
    	return false ;  
        
      if( connectTime != 0 )
       if( PhoneCore.getTickCount() - connectTime < timeoutMillis )
        return true ;
       
      if( lastSignalTime != 0 )
       if( PhoneCore.getTickCount() - lastSignalTime < timeoutMillis )
        return true ; 
      
      if( lastRequestTime != 0 )
        if( PhoneCore.getTickCount() - lastRequestTime < timeoutMillis )
           return true ;
        
      if( createdTime != 0 )
         if( PhoneCore.getTickCount() - createdTime < timeoutMillis )
            return true ;
        
      return false ;
    }
    
    /**
     * While lastPlayTime is zero or older than lastMediaTime, the window stays open for media or a
     * request within 120 s, or signalling within 60 s. Otherwise only a request newer than
     * lastPlayTime and under 5 s old counts.
     */
    boolean isWithinActivityWindow()
    {
       if( lastMediaTime == 0 )		
          return false ;
       
       if( destroyed )		
          return false ;
       
       if( lastPlayTime == 0 || lastPlayTime < lastMediaTime )
       {
          if( PhoneCore.getTickCount() - lastMediaTime < 120000 )
             return true ;
          
          if( lastRequestTime != 0 && PhoneCore.getTickCount() - lastRequestTime < 120000 )
        	  return true ;
          
          if( lastSignalTime != 0 && PhoneCore.getTickCount() - lastSignalTime < 60000 )
        	  return true ;
          
          return false ;
       }
        
       if( lastRequestTime != 0 )
          if( lastRequestTime > lastPlayTime ) 
           if( PhoneCore.getTickCount() - lastRequestTime < 5000 )
              return true ;
        
      return false ;	
    }
    
    /**
     * Requires an RTSP endpoint, an open activity window and a request under 5 s old.
     */
    boolean hasRecentRequest()
    {
      if( rtspConnection == null )
         return false ;	
    	
      if( !isWithinActivityWindow() )	
          return false ;	
      
      if( lastRequestTime != 0 )
        if( PhoneCore.getTickCount() - lastRequestTime < 5000 )
          return true ;
      
      return false ;
    }
    
    
    void close()
    {
        try
        {
           // Set first, so the activity checks report false even if a later close throws. Any
           // throw goes to handleException at level 3.
           destroyed = true ;
           
           if( rtspConnection != null ) 
        	  rtspConnection.close() ;
           
           if( rtpConnection != null ) 
        	  rtpConnection.close() ;
           
           if( rtcpConnection != null ) 
        	  rtcpConnection.close() ;
           
           if( audioConnection != null ) 
         	  audioConnection.close() ;
            
           if( videoConnection != null ) 
         	  videoConnection.close() ;
           
           if( controlConnection != null ) 
         	  controlConnection.close() ;
            
           rtspConnection = null ;
           rtpConnection = null ;
           rtcpConnection = null ;
           audioConnection = null ;
           videoConnection = null ;
           
           controlConnection = null ;
        }
        catch(Throwable tt)
        {
           phone.handleException(3,"portmap.Destroy",tt);
        }
    }
    
}
