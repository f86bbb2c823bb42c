/*
 * Tests that start QuariViaApi engines on fixed loopback ports and register them either against a
 * sipp process or against a bare DatagramSocket acting as registrar. stack() builds and starts an
 * engine for one user. receive() and answer() play the server side, and until() and event() poll
 * the engine for up to 6 s. Each server is bound before the engine sends, so the first REGISTER is
 * not lost.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SIP engine over UDP through QuariViaApi: start and stop, digest registration against sipp, the rules it rests on. */
class RegistrationTest
{
	/**
	 * JUnit makes a fresh folder for each test; stack() gives each user its own subfolder as
	 * workdir.
	 */
	@TempDir
	Path dir;

	/**
	 * initStack must succeed before parameters are set, and they must all be set before
	 * startStackOnly, which starts the engine without registering.
	 */
	static QuariViaApi stack(Path dir, String user, int sipPort, int rtpPort)
	{
		QuariViaApi a = new QuariViaApi();
		assertTrue(a.initStack());
		a.setParameter("workdir", dir.resolve(user).toString());
		a.setParameter("sipport", "" + sipPort);
		a.setParameter("rtpport", "" + rtpPort);
		a.setParameter("username", user);
		assertTrue(a.startStackOnly());
		return a;
	}

	/**
	 * Checks the condition every 20 ms and fails the test once 6000 ms have passed without it
	 * holding.
	 */
	static void until(String what, BooleanSupplier c)
	{
		long end = System.currentTimeMillis() + 6000;
		while (!c.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ClientContext.sleepMs(20);
		}
	}

