/*
 * Answers RTSP requests for the phone's video playback. Text arrives either as a UDP datagram
 * through receiveData or as a string with a TCP channel through attachChannel; both record the
 * source and pass the text to processReceived. That method has parseParams fill the method, CSeq,
 * session and client-port fields, builds a reply for the method and sends it with sendMessage over
 * the stored channel. Parsed fields persist between calls, so a request can reuse values from
 * earlier ones.
 */
package quarivia;

public class ConnectionHandler {
	
	 UdpEndpoint connection = null ;
	 Endpoint endpoint = null ;
	 SimpleTcpServer channel = null ;
	 
	 PhoneCore phone = null ;
	 
	
	 int status = 0 ;
	 String method = "" ;
	 /**
	  * Kept across requests. A request without CSeq reuses the previous header, and "CSeq: 10" is
	  * used until one has been seen.
	  */
	 String cseqHeader = "" ;
	
	 int rtspState = 0 ;
	 
	 int clientPort = 0 ;
	 String clientPortString = "" ;
	 /**
	  * Taken from a request's Session header only while empty; every SETUP replaces it with a
	  * freshly generated id.
	  */
	 String sessionId = "" ;

	
	public ConnectionHandler( PhoneCore ph , Endpoint ep )
	{
	  phone = ph ;
	  endpoint = ep ;
	}
	
	
	/**
	 * Sends over the UDP connection to the given address. Returns false when no connection is
	 * stored yet or the send throws.
	 */
	boolean sendOnConnection(  String remoteip , int remoteport , String rsp ) 
	{
	  try
	  {
		if( connection == null )
		 return false ;
		else 
		 return connection.sendStringTo( remoteip , remoteport , rsp );
	     
	  }
	  catch( Throwable t )
	  {
	    phone.logThrowable( 4 ,"(RTSPServer) send" , t) ;	
	    return false ;
	  }  
		
	}
		
	boolean sendMessage( String rsp ) 
	{
	  try
	  {
		phone.log(5,"EVENT,rtsp send: " + rsp) ;
		
		return channel.send( rsp );
	  }
	  catch( Throwable t )
	  {
	    phone.logThrowable( 4 ,"(RTSPServer) send" , t) ;	
	    return false ;
	  }  
		
	}
	
	
	/**
	 * A non-null conn replaces the stored connection and, if it carries a session, the endpoint. A
	 * null conn keeps the earlier one and fails only if none was ever stored.
	 */
	boolean receiveData( UdpEndpoint conn , String remoteip , int remoteport , byte[] data , int len )
	{
		if( data == null || len < 1 )
			return false ;
		
		if( conn != null )
		{
		 connection = conn ;
		 
		 if( connection.session != null )		
		   endpoint = connection.session ;
		}
		 
		if( connection == null )
			return false ;

		return processReceived( PhoneCore.bytesToString( data , 0 , len ) );
	}
	
	/**
	 * Same pattern for TCP: a non-null channel replaces the stored one and its endpoint. Empty
	 * data is rejected only after that update.
	 */
	boolean attachChannel( SimpleTcpServer chn , String data ) 
	{
		if( chn != null )
		{	
		  channel = chn ;
		
		  endpoint = channel.endpoint ; 
        }		  
		  
		if( channel == null )
		  return false ;
		
		if( data == null || data.length() < 1 )
		  return false ;
		
		  return processReceived( data );
	}
	
