package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.RegistrationTest.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls through QuariViaApi between stacks on loopback (sip:user@127.0.0.1:port), and to a sipp callee. */
class CallTest
{
	@TempDir
	Path dir;
	QuariViaApi a, b, c;

	@AfterEach
	void stop()
	{
		// c stays null in tests that use only two stacks.
		for (QuariViaApi s : new QuariViaApi[] { a, b, c })
		{
			if (s != null) s.stopStack();
		}
	}

	/** A calls B, B rings with A's number and answers */
	void connect()
	{
		// Every stack needs its own SIP and RTP ports. Each test uses its own range.
		a = stack(dir, "alice", 22110, 22200);
		b = stack(dir, "bob", 22111, 22300);
		assertTrue(a.call(1, "sip:bob@127.0.0.1:22111"));
		event(b, "STATUS,1,Incoming...,alice");
		assertEquals("alice", b.getIncomingDisplay(1));
		assertEquals("alice", b.getCommon().ringingCalls.getFirst().callerNumber);
		// The request URI is exactly what A dialled.
		assertTrue(b.getLastRecInvite().startsWith("INVITE sip:bob@127.0.0.1:22111 SIP/2.0"));
		assertTrue(b.accept(1));
		event(a, "STATUS,1,Speaking,bob");
		event(b, "STATUS,1,Speaking,alice");
		assertTrue(b.getCommon().ringingCalls.isEmpty());
	}

	@Test
	void callHoldDtmfMuteAndHangup()
	{
		connect();
		assertTrue(a.isSpeaking() && b.isSpeaking());
		assertEquals(1, a.getLine());
		assertEquals("Speaking", b.getLineStatusText(1));
		assertEquals("bob", a.getCallerIdFor(1));

		// RFC 2833 events from A (telephone-event agreed) go out at the frame clock: the hold after them is not held up
		assertTrue(a.sendDtmf(1, "123#"));
		assertTrue(a.hold(1, true));
		event(b, "STATUS,1,Remote Hold,alice");
		for (String k : new String[] { "1", "2", "3", "#" }) event(b, "DTMF,1," + k);
		// 2 on the side its peer put on hold, 1 on the side that holds.
		assertEquals(2, b.isOnHold(1));
		assertEquals(1, a.isOnHold(1));
		// Toggling a held line resumes it.
		assertTrue(a.toggleHold(1));
		event(b, "STATUS,1,Speaking,alice");
		assertEquals(0, b.isOnHold(1));

		// SIP INFO from B
		b.setParameter("dtmfmode", "1");
		assertTrue(b.sendDtmf(1, "5"));
		event(a, "DTMF,1,5");

		assertTrue(a.setMute(1, true, 1));
		assertEquals(1, a.isMuted(1));

		assertTrue(b.hangupLine(1));
		event(a, "STATUS,1,Call Finished,bob");
		event(b, "STATUS,1,Call Finished,alice");
		assertFalse(a.hasCallInProgress() || b.hasCallInProgress());
		assertTrue(a.getLastCallDetails().contains("peer=bob"), a.getLastCallDetails());
	}

	@Test
	void transferRingsTheThirdStack()
	{
		connect();
		// a peer's sipfrag may end its line with a bare line feed
		a.stack.line(1).onRequest("NOTIFY", "127.0.0.1", 22111, "NOTIFY sip:alice@127.0.0.1:22110 SIP/2.0\r\nCall-ID: " + a.stack.line(1).callId + "\r\nCSeq: 9 NOTIFY\r\n\r\nSIP/2.0 100 Trying\n");
		assertEquals("STATUS,1,Transfer,bob,SIP/2.0 100 Trying", event(a, "Transfer,bob"));
		c = stack(dir, "carol", 22112, 22400);
		assertTrue(a.transfer(1, "sip:carol@127.0.0.1:22112"));
		event(c, "STATUS,1,Incoming...,bob");
		assertTrue(c.accept(1));
		event(b, "STATUS,2,Speaking,carol");
		event(a, "STATUS,1,Call Finished,bob");
		assertTrue(c.hangup());
		event(b, "STATUS,2,Call Finished,carol");
	}

