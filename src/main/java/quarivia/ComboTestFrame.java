/*
 * Frame with a single combo box in its top slot, with a PopupVisibilityListener built on this
 * frame attached to the box.
 */
package quarivia;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.event.PopupMenuEvent;

public class ComboTestFrame extends JFrame {
	
	BorderLayout layout = new BorderLayout();
	
	JComboBox comboBox = new JComboBox();
	
	public ComboTestFrame()
	{
	  try
	  {
		 initComponents() ; 
	  }
	  catch(Throwable t)
	  {
	    t.printStackTrace() ;
	  }
	}

	private void initComponents() throws Throwable 
	{
	  this.getContentPane().setLayout(layout);
	  this.getContentPane().add(comboBox,BorderLayout.NORTH); 
	
	  comboBox.addPopupMenuListener( new PopupVisibilityListener(this) );
	}

	/**
	 * Adds another "alma" item on every call, so repeated popups leave duplicate entries.
	 */
	public void onPopupWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
	 
	  	comboBox.addItem("alma") ;
    }
}
