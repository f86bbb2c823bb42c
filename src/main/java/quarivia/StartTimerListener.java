/*
 * Runs startup on the first event that finds inittimerdone at 1 or less. It sets the value to 2
 * before AfterStart(false), so later events return at once; a pending display-name check is then
 * cleared and run.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartTimerListener implements ActionListener {
    private QuariVia adaptee;

    StartTimerListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        if( adaptee.inittimerdone > 1 )
    	  return ;
    	
      adaptee.inittimerdone = 2 ;
      
      adaptee.AfterStart( false ) ;
      
      if( adaptee != null )
       if( adaptee.common.displayNameCheckPending ) 
       { 
    	 adaptee.common.displayNameCheckPending = false ;
      
         adaptee.checkdisplayname();
       }
        	
        	
    }
    
}
