/*
 * Drives the Swing window started through QuariVia.start with main-style name=value arguments,
 * against a peer QuariViaApi on 25010 that is created fresh before each test. Buttons are clicked
 * through doClick on the event thread with invokeAndWait. Results are read from the window's
 * fields, its API_ methods and the peer's polled events, which peerSaw accumulates so an event
 * once seen stays seen. stop ends the window with DoStop(1), disposes every frame and clears the
 * static mainFrame, so each test's window starts from nothing.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window as main starts it (ports 25000.., under Xvfb) against a second stack on loopback (25010..). */
class WindowTest {

	@TempDir Path dir;
	QuariVia win;
	QuariViaApi peer;
	/**
	 * Holds every event polled from the peer so far, one per line.
	 */
	String peerEvents = "";

	@BeforeEach
	void start() {
		peer = new QuariViaApi();
		peer.initStack();
		peer.setParameter("sipport", "25010");
		peer.setParameter("rtpport", "25020");
		peer.setParameter("workdir", dir.resolve("peer").toString());
		assertTrue(peer.startStackOnly());
	}

	void startWindow(String... extra) {
		// The colour argument is later expected as red on the incoming dialog's answer button.
		String[] args = { "sipport=25000", "rtpport=25100", "workdir=" + dir.resolve("win"), "color_buton_foreground=#ff0000" };
		String[] all = new String[args.length + extra.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		win = QuariVia.start(all);
	}

	@AfterEach
	void stop() throws Exception {
		if (win != null) {
			win.DoStop(1);
			// Frames are disposed on the event thread; the static mainFrame is cleared after.
			SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
		}
		peer.stopStack();
		PhoneCore.mainFrame = null;
	}

	static void waitFor(String what, BooleanSupplier c) {
		long end = System.currentTimeMillis() + 8000;
		while (!c.getAsBoolean()) {
			// Fails after 8 s, and the message names the step that did not happen.
			assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
			ClientContext.sleepMs(20);
		}
	}

	boolean peerSaw(String s) {
		String e;
		while ((e = peer.poll()).length() > 0) peerEvents += e + "\n";
		return peerEvents.contains(s);
	}

	static void click(AbstractButton b) throws Exception {
		// invokeAndWait makes the click's listeners run before the next line, but work they hand
		// to other threads may still be running, hence waitFor.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	int winState() {
		return win.API_GetLineStatus(1);
	}

	@Test
	void callButtonCallsAndHangupEnds() throws Exception {
		startWindow();
		// Right after start the status is 1; it becomes 2 once AfterStart has run, and DoStop
		// leaves 9.
		assertEquals(1, win.modulestatus);
		waitFor("AfterStart", () -> win.modulestatus == 2);
		SwingUtilities.invokeAndWait(() -> win.jComboBox1.getEditor().setItem("127.0.0.1:25010")); // an address
		click(win.jButton1);
		waitFor("peer rings", () -> peerSaw("Incoming"));
		assertTrue(peer.accept(1));
		waitFor("window speaks", () -> winState() == Endpoint.STATE_SPEAKING);
		waitFor("hangup enabled, status shown", () -> win.jButton19.isEnabled() && win.statusLabel.getText().contains("Speaking"));
		click(win.jButton19);
		waitFor("peer call ended", () -> peerSaw("Call Finished"));
		// The dialled address is kept among the recent numbers.
		assertTrue(win.recentNumbers.contains("127.0.0.1:25010"));
		win.DoStop(1);
		assertEquals(9, win.modulestatus);
	}

	@Test
	void incomingDialogAnswers() throws Exception {
		// Log level 4 is what puts the ring device's failure line into logLines.
		startWindow("loglevel=4");
		assertTrue(peer.call(1, "100@127.0.0.1:25000"));
		waitFor("dialog", () -> win.incomingDialog != null && win.incomingDialog.isVisible());
		waitFor("the ring tries the ring device (none here)", () -> win.common.logLines.toString().contains("no audio device for SourceDataLine"));
		IncomingCallDialog d = win.incomingDialog;
		assertEquals(java.awt.Color.red, d.answerButton.getForeground()); // colour parameter reaches the dialog
		click(d.answerButton);
		assertFalse(d.isVisible());
		waitFor("window speaks", () -> winState() == Endpoint.STATE_SPEAKING && peer.getLineStatus(1) == Endpoint.STATE_SPEAKING);
		assertTrue(win.jButton19.isEnabled());
		click(win.jButton19);
		waitFor("peer call ended", () -> peerSaw("Call Finished"));

		// a caller that gives up closes the dialog
		assertTrue(peer.call(1, "100@127.0.0.1:25000"));
		// Waits for a new dialog object, not the one answered before.
		waitFor("dialog again", () -> win.incomingDialog != d && win.incomingDialog != null && win.incomingDialog.isVisible());
		assertTrue(peer.hangupLine(1));
		waitFor("dialog closed", () -> !win.incomingDialog.isVisible());
	}

	@Test
	void controlsReachTheStack() throws Exception {
		// an account: AfterStart registers (the peer is the server and refuses), the display name is filled in
		startWindow("username=100", "serveraddress=127.0.0.1:25010", "loglevel=3");
		// The peer is not a registrar, so its refusal shows as a failed registration.
		waitFor("registration refused, status label shows it", () -> win.statusLabel.getText().startsWith("Registration failed"));
		assertEquals("100", win.common.displayname);
		assertFalse(win.common.displayNameCheckPending);
		click(win.jButton23);
		// Three parts mean "state Registering" was logged twice: once at start and once after
		// jButton23.
		waitFor("registers again", () -> String.join("\n", win.common.logLines).split("state Registering").length == 3);

		click(win.button2);
		assertEquals(2, win.API_GetLine());
		click(win.button1);
		assertEquals(1, win.API_GetLine());
		click(win.speakerBox);
		assertEquals(2, win.common.speakerMode);

		// Enter in the number field calls; then mute, hold, DTMF and conference on that call
		SwingUtilities.invokeAndWait(() -> {
			win.jComboBox1.getEditor().setItem("200");
			((javax.swing.JTextField) win.jComboBox1.getEditor().getEditorComponent()).postActionEvent();
		});
		waitFor("peer rings", () -> peerSaw("STATUS,1,Incoming"));
		peer.accept(1);
		waitFor("window speaks", () -> winState() == Endpoint.STATE_SPEAKING);
		Endpoint ep = win.line(1);
		click(win.jButton7);
		assertFalse(win.jSlider1.isEnabled());
		// Mute sets a mask of 3 and disables the microphone slider; a second click clears it to 0.
		assertEquals(3, ep.muteMask);
		click(win.jButton7);
		assertEquals(0, ep.muteMask);
		click(win.jButton4);
		waitFor("hold", () -> ep.localHold && peer.getLineStatus(1) == Endpoint.STATE_REMOTE_HOLD);
		click(win.jButton4);
		waitFor("resumed", () -> !ep.localHold && winState() == Endpoint.STATE_SPEAKING);
		// typed into the box, then DTMF: the box losing focus places no call
		javax.swing.JTextField box = (javax.swing.JTextField) win.jComboBox1.getEditor().getEditorComponent();
		SwingUtilities.invokeAndWait(box::requestFocusInWindow);
		waitFor("box has focus", box::isFocusOwner);
		SwingUtilities.invokeAndWait(() -> { box.setText("5"); win.jButton29.requestFocusInWindow(); });
		waitFor("focus left the box", win.jButton29::isFocusOwner);
		// Losing focus must not dial the typed digit or add it to the recent numbers.
		assertFalse(win.recentNumbers.contains("5"));
		click(win.jButton29);
		waitFor("dtmf reached the peer", () -> peerSaw("DTMF,1,5"));
		SwingUtilities.invokeAndWait(() -> win.jComboBox1.getEditor().setItem("300"));
		click(win.jButton20);
		waitFor("conference calls on line 2", () -> peerSaw("STATUS,2,Incoming...,100"));

		// presence and chat
		click(win.availableBox);
		assertEquals("Away", win.API_GetPresenceStatus());
		SwingUtilities.invokeAndWait(() -> { win.jComboBox1.getEditor().setItem("200"); win.messageField.setText("hello"); });
		click(win.sendButton);
		waitFor("chat reached the peer", () -> peerSaw("hello"));
		assertEquals("", win.messageField.getText());

		// Logs shows the collected lines
		click(win.jButton22);
		assertTrue(win.logWindow.isVisible());
		assertTrue(win.logWindow.jTextArea1.getText().contains("EVENT,stack started"));

		// the combo's list: the contacts' numbers, then recent numbers
		assertTrue(win.API_AddContact("bob,Bob,201,sip:201@127.0.0.1"));
		SwingUtilities.invokeAndWait(() -> win.jComboBox1.setPopupVisible(true));
		// Contact numbers come first, then the recent numbers, newest first: 300 was dialled after
		// 200.
		assertEquals("201", win.jComboBox1.getItemAt(0));
		assertEquals("300", win.jComboBox1.getItemAt(1));
		assertEquals("200", win.jComboBox1.getItemAt(2));

		// volume sliders hand on to the stack
		SwingUtilities.invokeAndWait(() -> { win.jSlider1.setValue(30); win.jSlider2.setValue(70); win.ringSlider.setValue(10); });
		assertEquals(30, win.API_GetVolume(0), "microphone volume");
		assertEquals(70, win.API_GetVolume(1), "speaker volume");
		assertEquals(10, win.API_GetVolume(QuariVia.VOLUME_RING), "ring volume");
	}
}
