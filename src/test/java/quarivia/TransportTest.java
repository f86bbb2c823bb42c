/*
 * Runs the phone stack against real transports on loopback. A sipp registrar process, a
 * TunnelServer relaying to it through a plain port and a TLS port, and a keytool-made PKCS12 key
 * pair are set up once for the whole class. The key pair is both the tunnel servers' key and the
 * phone's trust store. Each test starts its own QuariViaApi on its own port range through start,
 * and stop sets noUnregister before stopping it. Small helpers play the far side: a CONNECT proxy,
 * a TLS server socket, and a WebSocket frame writer and reader.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tunnelstub.TunnelServer;

/** Transports beside UDP (ports 27000..27999): tunnel and TLS tunnel through the stand-in to a sipp registrar, HTTP proxy, WebSocket, STUN. */
class TransportTest {

	/**
	 * Shared by every test; it listens on 27060, and -m 20 makes sipp end after 20 calls.
	 */
	static Process sipp;
	static TunnelServer tunnel;
	static String keystore;
	@TempDir Path dir;
	/**
	 * Set only by start; stays null in tests that never call it, and stop then skips the shutdown.
	 */
	QuariViaApi api;

	@BeforeAll
	static void servers(@TempDir Path tmp) throws Exception {
		keystore = tmp.resolve("tunnel.p12").toString();
		// keytool must exit with 0, or the class fails before any server starts; the key is valid
		// for two days.
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "tunnel", "-keyalg", "RSA", "-keystore", keystore, "-storetype", "PKCS12",
			"-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
		// sipp needs a real file path, so the scenario resource is turned into a Path, which
		// requires the resource to exist as a plain file.
		String scenario = Path.of(TransportTest.class.getResource("/transport/registrar.xml").toURI()).toString();
		// Output and errors are discarded, so a full pipe can never block sipp.
		sipp = new ProcessBuilder("sipp", "-sf", scenario, "-i", "127.0.0.1", "-p", "27060", "-m", "20", "-nostdin")
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		tunnel = new TunnelServer("127.0.0.1", 27060);
		tunnel.listenTunnel(27080);
		tunnel.listenTls(27081, keystore, "secret");
	}

	@AfterAll
	static void stopServers() {
		tunnel.close();
		sipp.destroy();
		// the phone's trust store setting is a JVM property: later tests get the default again
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@AfterEach
	void stop() {
		// stunEnabled is static, so the STUN test's setting would otherwise carry into the next
		// test.
		ClientContext.stunEnabled = 0;
		if (api != null) {
			api.stack.noUnregister = true;
			api.stopStack();
		}
	}

	/**
	 * Extra params are name/value pairs taken two at a time; an odd count makes params[i + 1] go
	 * out of bounds. The RTP port is the SIP port plus 10, for example 27310 gives 27320.
	 */
	void start(int sipport, String... params) {
		api = new QuariViaApi();
		api.initStack();
		api.setParameter("sipport", "" + sipport);
		api.setParameter("rtpport", "" + (sipport + 10));
		api.setParameter("workdir", dir.toString());
		api.setParameter("username", "100");
		// Applied after the defaults, so each test adds its own transport settings on top of them.
		for (int i = 0; i < params.length; i += 2)
			api.setParameter(params[i], params[i + 1]);
		assertTrue(api.startStackOnly());
	}

	/**
	 * Polls every 20 ms for up to 15 s and returns false instead of failing, so the caller's
	 * assertTrue reports the timeout.
	 */
	static boolean waitFor(BooleanSupplier c) {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ClientContext.sleepMillis(20))
			if (c.getAsBoolean())
				return true;
		return false;
	}

	@Test
	void registersThroughTheTunnel() {
		// The SIP server is sipp itself, but traffic goes to the tunnel port 27080.
		start(27010, "serveraddress", "127.0.0.1:27060", "tunnelserver", "127.0.0.1:27080");
		assertTrue(api.register());
		assertTrue(waitFor(api::isRegistered));
		// tunnelMode confirms that the registration went through the tunnel and not straight over
		// UDP.
		assertTrue(api.getCommon().tunnelMode);
		// closing the tunnel ends its idle media sender
		SocketSenderThread media = api.getCommon().tunnel.mediaSender;
		api.getCommon().tunnel.close();
		assertTrue(waitFor(() -> !media.isAlive()));
	}