	@Test
	void conferenceJoinsASecondLineOrAsksTheServer() throws Exception
	{
		connect();
		c = stack(dir, "carol", 22112, 22400);
		assertTrue(a.conference(1, "sip:carol@127.0.0.1:22112"));
		event(c, "STATUS,1,Incoming...,alice");
		assertTrue(c.accept(1));
		event(a, "STATUS,2,Speaking,carol");
		assertEquals(2, a.getCurrentConnectedCallCount());
		// The two lines of a local conference point at each other through conferenceWith.
		assertSame(a.stack.line(2), a.stack.line(1).conferenceWith);
		// A sends on each line what the other line receives
		assertTrue(b.streamSoundBuffer(1, 50, MediaTest.toneWav(), 24044));
		until("carol hears bob", () -> c.getVad().contains(",remote,talk,"));
		assertTrue(c.streamSoundBuffer(1, 50, MediaTest.toneWav(), 24044));
		until("bob hears carol", () -> b.getVad().contains(",remote,talk,"));

		// via the PBX: a REFER asks the peer (here B stands for the server) to bring the number in; the call stays
		assertTrue(a.conferenceEx(1, "sip:dave@127.0.0.1:22113", true));
		event(a, "STATUS,1,Conference,bob,sip:dave@127.0.0.1:22113");
		event(b, "STATUS,2,Calling...,dave");
		assertTrue(a.stack.line(1).isActive());
	}

	@Test
	void rejectCancelBlacklistForwardAndIgnore()
	{
		a = stack(dir, "alice", 22120, 22210);
		b = stack(dir, "bob", 22121, 22310);
		String bob = "sip:bob@127.0.0.1:22121";
		a.call(1, bob);
		event(b, "Incoming...");
		assertTrue(b.reject(1));
		event(a, "STATUS,1,Call Finished,bob,486 Busy Here");
		assertTrue(a.getLastCallDetails().contains(",state=Call Finished,"), a.getLastCallDetails());
		// getDiscReasonText maps the code 486 to its phrase.
		assertEquals("Busy Here", a.getDiscReasonText("486"));

		// With rejectMode 1, rejectEx sends 486 with the given reason and reject sends 603
		// Decline.
		b.setParameter("rejectMode", "1");
		a.call(1, bob);
		event(b, "Incoming...");
		assertTrue(b.rejectEx(1, "ignored"));
		event(a, "Call Finished,bob,486 ignored");
		a.call(1, bob);
		event(b, "Incoming...");
		assertTrue(b.reject(1));
		event(a, "Call Finished,bob,603 Decline");

		// CANCEL before the answer
		a.call(1, bob);
		event(a, "STATUS,1,Ringing...");
		assertTrue(a.hangup());
		event(b, "STATUS,1,Call Finished,alice,cancelled");
		event(a, "Call Finished,bob,487");
		// the 200 for the CANCEL carries the call's tag, as the 487 does
		assertEquals(SignalingHandler.header(a.getLastRecSipMessage("487"), "To"), SignalingHandler.header(a.getLastRecSipMessage("200"), "To"));

		a.call(1, bob);
		event(b, "Incoming...");
		// Forwarding answers A with a 302.
		assertTrue(b.forward(1, "sip:carol@127.0.0.1:5060"));
		event(a, "Call Finished,bob,302");

		// ignoring stops the ringing and sends nothing: A still rings until it hangs up
		a.call(1, bob);
		event(b, "Incoming...");
		event(a, "STATUS,1,Ringing...");
		assertTrue(b.ignore(1));
		until("ringing stops", b.getCommon().ringingCalls::isEmpty);
		assertEquals("Ringing...", a.getLineStatusText(1));
		a.hangup();
		event(b, "Call Finished,alice,cancelled");

		// A blacklisted caller gets 603 and B never gets a call.
		assertTrue(b.addToBlacklist("alice"));
		a.call(1, bob);
		event(a, "Call Finished,bob,603");
		assertFalse(b.hasCallInProgress());
	}

	@Test
	void callToSippCalleeWithDigest() throws Exception
	{
		// The sipp callee answers SIP on 22130 and media on 22140.
		Process uas = sipp("uas_call.xml", 22130, "-mi", "127.0.0.1", "-mp", "22140");
		a = stack(dir, "alice", 22131, 22220);
		a.setParameter("password", "secret");
		// Nothing listens on 22139.
		a.setParameter("serveraddress", "127.0.0.1:22139");
		// callMethod 1 goes straight to the URI's host, not to the (silent) server
		assertTrue(a.callEx(1, "sip:uas@127.0.0.1:22130", 1));
		event(a, "STATUS,1,Speaking,uas");
		// Payload 8 is PCMA in the static RTP payload table.
		assertEquals(8, a.stack.line(1).payload);
		assertTrue(a.hangupWithReason(1, "done"));
		event(a, "Call Finished,uas,done");
		// sipp exits with 0 only when its scenario completed.
		assertEquals(0, exit(uas));
	}
}