	/**
	 * The method is matched by prefix on the lowercased text, so case is ignored. Text starting
	 * with "rtsp" is a response and maps to "answer"; unknown text leaves method empty.
	 */
	boolean parseParams(  String data ) 
	{
	  String lc = "" ;
		
	  try
	  {
	   method = "" ;
		
	   if( data == null || data.length() < 1 ) 
	 	   return false ;

	   lc = data.toLowerCase(); 
		
	   // get method -
	   if( lc.indexOf("options ") == 0 )
	    method = "options" ;
	   else if( lc.indexOf("describe ") == 0 )
	    method = "describe" ;
	   else if( lc.indexOf("setup ") == 0 )
	    method = "setup" ;
	   else if( lc.indexOf("play ") == 0 )
	    method = "play" ;
	   else if( lc.indexOf("get_parameter ") == 0 )
	    method = "get_parameter" ;
	   else if( lc.indexOf("set_parameter ") == 0 )
	    method = "set_parameter" ;
	   else if( lc.indexOf("teardown ") == 0 )
	    method = "teardown" ;
	   else if( lc.indexOf("redirect ") == 0 )
	    method = "redirect" ;
	   else if( lc.indexOf("pause ") == 0 )
	    method = "pause" ;
	   else if( lc.indexOf("record ") == 0 )
	    method = "record" ;
       else if( lc.indexOf("announce ") == 0 )
	    method = "announce" ;
	   else if( lc.indexOf("rtsp") == 0 )
	    method = "answer" ;
	   
	   // get cseq -
	   if( lc.indexOf("\ncseq:") > 0 )
	    cseqHeader = "CSeq: " + phone.getBetween( data , "\ncseq:" , "\r" , false ).trim() ;
		
	   // get session id -	
		if( sessionId.length() < 1 )
	     if( lc.indexOf("\nsession:") > 0 )
	      sessionId = phone.getBetween( data , "\nsession:" , "\r" , false ).trim() ;
	
	     // get client port -
			if( lc.indexOf("\ntransport:") > 0 )
			 if( lc.indexOf("client_port=") > 0 )
		     {
		      // For "client_port=5000-5001" ending the line, the cuts at ";" and "-" leave "5000",
		      // parsed as 5000 with the old clientPort as fallback. Only a positive port is copied
		      // to the phone.
		      clientPortString = phone.getBetween( data , "client_port=" , "\r" , false ).trim() ;
		      clientPortString = phone.getBefore( clientPortString , ";" ,  true ) ;
				    
		      clientPort = PhoneCore.parseInt( phone.getBefore(  clientPortString , "-" ,  true )  , clientPort ) ;
		       
		      if( clientPort > 0 )
		        phone.rtspClientPort = clientPort ;
		      
		      phone.log(5,"EVENT,clientportnum set to " + PhoneCore.intToString( clientPort ) ); 
		      }
	
      return true ;		
	  }
	  catch( Throwable t )
	  {
	    phone.logThrowable( 4 ,"(RTSPServer) ParseParams" , t) ;	
	    return false ;
	  }  
	}
	