	/** polls the stack's events until one holds every part; the events before it are dropped */
	static String event(QuariViaApi a, String... parts)
	{
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end)
		{
			// Each event that lacks a part is consumed, so two calls with the same parts return
			// two successive matches, as with Registering... and then Registered.
			String e = a.pollSync();
			if (Arrays.stream(parts).allMatch(e::contains)) return e;
		}
		// fail is generic in its return type, so it can stand where a String is returned.
		return fail("no event with " + Arrays.toString(parts));
	}

	/** sipp on 127.0.0.1 running one call of a scenario of src/test/resources/sipp */
	static Process sipp(String scenario, int port, String... extra) throws Exception
	{
		// The scenario is resolved from the classpath to a file path; -m 1 ends sipp after one
		// call, and -timeout 20s bounds how long it runs.
		List<String> cmd = new ArrayList<>(List.of("sipp", "-sf", Paths.get(RegistrationTest.class.getResource("/sipp/" + scenario).toURI()).toString(),
			"-i", "127.0.0.1", "-p", "" + port, "-m", "1", "-nostdin", "-timeout", "20s"));
		cmd.addAll(List.of(extra));
		// Output is discarded, so sipp never blocks on a full pipe that nobody reads.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	static int exit(Process p) throws Exception
	{
		// Waits as long as sipp's own timeout; sipp exits with 0 only when the scenario passed.
		assertTrue(p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS), "sipp did not end");
		return p.exitValue();
	}

	@Test
	void digestRegistrationAndStopUnregisters() throws Exception
	{
		Process registrar = sipp("registrar.xml", 22050);
		QuariViaApi a = stack(dir, "alice", 22051, 22500);
		assertTrue(a.registerAccountEx("alice", "secret", "", "127.0.0.1:22050", "", false));
		assertTrue(a.isRegistered());
		assertEquals(2, a.getRegistrationState());
		assertEquals("Registered", a.getStatusText(0));
		event(a, "STATUS,-1,Registered");
		// The engine thread is captured before stopping, so that its liveness and final regState
		// can still be checked afterwards.
		SignalingHandler engine = a.stack.mainthread;
		a.stopStack();
		a.waitForStack();
		assertFalse(engine.isAlive());
		// 5 is also the state getRegistrationState reports after unregister() in the next test.
		assertEquals(5, engine.regState);
		// sipp checked the REGISTER with Expires 0 and its digest without qop
		assertEquals(0, exit(registrar));
	}

	@Test
	void wrongPasswordGivesServerReasonThenMd5CredentialsAndUnregister() throws Exception
	{
		Process registrar = sipp("registrar.xml", 22055);
		QuariViaApi a = stack(dir, "alice", 22056, 22510);
		// The registrar rejects the wrong password; registerAccountEx returns false and keeps the
		// server's status line as the failure reason.
		assertFalse(a.registerAccountEx("alice", "wrong", "", "127.0.0.1:22055", "", false));
		assertEquals("403 Wrong Password", a.getRegFailReason(false));
		assertEquals(3, a.getRegistrationState());
		event(a, "Registration failed", "403 Wrong Password");
		exit(registrar);

		// The first sipp ran its one call, so a new one is started on the same port.
		registrar = sipp("registrar.xml", 22055);
		// The digest HA1 is md5 of user:realm:password; the realm here has to match the one the
		// scenario challenges with.
		assertTrue(a.setCredentialsMd5("alice", ClientContext.md5Hex("alice:sipp.test:secret"), "", ""));
		assertTrue(a.applyCredentials()); // the running engine registers with the new account
		until("registered", a::isRegistered);
		assertEquals("STATUS,-1,Registering...", event(a, "STATUS,-1,Regist"));
		assertEquals("STATUS,-1,Registered", event(a, "STATUS,-1,Regist")); // once, though the attempt before failed
		until("connected", () -> a.getStatusId(0) == 2);
		assertTrue(a.unregister());
		until("unregistered", () -> a.getRegistrationState() == 5);
		until("no longer connected", () -> a.getStatusId(0) == 1);
		assertEquals(0, exit(registrar));
		// The registrar has already exited with the unregistration checked.
		a.noUnregister();
		a.stopStack();
	}

	@Test
	void retransmissionRefreshOptionsAndKeepAlives() throws Exception
	{
		// The socket plays the registrar; a 3000 ms receive timeout makes a missing datagram throw
		// instead of hanging the test.
		try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 22060)))
		{
			server.setSoTimeout(3000);
			QuariViaApi a = stack(dir, "bob", 22061, 22520);
			a.setParameter("serveraddress", "127.0.0.1:22060");
			assertTrue(a.register());
			String first = receive(server);
			assertTrue(first.startsWith("REGISTER sip:127.0.0.1 SIP/2.0"), first);
			// No answer is sent yet, so the next datagram is the retransmission, compared byte for
			// byte.
			assertEquals(first, receive(server), "the unanswered REGISTER is sent again as it was");
			// the registrar lists another device's binding first: our own, of 2 s, decides the refresh
			String own = SignalingHandler.header(first, "Contact");
			// Only the URI part of our own Contact, up to and including '>', is kept, and the
			// short expiry of 2 s is put after it.
			answer(server, first, "SIP/2.0 200 OK", "Contact: <sip:bob@127.0.0.1:5999>;expires=3600, " + own.substring(0, own.indexOf('>') + 1) + ";expires=2\r\n");
			until("registered", a::isRegistered);
			// the refresh comes before the 2 s expire, as a new transaction of the same registration
			String refresh = receive(server);
			assertEquals(SignalingHandler.header(first, "Call-ID"), SignalingHandler.header(refresh, "Call-ID"));
			assertNotEquals(SignalingHandler.header(first, "CSeq"), SignalingHandler.header(refresh, "CSeq"));

			byte[] options = ("OPTIONS sip:bob@127.0.0.1:22061 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:22060;branch=z9hG4bK1\r\nFrom: <sip:x@127.0.0.1>;tag=1\r\n"
				+ "To: <sip:bob@127.0.0.1>\r\nCall-ID: opt1\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n").getBytes();
			server.send(new DatagramPacket(options, options.length, new InetSocketAddress("127.0.0.1", 22061)));
			String r = receive(server);
			while (!r.startsWith("SIP/2.0")) r = receive(server);
			assertTrue(r.startsWith("SIP/2.0 200"), r);

			a.noUnregister();
			SignalingHandler old = a.stack.mainthread;
			assertTrue(a.restartStack());
			assertFalse(old.isAlive());
			until("engine restarted", () -> a.stack.mainthread.signalingActive);
			String again = receive(server);
			while (SignalingHandler.header(again, "Call-ID").equals(SignalingHandler.header(first, "Call-ID"))) again = receive(server);
			answer(server, again, "SIP/2.0 200 OK", "");
			until("registered again after the restart", a::isRegistered);
			assertTrue(a.natKeepAlive("127.0.0.1:22060"));
			r = receive(server);
			while (r.startsWith("REGISTER")) r = receive(server);
			assertEquals("\r\n\r\n", r);

			com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 22062), 0);
			// A one-element array lets the handler lambda hand the query string back to the test.
			String[] query = { "" };
			http.createContext("/alive", x -> {
				query[0] = x.getRequestURI().getQuery();
				x.sendResponseHeaders(200, -1);
				x.close();
			});
			http.start();
			// Without serviceUrl set, the keep-alive has no target and returns false.
			assertFalse(a.httpKeepAlive());
			a.setParameter("serviceUrl", "http://127.0.0.1:22062/alive");
			assertTrue(a.httpKeepAlive());
			assertEquals("keepalive=1&user=bob", query[0]);
			http.stop(0);
			a.stopStack();
		}
	}

	@Test
	void directPushAndNewUserWhileRegistered() throws Exception
	{
		try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 22065)))
		{
			server.setSoTimeout(3000);
			QuariViaApi a = stack(dir, "carol", 22066, 22530);
			a.setParameter("serveraddress", "127.0.0.1:22065");
			assertTrue(a.register());
			answer(server, receive(server), "SIP/2.0 200 OK", "");
			event(a, "STATUS,-1,Registered");
			// direct push registers again (as register() does), with the push parameters of RFC 8599 in its Contact
			assertTrue(a.setPushNotifications(2, "cid9", "org.example.app", ""));
			String r = receive(server);
			assertTrue(SignalingHandler.header(r, "Contact").endsWith(";pn-provider=fcm;pn-param=org.example.app;pn-prid=cid9>"), r);
			answer(server, r, "SIP/2.0 200 OK", "");
			until("direct push active", () -> a.getPushNotifications() == 2);
			event(a, "STATUS,-1,Registered"); // the outcome of a registration while registered is reported
			assertTrue(a.setPushNotifications(0, "", "", ""));
			r = receive(server);
			assertTrue(r.startsWith("REGISTER") && !r.contains("pn-"), r);
			answer(server, r, "SIP/2.0 200 OK", "");

			// newUser runs on another thread, because the test must answer the unregister it sends
			// before the call can return.
			java.util.concurrent.Future<Boolean> user = java.util.concurrent.CompletableFuture.supplyAsync(() -> a.newUser("<user><username>dave</username></user>"));
			r = receive(server); // the old account unregisters first
			// The Expires 0 header and the From of carol show the old account leaving before dave
			// takes over.
			assertTrue(r.contains("\r\nExpires: 0\r\n") && SignalingHandler.header(r, "From").contains("sip:carol@"), r);
			answer(server, r, "SIP/2.0 200 OK", "");
			assertTrue(user.get());
			assertEquals(5, a.getRegistrationState());
			// These fields are static, so they are cleared to keep push values from reaching other
			// tests in the same JVM.
			PhoneCore.fcmClientId = PhoneCore.packageName = "";
			a.stopStack();
		}
	}

	static String receive(DatagramSocket s) throws Exception
	{
		// Datagrams longer than 4000 bytes would be truncated.
		DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
		s.receive(p);
		// Only the received length is decoded; the rest of the buffer is ignored.
		return new String(p.getData(), 0, p.getLength(), "UTF-8");
	}

	/** answers a request from its Via, From, To, Call-ID and CSeq */
	static void answer(DatagramSocket s, String req, String status, String extra) throws Exception
	{
		String text = status + "\r\n";
		// Copying Via, From, To, Call-ID and CSeq ties the response to the request's transaction.
		for (String h : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) text += h + ": " + SignalingHandler.header(req, h) + "\r\n";
		byte[] b = (text + extra + "Content-Length: 0\r\n\r\n").getBytes();
		String via = SignalingHandler.header(req, "Via");
		// The Via value after its first space is host:port; the port is used with 5060 as the
		// fallback, while the host is always 127.0.0.1.
		s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", SignalingHandler.portOf(via.substring(via.indexOf(' ') + 1), 5060))));
	}
}
