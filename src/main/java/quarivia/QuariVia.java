/*
 * Builds a Swing window on top of the phone stack it extends and turns control events into stack
 * API calls, mostly on the line that API_GetLine reports. The constructor lays out the controls in
 * jbInit and attaches listener objects. start then runs StartPhone, which creates the core,
 * applies name=value arguments as parameters, starts the stack, applies colours and begins a 500
 * ms status refresh. It then shows the frame, adds a shutdown hook and arms a one-shot 300 ms
 * timer for AfterStart. modulestatus is the shared life stage: refreshStatus stops working at 8
 * and above, and DoStop advances it to 9.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;

/**
 * The desktop softphone: the stack with its window. Every control hands on to one API_ method of
 * the stack through its forwarder; the status label is refreshed by a timer.
 */
public class QuariVia extends QuariViaStack {

	static final int VOLUME_RING = 2 ; // API_SetVolume type of the ring volume slider
	/**
	 * addRecent keeps at most this many numbers; adding an eleventh drops the oldest, at index 10.
	 */
	static final int MAX_RECENT = 10 ;

	// colours from the parameters of the same names; an empty string keeps the default
	public String color_background = "" ;
	public String color_buton_background = "" ;
	public String color_buton_foreground = "" ;
	public String color_label_background = "" ;
	public String color_label_foreground = "" ;

	public int inittimerdone = 0 ;
	// life stage: 0 built, 1 stack started, 2 after start, 8 and above stopping (9 stopped)
	public int modulestatus = 0 ;

	/**
	 * Newest first and without duplicates; filled only after a call or conference request returns
	 * true, and merged after the contacts when the list pops up.
	 */
	ArrayList<String> recentNumbers = new ArrayList<String>();
	/**
	 * True while the popup refill rebuilds the list, so the action events that removeAllItems,
	 * addItem and setSelectedItem fire are not taken as Enter and place no call.
	 */
	boolean refilling = false ;
	/**
	 * The presence last sent; a checkbox ChangeListener also fires for rollover and press, so a
	 * status is sent only when the selection differs from this.
	 */
	boolean available = true ;
	Timer statusTimer = null ;
	LogWindow logWindow = null ;
	/**
	 * The latest dialog opened by showIncomingCall; refreshStatus hides it once its endpoint is no
	 * longer STATE_INCOMING.
	 */
	IncomingCallDialog incomingDialog = null ;

	public JFrame frame = new JFrame();
	JComboBox jComboBox1 = new JComboBox();
	JButton jButton1 = new JButton("Call");
	JButton answerButton = new JButton("Answer");
	/**
	 * Starts disabled; refreshStatus enables it only while the current line has an active
	 * endpoint.
	 */
	public JButton jButton19 = new JButton("Hangup");
	JButton jButton4 = new JButton("Hold");
	JButton jButton7 = new JButton("Mute");
	JButton jButton9 = new JButton("Transfer");
	JButton jButton20 = new JButton("Conference");
	JButton jButton29 = new JButton("DTMF");
	JButton jButton23 = new JButton("Register");
	JButton jButton24 = new JButton("Unregister");
	JButton jButton22 = new JButton("Logs");
	JButton button1 = new JButton("Line 1");
	JButton button2 = new JButton("Line 2");
	JButton button3 = new JButton("Line 3");
	/**
	 * The three sliders run 0 to 100 from 50, and their values go to the volume calls unchanged.
	 */
	JSlider jSlider1 = new JSlider(0, 100, 50);
	JSlider jSlider2 = new JSlider(0, 100, 50);
	JSlider ringSlider = new JSlider(0, 100, 50);
	JCheckBox availableBox = new JCheckBox("Available", true);
	JCheckBox speakerBox = new JCheckBox("Speaker", false);
	JTextField messageField = new JTextField();
	JButton sendButton = new JButton("Send");
	JLabel statusLabel = new JLabel("Starting...");

