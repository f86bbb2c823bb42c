/*
 * Runs two phone stacks, a and b, on loopback once for the whole class. Each messaging and
 * presence test drives one stack's API and reads the other stack's event strings through await.
 * The voicemail and publish tests start a sipp child process that plays the server for one call of
 * a scenario file. A separate stack talks to sipp, and the test passes only if sipp exits with
 * code 0. The last test calls the static parsers of SignalingHandler directly.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Messaging and presence: stacks a (24000) and b (24002) on loopback, a voicemail server from sipp (24110). */
class MessagingTest {
	/**
	 * The SIP targets as user@host:port; each port equals the sipport given to that stack in
	 * start.
	 */
	static final String A = "a@127.0.0.1:24000", B = "b@127.0.0.1:24002";
	/**
	 * Shared by every test in the class, so events left over from one test can still be queued
	 * when the next runs; await drops them.
	 */
	static QuariViaApi a, b;

	@BeforeAll
	static void start(@TempDir Path dir) {
		// Each stack gets its own SIP port, RTP port and work directory under the same temp dir,
		// so a and b can run side by side.
		a = stack(dir, "a", 24000, 24020);
		b = stack(dir, "b", 24002, 24040);
	}

	@AfterAll
	static void stop() {
		a.stopStack();
		b.stopStack();
	}

	/**
	 * Parameters must be set after initStack and before startStackOnly. The extra arguments are
	 * name,value pairs; an odd count makes more[i + 1] throw. A failed start fails the calling
	 * test at once.
	 */
	static QuariViaApi stack(Path dir, String user, int sipport, int rtpport, String... more) {
		QuariViaApi s = new QuariViaApi();
		s.initStack();
		s.setParameter("username", user);
		s.setParameter("sipport", "" + sipport);
		s.setParameter("rtpport", "" + rtpport);
		s.setParameter("workdir", dir.resolve(user).toString());
		for (int i = 0; i < more.length; i += 2)
			s.setParameter(more[i], more[i + 1]);
		assertTrue(s.startStackOnly());
		return s;
	}

