/*
 * Background thread that forwards queued strings to the phone's JavaScript bridge one at a time.
 * Producers call enqueue, which wakes the thread blocked in dequeue; run then hands each non-empty
 * string to sendToScript in queue order.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JsSenderThread extends Thread
{
	public List queue = null ;
     
    /**
     * Checked only between items. Because dequeue waits while the queue is empty, after
     * requestStop the loop ends only once another item arrives or the wait is interrupted.
     */
    boolean stopRequested = false ;
    
    PhoneCore phone = null ;
    Transport listener = null ;
    
    public JsSenderThread( PhoneCore ph )
    {
      phone = ph ;
           
      queue = Collections.synchronizedList( new LinkedList() ); 
    }
    
    
    public void requestStop() 
    {
    	try
    	{ 
          stopRequested = true ;
    	}
    	catch( Throwable t )
    	{
    	}
    }
    
    
    boolean sendToScript( String msg )
    {
     try { 
 	       if( msg == null )
 		     return false ;
 	
 	     phone.callJavaScript( msg ) ;
 	    
 	    return true ;
     }
     catch( Throwable t )
     {
       phone.handleException( 2, "jssenderSend", t ) ;	
	   return false ;
	 }  
    }
    
    //---------- queue -------------------
    public boolean enqueue( String data )
    {
       if( queue == null )
  	      return false ;
  	
  	   if( data == null )
  	      return false;
  	
       synchronized( queue )
       {
    	  queue.add( data );
    	  
         queue.notifyAll();
       }
     
       return true;
    }

   	/**
   	 * Blocks until an item is available, then removes the oldest. Returns "" when there is no
   	 * queue, and null when the wait is interrupted or anything else throws; the throw is logged
   	 * unless the phone is closing.
   	 */
   	public String dequeue() 
   	{
   	    String data = "" ;
   	   
   	  try
   	  {
   	    if( queue == null )
   	  	  return "" ;
   	  
   	    synchronized( queue )
   	    {
           while( ( queue != null ) && queue.isEmpty() )
           {
        	queue.wait(); 
           }
            
           if( ( queue == null ) || queue.isEmpty() )
  
          	  return data ;
        
           data = (String)queue.remove( 0 ) ;
   	   }
        
       if( data == null )
          data = "" ;
  
       return data;
   	  }
      catch( Throwable t )
      {
         if( !phone.closing )
        	phone.logThrowable( 3, "JSSenderGetData", t);
         
        return null ;
      }  	  
    }
    

    @Override
    public void run()
    {
     try
     {
      String data = "" ;  
      
      int position = 0 ;
      
      final String me = "jssender" ;
      
      phone.threadStarted( me ); 
    
      phone.logEvent(5, "EVENT, start jssender thread", true);
  		
  	  ThreadUtil.prepare();
  
  	  phone.threadRunning(me);
   
  	  while( !stopRequested )
      {
      	try
      	{	
      	 // position records the last stage reached so a caught failure is logged with it, for
      	 // example 19 during sendToScript.
      	 position = 17 ;	
      
      	 data = dequeue() ;
      
      	 position = 18 ;	
      
         // Null or empty results, such as from an interrupted wait, skip the send and pause 10 ms
         // unless stopping.
         if( ( data != null ) &&  ( data.length() > 0 ) )
         {
        	 position = 19 ;
        	 
        	 sendToScript( data ) ;
         }
         else
          if( !stopRequested )
            phone.pause(10);
          
         position = 20 ;
            
      	}
      	catch( Throwable t )
      	{
      	    phone.logThrowable( 3, "jssenderthread " + PhoneCore.intToString( position ) , t );
      	  
      	    // Sleeps 100 ms after a failure so a repeating error does not spin the loop.
      	    if( !stopRequested )
      	      PhoneCore.sleep( 100 ); 
      	}
      }
             
      requestStop() ;	  
     }
     catch(Throwable t)
     {
    	PhoneCore.consoleLog( "FATALCATCH: yf5455wevt23" ) ;
     }
    }
    
}