	/**
	 * Replies go only through the channel stored by attachChannel. A false result from parseParams
	 * is ignored, and the request is answered from whatever fields remain.
	 */
	boolean processReceived( String data ) 
	{
	  try
	  {
	   if( data == null || data.length() < 1 ) 
		   return false ;
		   
	   phone.log(5,"EVENT,rtsp rec: " + data) ;
		
	   parseParams( data ) ;
	   
	   // rtspState: 1 after SETUP, 2 while playing (received video goes to clientPort), 0 after TEARDOWN
	   if( method.equals( "setup" ) || method.equals( "play" ) || method.equals( "teardown" ) )
	     rtspState = method.equals( "setup" ) ? 1 : ( method.equals( "play" ) ? 2 : 0 ) ;
	   
	   if( cseqHeader.length() < 1 )
	     cseqHeader = "CSeq: 10"  ; 
	   	   
	   String rsp = "" ;
	   String sdp = "" ;
		
	   if( method.equals( "options" ) )
	   {
		 rsp = rsp + "RTSP/1.0 200 OK\r\n" ; 
		 rsp = rsp + "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n" ; 
		 rsp = rsp + cseqHeader + "\r\n" ; 
		 rsp = rsp + "Server: Mizu RTSP 1.0\r\n" ; 
	   }
	   else if( method.equals( "describe" ) )
	   {
	     // Asks the phone to build SDP only while localSdp is empty; the reply carries whatever
	     // localSdp then holds.
	     if( phone.localSdp.length() < 1 )
		   phone.buildSdp( endpoint , 2 , "" ) ; 
		 
	     sdp = phone.localSdp ;
	  
		 rsp = rsp + "RTSP/1.0 200 OK\r\n" ; 
		 rsp = rsp + "Content-Type: application/sdp\r\n" ; 
	     rsp = rsp + "Cache-Control: no-cache\r\n" ;
		 rsp = rsp + "Content-Base: " + phone.stack.API_GetVideoRTPAddrForPlayback() + "/\r\n" ;
		 rsp = rsp + cseqHeader + "\r\n" ; 
		 rsp = rsp + "Server: Mizu RTSP 1.0\r\n" ; 
		 rsp = rsp + "Content-Length: " + PhoneCore.intToString( sdp.length() ) + "\r\n" ; 
		 rsp = rsp + "\r\n" ; 
		 rsp = rsp + sdp ; 
	   }
	   else if( method.equals( "setup" ) )
	   {
		 sessionId = "s" + PhoneCore.longToString( phone.nextRandom() ) + "h" + PhoneCore.longToString( PhoneCore.getTickCount() ) ;  
	   
		 // Requests offering RTP/AVP/TCP without RTP/AVP/UDP get 461. Otherwise the reply echoes
		 // the client ports and gives server_port as localVideoPort and the next port, so 6000
		 // gives 6000-6001.
		 if( data.indexOf( "RTP/AVP/TCP" ) >= 0 && data.indexOf( "RTP/AVP/UDP" ) < 0 ) 
		 {
			// 461 Unsupported Transport
			rsp = rsp + "RTSP/1.0 461 Unsupported Transport\r\n" ;
		    rsp = rsp + cseqHeader + "\r\n" ;
		    rsp = rsp + "Session: " + sessionId + "\r\n" ;
		
		    rsp = rsp + "Server: Mizu RTSP 1.0\r\n" ;
	     }
		 else 
		 {
		  rsp = rsp + "RTSP/1.0 200 OK\r\n" ;
		  rsp = rsp + "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + clientPortString + ";server_port=" + PhoneCore.intToString( phone.localVideoPort ) + "-" + PhoneCore.intToString( phone.localVideoPort + 1 ) + ";source=127.0.0.1\r\n" ;
		  rsp = rsp + "Cache-Control: no-cache\r\n" ;
		  rsp = rsp + cseqHeader + "\r\n" ;
		  rsp = rsp + "Session: " + sessionId + "\r\n" ;
		
		  rsp = rsp + "Server: Mizu RTSP 1.0\r\n" ;
		 }
	   }
	   else if( method.equals( "play" ) )
	   {
		 // A PLAY with no session id yet gets one generated with an "f" prefix.
		 if( sessionId.length() < 1 )
	       sessionId = "f" + PhoneCore.longToString( phone.nextRandom() ) + "h" + PhoneCore.longToString( PhoneCore.getTickCount() ) ;  
		 
		 rsp = rsp + "RTSP/1.0 200 OK\r\n" ; 
		 rsp = rsp + "RTP-Info: " + "url=" + phone.stack.API_GetVideoRTPAddrForPlayback() + "/streamid=0;seq=0\r\n" ;
		 rsp = rsp + cseqHeader + "\r\n" ;
		 rsp = rsp + "Session: " + sessionId + "\r\n" ;
		
		 rsp = rsp + "Server: Mizu RTSP 1.0\r\n" ; 
	   }
	   else if( method.equals( "answer" ) )
	   {
		// answer - no reply -
		return true ;  
	   }
	   else 
	   {
		 // Other methods, including the empty method from unknown text, get a bare 200 OK; Session
		 // is added only once an id exists.
		 rsp = rsp + "RTSP/1.0 200 OK\r\n" ;
		 
		 rsp = rsp + cseqHeader + "\r\n" ;
		 
		 if( sessionId.length() > 0 )
		   rsp = rsp + "Session: " + sessionId + "\r\n" ;
		 
		 rsp = rsp + "Server: Mizu RTSP 1.0\r\n" ; 
	   }

	
	   // An empty line ends the header block; DESCRIBE's ended before its body.
	   if( ! method.equals( "describe" ) )
	     rsp = rsp + "\r\n" ;
	
	   return sendMessage( rsp ) ;
	  }
	  catch( Throwable t )
	  {
	    phone.logThrowable( 4 ,"(RTSPServer) ProcessReceived" , t) ;	
	    return false ;
	  } 
	}

	
}