	@Test
	void tunnelSenderJoinsQueuedPacketsAndStops() throws Exception {
		start(27410);
		try (ServerSocket server = new ServerSocket(27485, 1, InetAddress.getLoopbackAddress())) {
			// Built by hand on the running stack's common state, so the test controls when it
			// starts and what is queued.
			TunnelSender sender = new TunnelSender(api.getCommon());
			SocketSession session = new SocketSession("127.0.0.1", 27485);
			// Both packets are queued before start, so they go out joined in one frame. The
			// expected length 5 for 3 payload bytes shows the same 2-byte join overhead as the
			// 2002 for two 1000-byte packets below.
			sender.enqueue(new DataPacket(session, 15, "AB".getBytes(), 2));
			sender.enqueue(new DataPacket(session, 15, "C".getBytes(), 1));
			sender.start();
			// The sender opens the connection to the session's address itself; the test only
			// accepts it.
			Socket in = server.accept();
			in.setSoTimeout(5000);
			assertArrayEquals(new byte[] { 15, 0, 5, 'A', 'B', 2, 30, 'C' }, in.getInputStream().readNBytes(8));
			// a late RTP packet marks the pass delayed: the signalling packet after it still goes
			DataPacket late = new DataPacket(session, 5, "R".getBytes(), 1);
			// The timestamp is moved 1000 back so the packet counts as late.
			late.timestamp -= 1000;
			// Holding the queue's lock while both packets go in means the sender finds them in one
			// pass, not one at a time.
			synchronized (sender.pendingQueue) {
				sender.enqueue(late);
				sender.enqueue(new DataPacket(session, 15, "X".getBytes(), 1));
			}
			// Two separate frames of one byte each, in queued order: the delayed pass does not
			// join the signalling packet onto the late RTP one.
			assertArrayEquals(new byte[] { 5, 0, 1, 'R', 15, 0, 1, 'X' }, in.getInputStream().readNBytes(8));
			// callType 2 joins up to baseSize (2176): six 1000-byte packets go as three frames of 2002
			api.getCommon().settings.callType = 2;
			synchronized (sender.pendingQueue) {
				for (int i = 0; i < 6; i++)
					sender.enqueue(new DataPacket(session, 15, new byte[1000], 1000));
			}
			for (int i = 0; i < 3; i++)
				assertArrayEquals(new byte[] { 15, 2002 >> 8, (byte) 2002 }, java.util.Arrays.copyOf(in.getInputStream().readNBytes(2005), 3));
			sender.requestStop();
			// Joined with a 2 s limit, so a sender that ignores requestStop fails the next
			// assertion instead of hanging.
			sender.join(2000);
			assertFalse(sender.isAlive());
		}
	}

	@Test
	void callsThroughTheTlsTunnelWithMedia() throws Exception {
		// The called peer has its own stack with no registrar; a second TunnelServer on TLS port
		// 27581 forwards to its SIP port 27510.
		QuariViaApi peer = new QuariViaApi();
		peer.initStack();
		peer.setParameter("sipport", "27510");
		peer.setParameter("rtpport", "27520");
		peer.setParameter("workdir", dir.resolve("peer").toString());
		assertTrue(peer.startStackOnly());
		TunnelServer toPeer = new TunnelServer("127.0.0.1", 27510);
		toPeer.listenTls(27581, keystore, "secret");
		try {
			// Transport mode 4 uses proxyport as the TLS tunnel port and checks the server against
			// the truststore.
			start(27610, "transportmode", "4", "serveraddress", "127.0.0.1", "proxyport", "27581", "truststore", keystore, "truststorepassword", "secret");
			assertTrue(api.call(1, "sip:200@127.0.0.1:27510"));
			assertTrue(waitFor(() -> peer.stack.line(1) != null && peer.stack.line(1).state == Endpoint.STATE_INCOMING));
			assertTrue(peer.stack.API_Accept(1));
			assertTrue(waitFor(() -> api.stack.line(1).isSpeaking()));
			// RTP both ways: the stand-in's relay socket to the peer, 'g' packets in the TLS stream to the phone
			assertTrue(waitFor(() -> api.stack.line(1).rtpReceivedAt > 0 && peer.stack.line(1).rtpReceivedAt > 0));
			assertTrue(api.stack.API_Hangup(1));
			assertTrue(waitFor(() -> !peer.stack.line(1).isActive()));
		} finally {
			// Run even when an assertion fails, so the peer's ports and 27581 are free for later
			// tests.
			peer.stopStack();
			toPeer.close();
		}
	}

