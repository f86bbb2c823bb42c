package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Video: addVideo between two stacks on loopback, RTSP playback of the received video, the webcam list. */
public class VideoTest
{
	@TempDir
	static Path dirA;
	@TempDir
	static Path dirB;
	static QuariViaApi a;
	static QuariViaApi b;

	/**
	 * The username is "u" plus the SIP port, which is how callWithVideo's target u26002 reaches B.
	 */
	static QuariViaApi stack(Path dir, int sipport, int rtpport)
	{
		QuariViaApi api = new QuariViaApi();
		api.initStack();
		api.setParameter("workdir", dir.toString());
		api.setParameter("sipport", Integer.toString(sipport));
		api.setParameter("rtpport", Integer.toString(rtpport));
		api.setParameter("username", "u" + sipport);
		api.setParameter("rtspport", "26030");
		assertTrue(api.initAndStartStack());
		return api;
	}

	@BeforeAll
	static void start()
	{
		a = stack(dirA, 26000, 26010);
		b = stack(dirB, 26002, 26020);
	}

	@AfterAll
	static void stop()
	{
		a.stopStack();
		b.stopStack();
	}

	@AfterEach
	void hangup()
	{
		a.hangupLine(1);
		waitFor(() -> b.stack.line(1) == null || !b.stack.line(1).isActive());
	}