	/**
	 * Errors from jbInit are only printed, so the window is still built, possibly without all
	 * its controls.
	 */
	public QuariVia()
	{
		try
		{
			jbInit();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	private void jbInit() throws Throwable
	{
		frame.setTitle("QuariVia");
		// EXIT_ON_CLOSE ends the JVM when the window closes, which lets the shutdown hook
		// registered in start run.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());

		jComboBox1.setEditable(true);
		jComboBox1.setToolTipText("Number or SIP URI");
		jComboBox1.addActionListener(new ComboBox1ActionListener(this));
		jComboBox1.addPopupMenuListener(new PopupMenuListenerAdapter(this));

		jButton1.addActionListener(new Button1ActionListener(this));
		answerButton.addActionListener(new MainPanelPrimaryActionForwarder(this));
		jButton19.setEnabled(false);
		jButton19.addActionListener(new MainPanelSecondaryActionForwarder(this));
		jButton4.addActionListener(new Button4ActionListener(this));
		jButton7.addActionListener(new Button7ActionListener(this));
		jButton9.addActionListener(new Button9ActionListener(this));
		jButton20.addActionListener(new Button20ActionListener(this));
		jButton29.addActionListener(new Button29ActionListener(this));
		jButton23.addActionListener(new Button23ActionListener(this));
		jButton24.addActionListener(new Button24ActionListener(this));
		jButton22.addActionListener(new ButtonActionForwarder(this));
		button1.addActionListener(new Button1Listener(this));
		button2.addActionListener(new Button2ActionListener(this));
		button3.addActionListener(new Button3ActionListener(this));

		// the microphone slider is disabled while muted; Mute only toggles that
		jSlider1.setToolTipText("Microphone");
		jSlider1.addChangeListener(new Slider1ChangeListener(this));
		// Listens only to the "enabled" property, which Mute toggles; this listener is the path by
		// which muting reaches the stack.
		jSlider1.addPropertyChangeListener("enabled", new SliderChangeListener(this));
		jSlider2.setToolTipText("Speaker");
		jSlider2.addChangeListener(new SliderChangeListener2(this));
		ringSlider.setToolTipText("Ring volume");
		ringSlider.addChangeListener(new SliderStateListener(this));

		availableBox.addChangeListener(new MainPanelChangeForwarder(this));
		speakerBox.addChangeListener(new StateChangeForwarder(this));
		sendButton.addActionListener(new ControlPanelActionForwarder(this));

		// Zero rows means as many rows as needed with five columns, so the sixteen controls fill
		// four rows, the last holding one.
		JPanel buttons = new JPanel(new GridLayout(0, 5));
		AbstractButton[] all = { jButton1, answerButton, jButton19, jButton4, jButton7, jButton9, jButton20, jButton29,
				jButton23, jButton24, button1, button2, button3, jButton22, availableBox, speakerBox };
		for (int i = 0; i < all.length; i++) buttons.add(all[i]);

		JPanel sliders = new JPanel(new GridLayout(0, 2));
		sliders.add(new JLabel("Microphone"));
		sliders.add(jSlider1);
		sliders.add(new JLabel("Speaker"));
		sliders.add(jSlider2);
		sliders.add(new JLabel("Ring"));
		sliders.add(ringSlider);

		JPanel chat = new JPanel(new BorderLayout());
		chat.add(messageField, BorderLayout.CENTER);
		chat.add(sendButton, BorderLayout.EAST);
		chat.add(statusLabel, BorderLayout.SOUTH);

		JPanel middle = new JPanel(new BorderLayout());
		middle.add(buttons, BorderLayout.NORTH);
		middle.add(sliders, BorderLayout.CENTER);
		middle.add(chat, BorderLayout.SOUTH);

		// the panels let the content pane's colour (color_background) show through
		buttons.setOpaque(false);
		sliders.setOpaque(false);
		chat.setOpaque(false);
		middle.setOpaque(false);
		frame.getContentPane().add(jComboBox1, BorderLayout.NORTH);
		frame.getContentPane().add(middle, BorderLayout.CENTER);
		// Sizes the frame to its preferred layout; start makes it visible after StartPhone.
		frame.pack();
	}

	/**
	 * Creates the core, applies name=value arguments as parameters, starts the stack, takes the
	 * colours and starts the status refresh. main shows the window afterwards.
	 */
	public boolean StartPhone(String[] args)
	{
		common = new PhoneCore();
		common.attachStack(this);
		common.logCollect = 1 ;
		for (int i = 0; args != null && i < args.length; i++)
		{
			// Only the first '=' splits, so "name=a=b" sets name to "a=b"; arguments without '=',
			// or starting with it, are skipped.
			int eq = args[i].indexOf('=');
			if (eq > 0) API_SetParameter(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		boolean ok = API_StartStack();
		// Set to 1 even when the stack did not start; the result is only returned.
		modulestatus = 1 ;
		applyColors();
		// A Swing timer runs refreshStatus on the event thread, so it can update the label and
		// buttons directly.
		statusTimer = new Timer(500, e -> refreshStatus());
		statusTimer.start();
		return ok ;
	}

	void applyColors()
	{
		try
		{
			color_background = param("color_background");
			color_buton_background = param("color_buton_background");
			color_buton_foreground = param("color_buton_foreground");
			color_label_background = param("color_label_background");
			color_label_foreground = param("color_label_foreground");

			if( color_background.length() > 0 )
				frame.getContentPane().setBackground( common.parseColor(color_background, frame.getContentPane().getBackground()) );
			common.styleComponent(statusLabel);
			JButton[] b = { jButton1, answerButton, jButton19, jButton4, jButton7, jButton9, jButton20, jButton29,
					jButton23, jButton24, jButton22, button1, button2, button3, sendButton };
			for (int i = 0; i < b.length; i++) common.styleComponent(b[i]);
		}
		catch(Throwable t)
		{
			common.logError(3, "window colors", t);
		}
	}

	String param(String name)
	{
		String v = common.getParameter(name);
		// Missing parameters become "", so the length checks in applyColors and elsewhere never
		// see null.
		return v == null ? "" : v.trim();
	}

	/** the stack's status text (registration) and the current line's call status; a dialog whose call stopped ringing closes */
	void refreshStatus()
	{
		try
		{
			// Nothing is refreshed while stopping or stopped, or before mainthread exists.
			if( (modulestatus >= 8) || (mainthread == null) ) return ;
			int l = API_GetLine();
			String status = mainthread.statusText.length() > 0 ? mainthread.statusText : mainthread.registrationText();
			statusLabel.setText(status + "   Line " + l + ": " + API_GetLineStatusText(l));
			Endpoint ep = line(l);
			// A missing endpoint disables Hangup just as an inactive one does.
			jButton19.setEnabled( (ep != null) && ep.isActive() );
			// Closes the dialog as soon as its call is answered, rejected or ends elsewhere.
			if( (incomingDialog != null) && incomingDialog.isVisible() && (incomingDialog.endpoint.state != Endpoint.STATE_INCOMING) )
				incomingDialog.setVisible(false);
		}
		catch(Throwable t)
		{
			common.logError(4, "window status", t);
		}
	}

	public static void main(String[] args)
	{
		start(args);
	}

	/** What main does: builds, starts and shows the window; the timer runs AfterStart once. */
	static QuariVia start(String[] args)
	{
		QuariVia phone = new QuariVia();
		PhoneCore.mainFrame = phone ;
		phone.StartPhone(args);
		phone.frame.setVisible(true);
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(phone));
		Timer t = new Timer(300, new StartTimerListener(phone));
		// One-shot: AfterStart runs a single time, about 300 ms after the window is shown.
		t.setRepeats(false);
		t.start();
		return phone ;
	}

	/** Runs once from StartTimerListener: registers when an account (user and server) is set. */
	public void AfterStart(boolean restart)
	{
		try
		{
			common.log(3, "EVENT,window started" + (restart ? " again" : ""));
			// Only raises the stage, so a stop that has already begun (8 or 9) is not undone.
			if( modulestatus < 2 ) modulestatus = 2 ;
			// Registers only when both username and server host are non-empty.
			if( (common.username.length() > 0) && (mainthread.serverHost().length() > 0) ) API_Register();
		}
		catch(Throwable t)
		{
			common.logError(2, "AfterStart", t);
		}
	}

	/** An empty display name is filled from the username. */
	public void checkdisplayname()
	{
		if( (common.displayname == null || common.displayname.length() < 1) && common.username.length() > 0 )
			common.displayname = common.username ;
	}

	/** Stops the stack once; modulestatus is 9 afterwards. */
	public void DoStop(int reason)
	{
		try
		{
			if( modulestatus >= 9 ) return ;
			// Marking 8 first makes refreshStatus return while the stack is being stopped.
			if( modulestatus < 8 ) modulestatus = 8 ;
			if( statusTimer != null ) statusTimer.stop();
			common.log(3, "EVENT,window stop " + reason);
			API_Stop(false);
			// Reached only if API_Stop does not throw; otherwise the stage stays at 8 and a later
			// DoStop tries again.
			modulestatus = 9 ;
		}
		catch(Throwable t)
		{
			common.logError(2, "DoStop", t);
		}
	}

	String comboText()
	{
		// Reads the editor rather than the selected item, so text that is typed but not yet
		// committed is used.
		Object o = jComboBox1.getEditor().getItem();
		return o == null ? "" : o.toString().trim();
	}

	void addRecent(String number)
	{
		if( number.length() < 1 ) return ;
		// Moving a repeated number to the front keeps the list free of duplicates: with [A, B],
		// adding B gives [B, A].
		recentNumbers.remove(number);
		recentNumbers.add(0, number);
		if( recentNumbers.size() > MAX_RECENT ) recentNumbers.remove(MAX_RECENT);
	}

	void call()
	{
		String number = comboText();
		// The number is remembered only when API_Call reports success.
		if( API_Call(API_GetLine(), number) ) addRecent(number);
	}

	/** Enter in the editor calls; choosing an item from the list only fills the field. */
	public void jComboBox1_actionPerformed(ActionEvent e)
	{
		try
		{
			// the box fires comboBoxEdited also when it loses focus with changed text: only Enter calls
			if( !refilling && "comboBoxEdited".equals(e.getActionCommand()) && !(EventQueue.getCurrentEvent() instanceof FocusEvent) ) call();
		}
		catch(Throwable t)
		{
			common.logError(2, "combo action", t);
		}
	}

	/** The list gets the contacts' numbers ("key,name,phone,sip,..." lines) and then the recent numbers. */
	public void onPopupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		try
		{
			String text = comboText();
			ArrayList<String> items = new ArrayList<String>();
			String[] contacts = API_GetContacts().split("\n");
			for (int i = 0; i < contacts.length; i++)
			{
				String[] f = contacts[i].trim().split(",");
				// Takes the phone field when present and non-empty, otherwise the SIP field; a
				// line too short for either yields "" and is skipped.
				String n = (f.length > PhoneCore.C_PHONE && f[PhoneCore.C_PHONE].trim().length() > 0) ? f[PhoneCore.C_PHONE].trim() : (f.length > PhoneCore.C_SIP ? f[PhoneCore.C_SIP].trim() : "");
				if( n.length() > 0 && !items.contains(n) ) items.add(n);
			}
			for (int i = 0; i < recentNumbers.size(); i++)
				if( !items.contains(recentNumbers.get(i)) ) items.add(recentNumbers.get(i));

			// Set before removeAllItems clears the editor, then setSelectedItem restores the typed
			// text.
			refilling = true ;
			jComboBox1.removeAllItems();
			for (int i = 0; i < items.size(); i++) jComboBox1.addItem(items.get(i));
			jComboBox1.setSelectedItem(text);
		}
		catch(Throwable t)
		{
			common.logError(3, "combo popup", t);
		}
		// Reset outside the try, so an error during the refill cannot leave calls blocked.
		refilling = false ;
	}

	public void jButton1_actionPerformed(ActionEvent e)
	{
		try
		{
			call();
		}
		catch(Throwable t)
		{
			common.logError(2, "call button", t);
		}
	}

	public void onPrimaryAction(ActionEvent e)
	{
		try
		{
			// Answers on the current line; a call ringing on another line needs that line chosen
			// first.
			API_Accept(API_GetLine());
		}
		catch(Throwable t)
		{
			common.logError(2, "answer button", t);
		}
	}

	public void onSecondaryAction(ActionEvent e)
	{
		try
		{
			API_Hangup(API_GetLine());
		}
		catch(Throwable t)
		{
			common.logError(2, "hangup button", t);
		}
	}

	public void jButton4_actionPerformed(ActionEvent e)
	{
		try
		{
			API_HoldChange(API_GetLine());
		}
		catch(Throwable t)
		{
			common.logError(2, "hold button", t);
		}
	}

	/** Mute only disables the microphone slider; jSlider1_propertyChange mutes the line. */
	public void jButton7_actionPerformed(ActionEvent e)
	{
		jSlider1.setEnabled( !jSlider1.isEnabled() );
	}

	public void jSlider1_propertyChange(PropertyChangeEvent e)
	{
		try
		{
			// The mute state is derived from the slider rather than stored, and the button label
			// follows it.
			boolean muted = !jSlider1.isEnabled();
			jButton7.setText( muted ? "Unmute" : "Mute" );
			API_MuteEx(API_GetLine(), muted, 0);
		}
		catch(Throwable t)
		{
			common.logError(2, "mute", t);
		}
	}

	public void jSlider1_stateChanged(ChangeEvent e)
	{
		try
		{
			API_SetVolumeIn(jSlider1.getValue());
		}
		catch(Throwable t)
		{
			common.logError(3, "microphone volume", t);
		}
	}

	public void jSlider2_stateChanged(ChangeEvent e)
	{
		try
		{
			API_SetVolumeOut(jSlider2.getValue());
		}
		catch(Throwable t)
		{
			common.logError(3, "speaker volume", t);
		}
	}

	public void sliderStateChanged(ChangeEvent e)
	{
		try
		{
			API_SetVolume(ringSlider.getValue(), VOLUME_RING);
		}
		catch(Throwable t)
		{
			common.logError(3, "ring volume", t);
		}
	}

	public void jButton9_actionPerformed(ActionEvent e)
	{
		try
		{
			// The transfer target is whatever is in the combo editor.
			API_Transfer(API_GetLine(), comboText());
		}
		catch(Throwable t)
		{
			common.logError(2, "transfer button", t);
		}
	}

	public void jButton20_actionPerformed(ActionEvent e)
	{
		try
		{
			// The editor text is read again after the call, so the number that gets remembered is
			// the one still in the field.
			if( API_Conf(comboText()) ) addRecent(comboText());
		}
		catch(Throwable t)
		{
			common.logError(2, "conference button", t);
		}
	}

	public void jButton29_actionPerformed(ActionEvent e)
	{
		try
		{
			// The DTMF digits are taken from the combo editor text.
			API_Dtmf(API_GetLine(), comboText());
		}
		catch(Throwable t)
		{
			common.logError(2, "dtmf button", t);
		}
	}

	public void jButton23_actionPerformed(ActionEvent e)
	{
		try
		{
			API_Register();
		}
		catch(Throwable t)
		{
			common.logError(2, "register button", t);
		}
	}

	public void jButton24_actionPerformed(ActionEvent e)
	{
		try
		{
			API_Unregister();
		}
		catch(Throwable t)
		{
			common.logError(2, "unregister button", t);
		}
	}

	/** Shows the collected log lines; they stay collected. */
	public void jButton22_actionPerformed(ActionEvent e)
	{
		try
		{
			StringBuilder sb = new StringBuilder("Logs: \n");
			// Holds the list's lock only while copying, so other threads appending log lines
			// cannot change it mid-loop.
			synchronized(common.logLines)
			{
				for (int i = 0; i < common.logLines.size(); i++) sb.append(common.logLines.get(i)).append('\n');
			}
			// One log window is created lazily and reused; each click replaces its text with a
			// fresh copy.
			if( logWindow == null )
			{
				logWindow = new LogWindow();
				logWindow.setSize(700, 400);
			}
			logWindow.jTextArea1.setText(sb.toString());
			logWindow.setVisible(true);
		}
		catch(Throwable t)
		{
			common.logError(3, "log window", t);
		}
	}

	public void button1_actionPerformed(ActionEvent e)
	{
		API_SetLine(1);
		// Refreshes at once instead of waiting up to 500 ms for the timer.
		refreshStatus();
	}

	public void button2_actionPerformed(ActionEvent e)
	{
		API_SetLine(2);
		refreshStatus();
	}

	public void button3_actionPerformed(ActionEvent e)
	{
		API_SetLine(3);
		refreshStatus();
	}

	/** Available sets the presence; Speaker sets the speaker mode (2 on, 1 off). */
	public void onStateChanged(ChangeEvent e)
	{
		try
		{
			if( (e.getSource() == availableBox) && (availableBox.isSelected() != available) )
			{
				available = availableBox.isSelected();
				API_SetPresenceStatus( available ? "Online" : "Away" );
			}
			else if( e.getSource() == speakerBox )
			{
				common.speakerMode = speakerBox.isSelected() ? 2 : 1 ;
			}
		}
		catch(Throwable t)
		{
			common.logError(3, "check box", t);
		}
	}

	/** An incoming call on this window's stack opens the incoming call dialog for its line. */
	public void showIncomingCall(final Endpoint ep)
	{
		// Queued on the Swing event thread because this may be called from the stack's thread;
		// each incoming call opens a new dialog, and only the newest is tracked.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					IncomingCallDialog d = new IncomingCallDialog(common);
					d.endpoint = ep ;
					d.statusLabel.setText("Incoming call: " + ep.peerDisplay + " " + ep.peerNumber);
					d.pack();
					d.setVisible(true);
					incomingDialog = d ;
				}
				catch(Throwable t)
				{
					common.logError(2, "incoming call dialog", t);
				}
			}
		});
	}

	/** Send: the message field goes as a chat message to the number in the combo box. */
	public void onAction(ActionEvent e)
	{
		try
		{
			// An empty field sends nothing; the field is cleared only when API_SendChat returns
			// true, so failed text stays for a retry.
			if( messageField.getText().length() < 1 ) return ;
			if( API_SendChat(-1, messageField.getText(), comboText()) ) messageField.setText("");
		}
		catch(Throwable t)
		{
			common.logError(2, "send button", t);
		}
	}
}