	@Test
	void registersThroughTheTlsTunnelAndTheProxyWithAuth() throws Exception {
		// Counts CONNECT requests that passed the Basic check and reached their target.
		AtomicInteger relayed = new AtomicInteger();
		ServerSocket proxy = new ServerSocket(27090, 5, InetAddress.getLoopbackAddress());
		// The accept loop ends once proxy.close() in the finally block makes accept throw and
		// isClosed return true.
		PhoneCore.startDaemon("proxy", () -> {
			while (!proxy.isClosed())
				try {
					Socket s = proxy.accept();
					PhoneCore.startDaemon("proxyconn", () -> connect(s, relayed));
				} catch (Exception e) {
				}
		});
		try {
			// Mode 5 reaches the TLS tunnel port 27081 through the HTTP proxy named by the two
			// hints, with credentials u and p.
			start(27110, "serveraddress", "127.0.0.1:27060", "transportmode", "5", "proxyport", "27081", "truststore", keystore,
				"truststorepassword", "secret", "proxyhosthint", "127.0.0.1", "proxyporthint", "27090", "proxyuser", "u", "proxypassword", "p");
			assertTrue(api.register());
			assertTrue(waitFor(api::isRegistered));
			assertEquals(5, api.getCommon().transportMode);
			// A count above zero proves that the registration went through the proxy and not
			// straight to the tunnel.
			assertTrue(relayed.get() > 0);
		} finally {
			proxy.close();
		}
	}

