/*
 * Window shown for an incoming call, offering answer, reject and, when video is enabled, two video
 * checkboxes. endpoint must be set before a button is pressed, since both handlers send their
 * command through endpoint.transport. Answering copies the checkbox choices into PhoneCore before
 * sending command 2. Both handlers suppress the ring tone, set a result code if none is set, and
 * hide the window.
 */
package quarivia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import ui.swing.layout.xy.PositionConstraints;
import ui.swing.layout.xy.PositionLayout;

public class IncomingCallDialog extends JFrame {

	public Endpoint endpoint = null ;
	
	TitledBorder titledBorder = new TitledBorder("");
	TitledBorder spareBorder = new TitledBorder("");

	
	JButton answerButton = new JButton();
	JButton rejectButton = new JButton();
		
	JLabel statusLabel = new JLabel();

	PhoneCore phone = null ;
	QuariVia mainFrame = null ;
	
	PositionLayout layout = new PositionLayout();
	
	JCheckBox acceptVideoBox = new JCheckBox();
	JCheckBox sendVideoBox = new JCheckBox();
	
	/**
	 * jbInit runs before styling and theme colors, so a configured button foreground replaces the
	 * fixed red and green set there. Each color string is used only when non-empty, with the
	 * current color passed to parseColor.
	 */
	public IncomingCallDialog(PhoneCore ph)
    {
        try
        {
        	phone = ph ;
        	mainFrame = ph.mainFrame ;
        	
			jbInit();     	
			
			phone.styleComponent(statusLabel);
			phone.styleComponent(answerButton);
			phone.styleComponent(rejectButton); 
			
	         if( mainFrame.color_background.length() > 0 )
	          {
	    	    setBackground( phone.parseColor(mainFrame.color_background , getBackground() ) ) ;	 
	    	  }
	        
	        if( mainFrame.color_label_background.length() > 0 )
	         {
			 statusLabel.setBackground( phone.parseColor(mainFrame.color_label_background , statusLabel.getBackground() ) ) ;
			 }
	           
	        if( mainFrame.color_label_foreground.length() > 0 )
	         {
			 statusLabel.setForeground( phone.parseColor(mainFrame.color_label_foreground , statusLabel.getForeground() ) );
			 }
	        
	        
	        if( mainFrame.color_buton_background.length() > 0 )
	         {
			 answerButton.setBackground( phone.parseColor(mainFrame.color_buton_background , answerButton.getBackground() ) ) ;
			 rejectButton.setBackground( phone.parseColor(mainFrame.color_buton_background , rejectButton.getBackground() ) ) ; 
			 }
	 
	        if( mainFrame.color_buton_foreground.length() > 0 )
	         {
			 answerButton.setForeground( phone.parseColor(mainFrame.color_buton_foreground , answerButton.getForeground() ) ) ;
			 rejectButton.setForeground( phone.parseColor(mainFrame.color_buton_foreground , rejectButton.getForeground() ) ) ; 
			 }
	 	 
        }
        catch(Throwable e)
        {
           phone.handleException(1,"incomingjbinit",e) ;
        }
    }


	/**
	 * Both checkboxes are always added. With video disabled they are hidden and unselected, which
	 * makes onAccept ignore them.
	 */
	private void jbInit() throws Throwable 
	{
	
		this.getContentPane().setLayout(layout);
		
		
		statusLabel.setToolTipText("");
		statusLabel.setText("Incoming call ...");
		layout.setHeight(43);
	
		rejectButton.setForeground(Color.red );
		rejectButton.setBorder(null);
		rejectButton.setDoubleBuffered(true);
		rejectButton.setText(phone.rejectButtonText);
		rejectButton.addActionListener( new IncomingRejectListener(this));
	
		// The bold answer-button font is skipped when osType is 9.
		if( phone.osType != 9 )
		{
		 answerButton.setFont(new Font("Tahoma", Font.BOLD, 11));
		}
		
		answerButton.setForeground(new Color(0, 161, 0));
		answerButton.setBorder(null);
		answerButton.setDoubleBuffered(true);
		answerButton.setText(phone.answerButtonText);
		answerButton.addActionListener( new IncomingAnswerListener(this));
		
		this.setResizable(false);
		
		if( PhoneCore.videoEnabled )
		{
		 acceptVideoBox.setToolTipText("Enable incoming video stream");
		 
		 acceptVideoBox.setSelected( true );
		 // accept is default -
		 acceptVideoBox.setText("Accept video" );
		
		 sendVideoBox.setToolTipText("Start outgoing video stream");
		 
		 sendVideoBox.setSelected( true ) ;
		 // send is default -
		 sendVideoBox.setText("Send my video");	 
		
		}
		else
		 {
		  acceptVideoBox.setToolTipText("Video disabled");
		  acceptVideoBox.setSelected( false );
		  acceptVideoBox.setText("Video disabled");
		  acceptVideoBox.setVisible( false );
		  
		  sendVideoBox.setToolTipText("Video disabled");
		  sendVideoBox.setSelected( false );
		  sendVideoBox.setText("Video disabled");
		  sendVideoBox.setVisible( false );
		  
		 }
		
		this.getContentPane().add( rejectButton , new PositionConstraints( 148, 19, 133, 20) ) ;
		this.getContentPane().add( answerButton , new PositionConstraints( 1, 19, 141, 20) ) ;
		
		this.getContentPane().add( acceptVideoBox , new PositionConstraints( 2, 43, 140, -1) ) ;
		this.getContentPane().add( sendVideoBox , new PositionConstraints( 2, 63, 140, -1) ) ;
		
		this.getContentPane().add( statusLabel , new PositionConstraints( 2,1,279,11) ) ;
	}

