/*
 * Thread that stops the QuariVia window: it raises modulestatus to at least 8, never lowering it,
 * then calls DoStop(1) and ignores any error.
 */
package quarivia;

public class ShutdownHookThread extends Thread {
           
    QuariVia phone = null;
    
    public ShutdownHookThread(QuariVia window) {
        phone = window;
     
    }
 
    @Override
    public void run() {
        try {
        	ThreadUtil.onThreadStart();
        	this.setName("ShutDownHook");
        	
        	if (phone.modulestatus < 8) 
        		phone.modulestatus = 8;
        	    	
        	phone.DoStop(1);
        } catch (Throwable t) {                       
        }
    }
}