	/**
	 * Checks the clock before each 10 ms sleep and fails with "timed out" after 5 s.
	 */
	static void waitFor(BooleanSupplier done)
	{
		long until = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < until, "timed out");
			ClientContext.sleepMs(10);
		}
	}

	/** A calls B, B answers; A then adds video (stream 7) */
	static void callWithVideo()
	{
		assertTrue(a.call(1, "u26002@127.0.0.1:26002"));
		waitFor(() -> b.stack.line(1) != null && b.stack.line(1).state == Endpoint.STATE_INCOMING);
		assertTrue(b.accept(1));
		waitFor(() -> a.stack.line(1).isSpeaking());
		assertTrue(a.addVideo(1, 7));
		// A non-empty remote video host means A has received an answer to its video offer.
		waitFor(() -> a.stack.line(1).remoteVideoHost.length() > 0);
	}

	static String request(Socket s, String text) throws Exception
	{
		OutputStream out = s.getOutputStream();
		out.write(text.getBytes("ISO-8859-1"));
		out.flush();
		InputStream in = s.getInputStream();
		String got = "";
		// Stops once the blank line and Content-Length body bytes have arrived, or on end of
		// stream. With no body, it stops right after the blank line.
		while (got.indexOf("\r\n\r\n") < 0 || got.length() < got.indexOf("\r\n\r\n") + 4 + SimpleTcpServer.contentLength(got))
		{
			int c = in.read();
			if (c < 0) break;
			got += (char) c;
		}
		return got;
	}

	@Test
	void videoCallPlaysThroughRtsp() throws Exception
	{
		PhoneCore.videoEnabled = true;
		// B accepts video, so its answer keeps the m=video port.
		b.stack.API_VideoAccept(0, true);
		callWithVideo();
		Endpoint la = a.stack.line(1);
		Endpoint lb = b.stack.line(1);
		// The ports cross: each side sends to the other's local video port.
		waitFor(() -> lb.videoOn && la.remoteVideoPort == lb.localVideoPort);
		assertTrue(la.videoOn);
		assertEquals(la.localVideoPort, lb.remoteVideoPort);
		assertEquals(126, b.stack.API_VideoGetPayload());
		assertEquals("H264", b.stack.API_VideoGetCodec());

		String url = b.stack.API_GetVideoRTPAddrForPlayback();
		assertEquals("rtsp://127.0.0.1:26030", url);
		try (Socket s = new Socket("127.0.0.1", 26030); DatagramSocket player = new DatagramSocket(26040, InetAddress.getLoopbackAddress()))
		{
			s.setSoTimeout(5000);
			player.setSoTimeout(200);
			String r = request(s, "OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n");
			assertTrue(r.startsWith("RTSP/1.0 200 OK") && r.contains("Public: DESCRIBE") && r.contains("CSeq: 1"), r);
			r = request(s, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
			assertTrue(r.contains("Content-Base: " + url + "/") && r.contains("m=video " + lb.localVideoPort + " RTP/AVP 126\r\na=rtpmap:126 H264/90000"), r);
			r = request(s, "SETUP " + url + "/streamid=0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/UDP;unicast;client_port=26040-26041\r\n\r\n");
			assertTrue(r.startsWith("RTSP/1.0 200 OK") && r.contains("client_port=26040-26041;server_port=" + lb.localVideoPort + "-"), r);
			// SETUP's Session value is needed in PLAY.
			String session = ClientContext.getBetween(r, "Session: ", "\r\n", true);
			// nothing goes to the player before PLAY
			byte[] rtp = new byte[] { (byte) 0x80, 126, 0, 1, 0, 0, 0, 9, 1, 2, 3, 4, 0x65, 0x11, 0x22 };
			assertTrue(a.stack.API_SendVideoRTP(rtp, rtp.length));
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			assertThrows(java.net.SocketTimeoutException.class, () -> player.receive(p));
			r = request(s, "PLAY " + url + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session + "\r\n\r\n");
			assertTrue(r.startsWith("RTSP/1.0 200 OK") && r.contains("Session: " + session), r);

			boolean got = false;
			// Up to 25 sends, each followed by a 200 ms wait, because forwarding may start some
			// time after PLAY is answered.
			for (int i = 0; i < 25 && !got; i++)
			{
				assertTrue(a.stack.API_SendVideoRTP(rtp, rtp.length));
				try
				{
					player.receive(p);
					got = true;
				}
				catch (java.net.SocketTimeoutException e)
				{
				}
			}
			assertTrue(got, "no video at the player");
			assertArrayEquals(rtp, java.util.Arrays.copyOf(p.getData(), p.getLength()));
			// The packet comes from B's video port, the server_port given in SETUP.
			assertEquals(lb.localVideoPort, p.getPort());
			assertTrue(b.isIncomingVideo());

			// a player gone quiet is closed: its connection ends
			b.stack.rtspServer.session.timeoutMillis = 0;
			assertEquals(-1, s.getInputStream().read());
		}

		// the end of the stream: A re-INVITEs with the m=video port 0, B's video socket closes
		assertTrue(a.stack.API_StopVideo(7));
		waitFor(() -> !lb.videoOn && lb.videoRtp == null);
		assertFalse(la.videoOn);
		// With video stopped, A has no video socket to send on.
		assertFalse(a.stack.API_SendVideoRTP(new byte[20], 20));
		assertTrue(lb.isSpeaking());
	}

	@Test
	void videoOfferDeclined()
	{
		// "Accept video" unticked: B answers with m=video 0 and A's video stops
		PhoneCore.videoEnabled = true;
		// With acceptance off, the display check also reports false.
		b.stack.API_VideoAccept(0, false);
		assertFalse(b.stack.API_VideoDisplayAccept());
		callWithVideo();
		waitFor(() -> !a.stack.line(1).videoOn);
		assertFalse(b.stack.line(1).videoOn);
		assertEquals(0, a.stack.line(1).remoteVideoPort);
		a.hangupLine(1);
		waitFor(() -> !b.stack.line(1).isActive());

		// video off in the settings: the same, whatever the box says
		PhoneCore.videoEnabled = false;
		// Acceptance is ticked here, but the settings switch wins.
		b.stack.API_VideoAccept(0, true);
		callWithVideo();
		waitFor(() -> !a.stack.line(1).videoOn);
		assertFalse(b.stack.line(1).videoOn);
	}

	@Test
	void webcamListAtStartWithVideo(@TempDir Path dirC) throws Exception
	{
		PhoneCore.videoEnabled = true;
		QuariViaApi c = stack(dirC, 26004, 26040);
		waitFor(() -> c.common.webcamNames != null);
		c.stopStack();
		// Counts /dev/video* devices; with none, the list holds only the NoWebcamFound entry.
		String[] devices = new File("/dev").list((d, n) -> n.startsWith("video"));
		if (devices.length == 0) assertEquals(java.util.List.of("NoWebcamFound"), c.common.webcamNames);
		else assertEquals(devices.length, c.common.webcamNames.size());
	}
}