	public void onAccept(ActionEvent actionevent) 
	{
	  // Reset first, so with video disabled or the box hidden, the call counts as video-accepted
	  // and both video timestamps keep their old values.
	  phone.incomingVideoRejected = false ;
	  
	  if( PhoneCore.videoEnabled && acceptVideoBox.isVisible() )
	  {
	   if( acceptVideoBox.isSelected() )
		{
		 phone.incomingVideoRejected = false ;
		 
		 phone.videoAcceptedTime = PhoneCore.getTickCount() ;
		 phone.videoRejectedTime = 0 ;
		}
	   else
	   {
	    phone.incomingVideoRejected = true ;
	    
	    phone.videoRejectedTime = PhoneCore.getTickCount() ;
	    phone.videoAcceptedTime = 0 ;
	   }
	  }  
	  
	  // sendVideo follows the checkbox only while video is enabled; otherwise it is forced false.
	  if( PhoneCore.videoEnabled && sendVideoBox.isSelected() )
	   phone.sendVideo = true ;
	  else
	   phone.sendVideo = false ;
	  
	  // Command 2 answers the call. With no endpoint or transport only an error is logged, and the
	  // rest of the method still runs.
	  if( endpoint != null && endpoint.transport != null )
		 endpoint.transport.handleCommand(  2  , endpoint, -1 , "","");
	  else
		 phone.log(2,"ERROR, no ep on action1" );
	
	  // The event is logged only on the first suppression while a tone plays; the flag is set
	  // every time.
	  if( ( phone.ringToneState > 0 ) && ( phone.ringToneSuppressed == false ) )
		  phone.log( 4 ,"EVENT,suppress ring tone 10" );
		  
	  phone.ringToneSuppressed = true ;
	
      // 252 marks an accepted call only when no positive code was recorded earlier, so an existing
      // result is kept.
      if( phone.callResultCode < 1 )
         phone.callResultCode = 252 ;	
	 
	  phone.log(1,"Accepted");
	  
	  // Enables the main frame's jButton19 once the call is answered.
	  mainFrame.jButton19.setEnabled( true );
	  
	  // Hidden, not disposed, so the same window can be shown again.
	  this.setVisible(false);
	}

	/**
	 * rejectMode 1 sends CMD_REJECT_DECLINE, any other mode sends 3. A missing endpoint only logs, and the
	 * window still closes.
	 */
	public void onReject(ActionEvent actionevent) 
	{
	
	   
	  if(  endpoint != null 
		    && endpoint.transport != null )
	  {
		if( phone.rejectMode == 1 )
		 endpoint.transport.handleCommand( CallCodes.CMD_REJECT_DECLINE, endpoint, -1 , "","");
		else  
		 endpoint.transport.handleCommand(  3 , endpoint , -1 , "","");
	  } 
	  else
		  phone.log(2,"ERROR, no ep on action2");
	  
	  // Mirrors onAccept: logs once while a tone plays, then always marks the tone suppressed.
	  if( ( phone.ringToneState > 0 ) && ( phone.ringToneSuppressed == false ) )
		  phone.log( 4 ,"EVENT,suppress ring tone 11" );
		  
	  phone.ringToneSuppressed = true ;
	  
      // 253 records a reject only when no positive code exists yet.
      if( phone.callResultCode < 1 )
         phone.callResultCode = 253 ;

	    
	  phone.log(1,"Rejected");
	  
	  this.setVisible(false);
	}
	
}