	/**
	 * Null trust managers and random source mean the defaults are used; the server asks for no
	 * client certificate.
	 */
	static ServerSocket tlsServer(String store, int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		return sc.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	@Test
	void tlsRefusesATrustedCertificateForAnotherHost(@TempDir Path tmp) throws Exception {
		String other = tmp.resolve("other.p12").toString();
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-keystore", other, "-storetype", "PKCS12",
			"-storepass", "secret", "-dname", "CN=other.invalid", "-ext", "SAN=dns:other.invalid", "-validity", "2").inheritIO().start().waitFor());
		try (ServerSocket server = tlsServer(other, 27791)) {
			// Limits accept to 10 s, so a phone that never connects fails the test instead of
			// hanging it.
			server.setSoTimeout(10000);
			start(27720, "transportmode", "4", "serveraddress", "127.0.0.1", "proxyport", "27791", "truststore", other, "truststorepassword", "secret");
			try (SSLSocket s = (SSLSocket) server.accept()) {
				assertThrows(java.io.IOException.class, s::startHandshake); // the phone ends the handshake (alert or reset)
			}
		}
	}

	@Test
	void tlsConnectsAgainWhenTheServerClosesAndJoinsASplitPacket() throws Exception {
		try (ServerSocket server = tlsServer(keystore, 27781)) {
			server.setSoTimeout(10000);
			start(27710, "transportmode", "4", "serveraddress", "127.0.0.1", "proxyport", "27781", "truststore", keystore, "truststorepassword", "secret");
			try (SSLSocket first = (SSLSocket) server.accept()) {
				// Closing after the handshake gives the phone the end of its stream, which must
				// make it connect again.
				first.startHandshake(); // then closed: the phone reads the end of the stream
			}
			try (Socket again = server.accept()) { // and connects again
				// a request in two writes: its first part waits for the end mark
				String options = "OPTIONS sip:100@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TLS 127.0.0.1:27781;branch=z9hG4bK1\r\nFrom: <sip:a@127.0.0.1>;tag=1\r\n"
					+ "To: <sip:100@127.0.0.1>\r\nCall-ID: o1\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\nDa6A";
				// Split at byte 40, inside the request line, with a 200 ms pause so the two parts
				// arrive as separate reads.
				again.getOutputStream().write(options.substring(0, 40).getBytes());
				Thread.sleep(200);
				again.getOutputStream().write(options.substring(40).getBytes());
				again.setSoTimeout(5000);
				String got = "";
				int c;
				// Reads one character at a time until the reply's status line shows up or the
				// stream ends.
				while (!got.contains("SIP/2.0 200 OK\r\n") && (c = again.getInputStream().read()) >= 0)
					got += (char) c;
				assertTrue(got.contains("SIP/2.0 200 OK\r\n"));
			}
		}
	}

	/** a CONNECT proxy asking for Basic u:p; one request per connection */
	static void connect(Socket s, AtomicInteger relayed) {
		try {
			InputStream in = s.getInputStream();
			String head = "";
			// Reads the head byte by byte, so none of the tunnelled bytes after the blank line are
			// consumed here.
			while (!head.endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0)
					throw new Exception("eof");
				head += (char) c;
			}
			OutputStream out = s.getOutputStream();
			if (!head.contains("\r\nProxy-Authorization: Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()) + "\r\n")) {
				// Answers 407 and closes, so a client must connect again with credentials.
				out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"t\"\r\nContent-Length: 0\r\n\r\n".getBytes());
				s.close();
				return;
			}
			String[] target = head.split(" ")[1].split(":");
			// The target is opened before the 200 goes out, so an unreachable target throws and is
			// never counted.
			Socket t = new Socket(target[0], Integer.parseInt(target[1]));
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			relayed.incrementAndGet();
			// One direction is copied on a daemon thread and the other on this thread; when either
			// side closes, its copy ends silently.
			PhoneCore.startDaemon("proxyback", () -> {
				try {
					t.getInputStream().transferTo(out);
				} catch (Exception e) {
				}
			});
			in.transferTo(t.getOutputStream());
		} catch (Exception e) {
		}
	}

	@Test
	void webPageGetsEventsAndPlacesACall() throws Exception {
		start(27210, "websocketport", "27297");
		// The WebSocket server starts asynchronously, so its field is polled before connecting.
		assertTrue(waitFor(() -> api.getCommon().wsServer != null));
		try (DatagramSocket peer = new DatagramSocket(27298, InetAddress.getLoopbackAddress());
			Socket page = new Socket("127.0.0.1", 27297)) {
			peer.setSoTimeout(10000);
			page.setSoTimeout(10000);
			// A fixed Sec-WebSocket-Key makes the expected Sec-WebSocket-Accept a fixed value,
			// derived from the key by the WebSocket handshake rule.
			page.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nOrigin: http://example.org\r\n\r\n").getBytes());
			String head = "";
			while (!head.endsWith("\r\n\r\n"))
				head += (char) page.getInputStream().read();
			assertTrue(head.startsWith("HTTP/1.1 101 "), head);
			assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), head);
			assertTrue(head.contains("Access-Control-Allow-Origin: *\r\n"), head);
			// A text frame (opcode 1) carrying the command and its arguments separated by commas;
			// the call goes straight to the UDP peer on 27298.
			page.getOutputStream().write(frame(new byte[0], 1, "API_Call,1,sip:300@127.0.0.1:27298"));
			DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
			peer.receive(p);
			assertTrue(new String(p.getData(), 0, p.getLength()).startsWith("INVITE sip:300@127.0.0.1:27298 "));
			String got = "";
			// Frames are wrapped in brackets as they arrive, until both the call's result and its
			// status event have come.
			while (!(got.contains("[API_Call,true]") && got.contains("[STATUS,1,Calling...")))
				got += "[" + readFrame(page.getInputStream()) + "]";
			// a ping and a call in one write: a pong with the ping's payload, then the call's answer
			page.getOutputStream().write(frame(frame(new byte[0], 9, "v5ping"), 1, "API_GetLine"));
			while (!got.contains("[API_GetLine,"))
				got += "[" + readFrame(page.getInputStream()) + "]";
			// 138 is 0x8A, a final pong frame; the absence of "v5ping," shows the ping payload was
			// not run as a command.
			assertTrue(got.contains("[138:v5ping]") && !got.contains("v5ping,"), got);
			// Opcode 8 with no payload is a close frame; 136 is 0x88, the close frame the server
			// sends back.
			page.getOutputStream().write(frame(new byte[0], 8, ""));
			while (!got.contains("[136:]")) // a close frame back
				got += "[" + readFrame(page.getInputStream()) + "]";
			// Events sent to the page are still kept for pollOnce.
			assertFalse(api.pollOnce().isEmpty(), "the event queue keeps the events");
			assertTrue(api.getCommon().runPageCall("API_NoSuchCall,1").endsWith(",ERROR"));
		}
	}

	/** an unmasked server frame with a payload under 126 bytes or a 16-bit length; other than text as "opcode byte:payload" */
	static String readFrame(InputStream in) throws Exception {
		// The first byte holds the final bit and the opcode; 0x81 is a final text frame, whose
		// payload is returned bare.
		int op = in.read();
		int n = in.read();
		// 126 means a 16-bit length follows. The mask bit is taken to be clear and 127 is not
		// handled, so only small unmasked frames read correctly.
		if (n == 126)
			n = (in.read() << 8) | in.read();
		String text = new String(in.readNBytes(n), StandardCharsets.UTF_8);
		return op == 0x81 ? text : op + ":" + text;
	}

	/** the bytes before, then a masked frame (key 1 2 3 4), as browsers send */
	static byte[] frame(byte[] before, int opcode, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		int o = before.length;
		// Keeps the earlier bytes and adds room for a 2-byte header, the 4 key bytes and the
		// payload.
		byte[] f = java.util.Arrays.copyOf(before, o + 6 + t.length);
		f[o] = (byte) (0x80 | opcode);
		// Mask bit plus the length in one byte, so only payloads under 126 bytes fit.
		f[o + 1] = (byte) (0x80 | t.length);
		for (int i = 0; i < 4 + t.length; i++)
			f[o + 2 + i] = (byte) (i < 4 ? i + 1 : t[i - 4] ^ (i % 4 + 1));
		return f;
	}

	@Test
	void sipSocketBindsAgainWhileItsThreadRuns() {
		start(27450);
		assertTrue(waitFor(() -> api.stack.mainthread.signalingActive));
		// The UDP socket is closed and bound again while the signalling thread keeps running.
		UdpEndpoint udp = api.stack.mainthread.udp;
		udp.closeSocket();
		// bindPort returns the port it bound, here the requested 27452.
		assertEquals(27452, udp.bindPort(27452));
		assertNotNull(udp.socket);
	}

	@Test
	void stunAnswerGoesIntoSdpAndContact() throws Exception {
		try (DatagramSocket stun = new DatagramSocket(27395, InetAddress.getLoopbackAddress());
			DatagramSocket peer = new DatagramSocket(27398, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(10000);
			PhoneCore.startDaemon("stun", () -> {
				byte[] b = new byte[100];
				try {
					while (true) {
						DatagramPacket q = new DatagramPacket(b, b.length);
						stun.receive(q);
						// a NAT in front of the phone: another address, the port shifted by 7
						byte[] a = ("Raddr from " + q.getAddress().getHostAddress() + " is 198.51.100.7:" + (q.getPort() + 7) + ";").getBytes();
						stun.send(new DatagramPacket(a, a.length, q.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			});
			// STUN on, the server on 27395; the phone's RTP port is 27310 + 10 = 27320.
			start(27310, "stunenabled", "1", "mntaddress", "127.0.0.1", "mntip", "127.0.0.1", "stunserverport", "27395");
			assertTrue(api.call(1, "sip:400@127.0.0.1:27398"));
			DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
			peer.receive(p);
			String invite = new String(p.getData(), 0, p.getLength());
			assertTrue(invite.contains("\r\nc=IN IP4 198.51.100.7\r\n"), invite);
			// 27327 is the RTP port 27320 shifted by the 7 that the STUN reply adds.
			assertTrue(invite.contains("\r\nm=audio 27327 "), invite);
			// The Contact also carries the mapped address, not the loopback one.
			assertTrue(invite.contains("\r\nContact: <sip:100@198.51.100.7:"), invite);
		}
	}
}