	/** the first event starting with that text within 5 s (the events before it are dropped) */
	static String await(QuariViaApi s, String start) {
		// The deadline is checked only between polls, and each non-matching event is consumed, so
		// a later await cannot see it.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			String e = s.pollSync();
			if (e.startsWith(start))
				return e;
		}
		// fail always throws; the return only gives the method its String type.
		return fail("no event " + start);
	}

	@Test
	void chatComposingRawRequestAndCapability() {
		// Line -1 with no peer and no call gives the stack no target, so sending is refused.
		assertFalse(a.sendChat(-1, "no peer and no call", ""));
		assertTrue(a.sendChat(-1, "grüße, b", B));
		// The event is CHAT,line,sender user,text, and the text goes last unchanged, so its own
		// comma and non-ASCII letters come through as sent.
		assertEquals("CHAT,-1,a,grüße, b", await(b, "CHAT,"));
		assertEquals("CHATREPORT,-1,b,200,OK", await(a, "CHATREPORT,"));

		assertTrue(a.sendChatIsComposing(-1, B));
		assertEquals("CHATCOMPOSING,-1,a,active", await(b, "CHATCOMPOSING,"));

		// the missing Via, From, To, Call-ID, CSeq and Content-Length are added
		assertTrue(a.sendSip("MESSAGE sip:" + B + " SIP/2.0\nContent-Type: text/plain\n\nraw grüße €"));
		assertEquals("CHAT,-1,a,raw grüße €", await(b, "CHAT,"));
		// Content-Length counts UTF-8 bytes, not characters: "raw " is 4, "grüße" is 7 (ü and ß
		// take 2 each), the space is 1 and € is 3, giving 15.
		assertTrue(b.getLastRecSipMessage("MESSAGE").endsWith("Content-Length: 15\r\n\r\nraw grüße €"));

		assertTrue(a.requestCapability(B, ""));
		String cap = await(a, "CAPABILITY,");
		// The answer carries b's status code and includes SUBSCRIBE among b's capabilities.
		assertTrue(cap.startsWith("CAPABILITY,-1,b,200,") && cap.contains("SUBSCRIBE"), cap);
	}

	@Test
	void watcherFollowsTheStatusUntilItUnsubscribes() {
		// The comma-separated fields give name alice, display name Alice and the URI; later
		// lookups use the name, the display name and the URI.
		assertTrue(b.addContact("alice,Alice,,sip:" + A + ",,"));
		assertTrue(a.setPresenceStatus("Online"));
		assertTrue(b.checkPresence(A));
		assertEquals("PRESENCE,-1,a,open,Online", await(b, "PRESENCE,"));

		assertTrue(a.setPresenceStatus("Offline"));
		assertEquals("PRESENCE,-1,a,closed,Offline", await(b, "PRESENCE,"));
		assertEquals("closed", b.getContactPresence("alice"));
		assertEquals("Offline", b.getContactPresenceStr("Alice"));
		assertEquals("Offline", a.getPresenceStatus());

		// Text with XML special characters comes back to the watcher exactly as set.
		assertTrue(a.setPresenceStatus("Out <& back>"));
		assertEquals("PRESENCE,-1,a,open,Out <& back>", await(b, "PRESENCE,"));

		// the NOTIFY that ends the subscription still holds the status; after it, changes go nowhere
		assertTrue(b.unsubscribe());
		assertEquals("PRESENCE,-1,a,open,Out <& back>", await(b, "PRESENCE,"));
		assertTrue(a.setPresenceStatus("Away"));
		// For 1.5 s after the change, any PRESENCE event on b fails the test.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end)
			assertFalse(b.pollSync().startsWith("PRESENCE,"));
		// The contact keeps the last status it was notified of, looked up here by its URI.
		assertEquals("Out <& back>", b.getContactPresenceStr("sip:" + A));
	}

	/** sipp on 127.0.0.1:port as the server of one call of the scenario */
	static Process sipp(Path dir, String scenario, int port) throws Exception {
		// The media port is port + 2, -m 1 ends sipp after one call, and all output goes to
		// sipp.log in the test's temp dir; the scenario path is relative to the working directory.
		return new ProcessBuilder("sipp", "-sf", "src/test/resources/sipp/" + scenario, "-i", "127.0.0.1", "-p", "" + port, "-mp", "" + (port + 2),
				"-m", "1", "-timeout", "20s", "-nostdin").redirectErrorStream(true).redirectOutput(dir.resolve("sipp.log").toFile()).start();
	}

	static void assertSippPassed(Process sipp) throws Exception {
		// waitFor returns false if sipp is still running after 10 s; exit value 0 means its
		// scenario completed.
		assertTrue(sipp.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, sipp.exitValue());
	}

	@Test
	void voicemailCountsFromSipp(@TempDir Path dir) throws Exception {
		// sipp is started before the stack so its port is already listening when the stack sends.
		Process sipp = sipp(dir, "voicemail.xml", 24110);
		QuariViaApi v = stack(dir, "100", 24100, 24120, "serveraddress", "127.0.0.1:24110", "password", "secret");
		try {
			assertTrue(v.checkVoicemail(1));
			// The event reads VOICEMAIL,line,waiting,then two counts, the same form messageCounts
			// returns for a Voice-Message of 2/8.
			assertEquals("VOICEMAIL,-1,yes,2,8", await(v, "VOICEMAIL,"));
			// Unsubscribing lets the scenario reach its end, which assertSippPassed waits for.
			assertTrue(v.unsubscribe());
			assertSippPassed(sipp);
		} finally {
			// Runs even when an assertion fails, so the stack and sipp never outlive the test.
			v.stopStack();
			sipp.destroy();
		}
	}

	@Test
	void statusIsPublishedWhereTheServerTakesIt(@TempDir Path dir) throws Exception {
		Process sipp = sipp(dir, "publish.xml", 24114);
		QuariViaApi p = stack(dir, "100", 24104, 24130, "serveraddress", "127.0.0.1:24114");
		try {
			assertTrue(p.setPresenceStatus("Offline"));
			long end = System.currentTimeMillis() + 5000;
			// Waits until any 200 arrives, so the first PUBLISH has been answered before the
			// second status is sent.
			while (p.getLastRecSipMessage("200").length() < 1 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			// conditional on the first ETag: 412, then published again without it
			assertTrue(p.setPresenceStatus("Away"));
			assertSippPassed(sipp);
		} finally {
			p.stopStack();
			sipp.destroy();
		}
	}

	@Test
	void addedHeaderGoesIntoTheNextInvite() {
		// Two headers of the same name differing only in case: the second replaces the first, so
		// the INVITE carries X-Msg once with value two.
		assertTrue(a.setSipHeader(2, "X-Msg: one"));
		assertTrue(a.setSipHeader(2, "x-msg: two"));
		// Type 3 is set to show that a header of another type stays out of the INVITE.
		assertTrue(a.setSipHeader(3, "X-Chat: yes"));
		assertTrue(a.call(1, B));
		// The INVITE is read on b before a hangs up.
		String invite = b.getSipMessage(-1, 3000, 2);
		String header = b.getSipHeader(-1, "X-Msg");
		a.hangupLine(1);
		assertTrue(invite.startsWith("INVITE "), invite);
		assertEquals("two", header);
		// headers returns each occurrence of the name, so a size of 1 proves no duplicate was
		// sent.
		assertEquals(1, SignalingHandler.headers(invite, "X-Msg").size());
		assertFalse(invite.contains("X-Chat"));
		// An empty header string clears the set, leaving nothing extra for INVITE.
		assertTrue(a.setSipHeader(2, ""));
		assertEquals("", a.getCommon().extraHeaders("INVITE"));
	}

	@Test
	void parsingRules() {
		// A single open tuple makes the result open even after a closed one; spaces around the
		// value are trimmed.
		assertEquals("open", SignalingHandler.pidfBasic("<presence><tuple id=\"x\"><status><basic>closed</basic></status></tuple>"
				+ "<tuple id=\"y\"><status><basic> open </basic></status></tuple></presence>"));
		// Namespace prefixes on the elements are ignored; a document with no basic element counts
		// as closed.
		assertEquals("closed", SignalingHandler.pidfBasic("<p:tuple><p:status><p:basic>closed</p:basic></p:status></p:tuple>"));
		assertEquals("closed", SignalingHandler.pidfBasic("<presence entity=\"sip:x@y\"/>"));

		// No dialog, or only terminated ones, gives idle; early alone gives ringing; any confirmed
		// dialog gives busy even beside an early one.
		assertEquals("idle", SignalingHandler.dialogState("<dialog-info state=\"full\" version=\"1\"/>"));
		assertEquals("idle", SignalingHandler.dialogState("<dialog-info state=\"partial\"><dialog id=\"1\"><state>terminated</state></dialog></dialog-info>"));
		assertEquals("ringing", SignalingHandler.dialogState("<dialog id=\"1\" direction=\"recipient\"><state event=\"x\">early</state></dialog>"));
		assertEquals("busy", SignalingHandler.dialogState("<dialog id=\"1\"><state>early</state></dialog><dialog id=\"2\"><d:state>confirmed</d:state></dialog>"));

		// Returns waiting (1 for yes, 0 for no), then the two numbers of Voice-Message; the part
		// in parentheses is ignored. Header names match in any case, with or without a space and
		// with bare LF endings. A Fax-Message alone leaves both counts at 0.
		assertArrayEquals(new int[] { 1, 2, 8 }, SignalingHandler.messageCounts("Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/1)\r\n"));
		assertArrayEquals(new int[] { 0, 0, 3 }, SignalingHandler.messageCounts("messages-waiting: no\nvoice-message:0/3\n"));
		assertArrayEquals(new int[] { 1, 0, 0 }, SignalingHandler.messageCounts("Messages-Waiting: yes\r\nFax-Message: 4/0\r\n"));
	}
}
