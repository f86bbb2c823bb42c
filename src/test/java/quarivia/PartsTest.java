/*
 * Tests the standalone building blocks without a running stack. Some feed known inputs and compare
 * against values computed here: G.711 codes against a reference expansion, HMAC against the JCE
 * Mac, DTMF tones against Goertzel power per frequency. Others check thread classes (log writer,
 * event sender, UDP receiver) by starting them, watching their output queues, and stopping them. A
 * PhoneCore with logCollect set gathers log lines in memory so tests can assert on them. The
 * window test builds Swing frames on the event thread and restores the PhoneCore statics it
 * changes.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.taldazo.PacketLossConcealer;
import org.xbill.DNS.utils.HMAC;

import srtp.BitUtil;
import srtp.SrtpLog;
import srtp.SrtpLogSink;

/** The self-contained parts: bit and SRTP helpers, HMAC, G.711, DTMF, voice activity, loss concealment, WebSocket, log writer, senders and receivers, the core helpers and the windows. */
public class PartsTest
{
	/**
	 * A fixed loopback port for the UDP receiver test.
	 */
	static final int UDP_PORT = 28011;

	/** A core that keeps every written log line in logLines. */
	static PhoneCore collectingCore(int logLevel)
	{
		PhoneCore core = new PhoneCore();
		core.logLevel = logLevel;
		// With logCollect 1, each written log line is also kept in logLines for the test to
		// inspect.
		core.logCollect = 1;
		return core;
	}

	static boolean hasLine(PhoneCore core, String text)
	{
		// Locks logLines while scanning, since lines can be appended from another thread such as a
		// started LogWriter.
		synchronized (core.logLines)
		{
			for (String l : core.logLines)
				if (l.endsWith(text)) return true;
		}
		return false;
	}

	@Test
	void bitUtilRoundTripsFieldsAcrossByteBorders()
	{
		// Six bytes hold 48 bits, more than the 29 written, so the tail bits stay zero.
		byte[] b = new byte[6];
		int bit = BitUtil.writeBits(5, 3, b, 0);
		bit = BitUtil.writeBits(0x1A5, 9, b, bit);
		bit = BitUtil.writeBits(0xBEEF, 16, b, bit);
		bit = BitUtil.writeBits(1, 1, b, bit);
		// Each call returns the next free bit: 3 + 9 + 16 + 1 = 29.
		assertEquals(29, bit);
		// Fields are packed most significant bit first: 101 from the 5, then the top five bits of
		// 0x1A5 (11010), give 10111010 = 0xBA.
		assertEquals((byte) 0xBA, b[0]); // 101 then 11010 of 0x1A5: most significant bit first
		assertEquals(5, BitUtil.readBits(b, 0, 3));
		assertEquals(0x1A5, BitUtil.readBits(b, 3, 9));
		// The 16-bit field is compared as a signed short, 0xBEEF = -16657.
		assertEquals((short) 0xBEEF, BitUtil.readBits(b, 12, 16));
		assertEquals(1, BitUtil.readBits(b, 28, 1));
		// Bits 29 to 31 were never written and read back as 0.
		assertEquals(0, BitUtil.readBits(b, 29, 3));
	}

	@Test
	void srtpLogPassesOnlyLevelsUpToTheSetOneToTheSink()
	{
		List<String> got = new ArrayList<String>();
		SrtpLogSink sink = new SrtpLogSink()
		{
			public void onError(String a) { got.add("E " + a); }
			public void onDebug(String a) { got.add("D " + a); }
			public void onWarn(String a) { got.add("W " + a); }
			public void onVerbose(String a) { got.add("V " + a); }
			public void onInfo(String a) { got.add("I " + a); }
		};
		// The level is a static setting, so the old one is restored in finally for the other
		// tests.
		int old = SrtpLog.getLevel();
		try
		{
			SrtpLog.setSink(sink);
			// At WARN, only error and warn reach the sink; info, debug and verbose are dropped.
			// VERBOSE then lets verbose through, and NONE drops even errors, so exactly 3 calls
			// arrive.
			SrtpLog.setLevel(SrtpLog.WARN);
			SrtpLog.error("e1");
			SrtpLog.warn("w1");
			SrtpLog.info("i1");
			SrtpLog.debug("d1");
			SrtpLog.verbose("v1");
			SrtpLog.setLevel(SrtpLog.VERBOSE);
			SrtpLog.verbose("v2");
			SrtpLog.setLevel(SrtpLog.NONE);
			SrtpLog.error("e2");
		}
		finally
		{
			SrtpLog.setLevel(old);
		}
		assertEquals(3, got.size(), got.toString());
		// Each sink message starts with its level tag and ends with "srtp " plus the text.
		assertTrue(got.get(0).startsWith("E ERROR:") && got.get(0).endsWith("srtp e1"));
		assertTrue(got.get(1).startsWith("W WARN:") && got.get(1).endsWith("srtp w1"));
		assertTrue(got.get(2).startsWith("V VERB:") && got.get(2).endsWith("srtp v2"));
	}

	@Test
	void hmacAgreesWithJceMacForShortAndLongKeys() throws Exception
	{
		byte[] msg = "The quick brown fox jumps over the lazy dog".getBytes("US-ASCII");
		// 100 bytes is longer than the 64-byte block of MD5 and SHA-1, so this key takes HMAC's
		// path of hashing the key first; "key" takes the padding path.
		byte[] longKey = new byte[100];
		for (int i = 0; i < longKey.length; i++) longKey[i] = (byte) (i * 7 + 1);
		String[][] algs = { { "MD5", "HmacMD5" }, { "SHA-1", "HmacSHA1" } };
		for (String[] alg : algs)
		{
			for (byte[] key : new byte[][] { "key".getBytes("US-ASCII"), longKey })
			{
				Mac mac = Mac.getInstance(alg[1]);
				mac.init(new SecretKeySpec(key, alg[1]));
				byte[] expected = mac.doFinal(msg);
				HMAC h = new HMAC(alg[0], key);
				// Feeding the message in two pieces must give the same signature as one piece.
				h.update(msg, 0, 10);
				h.update(java.util.Arrays.copyOfRange(msg, 10, msg.length));
				assertArrayEquals(expected, h.sign(), alg[0] + " key " + key.length);
				// clear resets the state for a new message with the same key.
				h.clear();
				h.update(msg);
				assertTrue(h.verify(expected), alg[0] + " verify key " + key.length);
				h.clear();
				// Dropping the first byte changes the MAC, so verify must refuse it.
				h.update(msg, 1, msg.length - 1);
				assertFalse(h.verify(expected));
			}
		}
	}

	/** G.711 (ITU-T) expansion of one mu-law or A-law code. */
	static int g711(int c, boolean mulaw)
	{
		if (mulaw)
		{
			// Mu-law example for code 0: ~0 & 0xFF = 0xFF, mantissa 15 gives (120 + 132) << 7 =
			// 32256, and the sign bit set gives 132 - 32256 = -32124.
			c = ~c & 0xFF;
			int t = (((c & 0x0F) << 3) + 0x84) << ((c & 0x70) >> 4);
			return ((c & 0x80) != 0) ? (0x84 - t) : (t - 0x84);
		}
		c ^= 0x55;
		// A-law example for code 0: 0 ^ 0x55 = 0x55, segment 5, t = 80 + 0x108 = 344, shifted left
		// by 4 gives 5504, and the clear sign bit makes it -5504.
		int seg = (c & 0x70) >> 4, t = ((c & 0x0F) << 4) + ((seg == 0) ? 8 : 0x108);
		if (seg > 1) t <<= seg - 1;
		return ((c & 0x80) != 0) ? t : -t;
	}

	@Test
	void g711StreamDecodesEachCodeToItsSample() throws Exception
	{
		byte[] in = new byte[256];
		for (int i = 0; i < 256; i++) in[i] = (byte) i;
		for (boolean mulaw : new boolean[] { true, false })
		{
			G711DecodingInputStream s = new G711DecodingInputStream(new ByteArrayInputStream(in), mulaw);
			// 256 one-byte codes expand to 256 16-bit samples, 512 bytes.
			assertEquals(512, s.available());
			byte[] out = new byte[513];
			// Reading at offset 1 checks that the stream writes at the given offset; samples are
			// read little-endian (false), low byte first.
			assertEquals(512, s.read(out, 1, 512));
			for (int i = 0; i < 256; i++)
				assertEquals(g711(i, mulaw), PcmSampleUtil.readSample(out, 1 + 2 * i, false), (mulaw ? "mu-law " : "A-law ") + i);
			// Once the input is used up, read returns -1.
			assertEquals(-1, s.read(out, 0, 2));
		}
		assertEquals(-32124, g711(0, true)); // the formula itself: G.711 table values
		assertEquals(-5504, g711(0, false));
	}

	static double goertzel(short[] x, int from, int n, double f)
	{
		// Goertzel filter for sample rate 8000: the returned value is the signal power at
		// frequency f over n samples starting at from.
		double c = 2 * Math.cos(2 * Math.PI * f / 8000), s1 = 0, s2 = 0;
		for (int i = from; i < from + n; i++)
		{
			double s = x[i] + c * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		return s1 * s1 + s2 * s2 - c * s1 * s2;
	}

	@Test
	void dtmfTonesHoldTheirTwoFrequenciesAndUnknownFallsBackToHash()
	{
		double[] freqs = { 697, 770, 852, 941, 1209, 1336, 1477, 1633 };
		String keypad = "123A456B789C*0#D";
		PhoneCore core = collectingCore(3);
		// The extra pass, with k equal to the keypad length, tries the unknown symbol X.
		for (int k = 0; k <= keypad.length(); k++)
		{
			String sym = (k < keypad.length()) ? keypad.substring(k, k + 1) : "X";
			// X is checked against the frequencies of #, the tone it falls back to.
			int key = (k < keypad.length()) ? k : keypad.indexOf('#');
			DtmfTone t = new DtmfTone(core, sym);
			assertEquals(sym, t.getSymbol());
			short[] tone = t.generateTone(8000, 16);
			// 1920 samples at 8000 Hz is 240 ms; sample 359 and sample 1560 are both silent, so
			// only 360..1559 (1200 samples, 150 ms) are measured.
			assertEquals(1920, tone.length);
			assertEquals(0, tone[359]);
			assertEquals(0, tone[1560]);
			double[] p = new double[8];
			for (int i = 0; i < 8; i++) p[i] = goertzel(tone, 360, 1200, freqs[i]);
			// The keypad string is row by row: row key / 4 picks the low frequency and column key
			// % 4 the high one. For 5 (k = 5), that gives 770 Hz and 1336 Hz; for # (k = 14), 941
			// Hz and 1477 Hz.
			int low = key / 4, high = 4 + key % 4;
			for (int i = 0; i < 8; i++)
				if ((i != low) && (i != high))
					assertTrue(Math.min(p[low], p[high]) > 50 * p[i], "symbol " + sym + " at " + freqs[i]);
		}
		// The only log line is the warning for X; valid symbols write nothing at level 3.
		assertTrue(hasLine(core, "WARNING,invalid dtmf: X"), core.logLines.toString());
		assertEquals(1, core.logLines.size());
	}

	static byte[] toneBlock(int amplitude, double freq, int start)
	{
		// 80 16-bit samples (160 bytes) per block; start carries the sample count so the phase
		// runs on across blocks.
		byte[] b = new byte[160];
		for (int i = 0; i < 80; i++)
			PcmSampleUtil.writeSample((short) (amplitude * Math.sin(2 * Math.PI * freq * (start + i) / 8000)), b, 2 * i, false);
		return b;
	}

	@Test
	void voiceActivityDetectorFollowsTalkAndSilence()
	{
		PhoneCore core = new PhoneCore();
		// Mode 2 on the uplink: detection and level statistics, with no gain applied.
		VoiceActivityDetector vad = new VoiceActivityDetector(true, core, 2, "up", "test");
		int n = 0;
		for (int i = 0; i < 10; i++, n += 80)
			assertFalse(vad.processFrames(toneBlock(0, 400, n), 160));
		assertTrue(vad.processFrames(toneBlock(12000, 400, n), 160), "a loud tone is talk at once");
		n += 80;
		assertTrue(vad.processFrames(toneBlock(12000, 400, n), 160));
		n += 80;
		assertEquals(2, vad.getStatus());
		int blocks = 0;
		while (vad.isTalking() && (blocks < 100))
		{
			vad.processFrames(toneBlock(0, 400, n), 160);
			n += 80;
			blocks++;
		}
		// After the two loud blocks, 40 silent blocks pass before isTalking turns false.
		assertEquals(40, blocks, "talk ends after 3200 ms of silence");
		// Every processed block counts one uplink level: 10 + 2 + 40 = 52.
		assertEquals(52, core.uplinkLevelCount);
		// The status is 2 while talking and -2 once talk has ended.
		assertEquals(-2, vad.getStatus());
		assertTrue(core.uplinkLevelUpdated);
		assertTrue(core.uplinkLevelMax > 7000, "max " + core.uplinkLevelMax);
		assertTrue(core.uplinkLevelSum > core.uplinkLevelMax);
		assertEquals(0, core.downlinkLevelCount);

		VoiceActivityDetector down = new VoiceActivityDetector(false, core, 2, "down", "test");
		// The 100-byte frame is counted in badFrameCount, reported as talk, and adds no level.
		assertTrue(down.processFrames(new byte[100], 100), "a bad frame counts as talk");
		assertEquals(1, down.badFrameCount);
		assertEquals(0, core.downlinkLevelCount);
		down.processFrames(toneBlock(3000, 400, 0), 160);
		assertEquals(1, core.downlinkLevelCount);
		assertTrue(core.downlinkLevelMax > 1500);

		// modes 3 and 5 apply the gain through PcmSampleUtil, clamped inside the short range
		VoiceActivityDetector agc = new VoiceActivityDetector(true, core, 3, "agc", "test");
		// Gain 2 doubles each sample, clamped: -1000 becomes -2000, 20000 becomes 32766 rather
		// than 40000, and -20000 becomes -32767.
		agc.gain = 2.0f;
		byte[] b = new byte[160];
		PcmSampleUtil.writeSample((short) -1000, b, 0, false);
		PcmSampleUtil.writeSample((short) 20000, b, 2, false);
		PcmSampleUtil.writeSample((short) -20000, b, 4, false);
		// Confirms the little-endian layout: -1000 is 0xFC18, stored as 0x18 then 0xFC.
		assertEquals((short) 0xFC18, (short) ((b[1] << 8) | (b[0] & 0xFF)));
		assertTrue(agc.processFrames(b, 160));
		assertEquals(-2000, PcmSampleUtil.readSample(b, 0, false));
		assertEquals(32766, PcmSampleUtil.readSample(b, 2, false));
		assertEquals(-32767, PcmSampleUtil.readSample(b, 4, false));

		// the gain's reference level is the mean of the period's block levels
		VoiceActivityDetector ref = new VoiceActivityDetector(true, core, 3, "ref", "test");
		for (int i = 0; i < 20; i++) ref.processFrames(toneBlock(3000, 400, 0), 160);
		// Moving the last gain time back 4000 makes the next block close the averaging period.
		ref.lastGainTime -= 4000; // the averaging period has passed
		ref.processFrames(toneBlock(3000, 400, 0), 160);
		// All 21 blocks have the same level, so their mean equals the last block's level.
		assertEquals((float) ref.level, ref.averageLevel);
	}

	@Test
	void concealerRepeatsThePitchPeriodScaledByCappedGain()
	{
		PacketLossConcealer plc = new PacketLossConcealer();
		float[] a = { 9, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0 };
		// With the 4-sample period 1,2,3,4 ending at index 5 and gain 0.5, each repetition is the
		// previous one times 0.5: 0.5..2, then 0.25..1. The call returns the period length 4.
		assertEquals(4, plc.repeatPitchPeriod(null, null, 0, null, null, null, a, 5, 4, 0, 0.5f, 0, 8, null, null, 0, null, 0));
		assertArrayEquals(new float[] { 9, 1, 2, 3, 4, 0.5f, 1, 1.5f, 2, 0.25f, 0.5f, 0.75f, 1 }, a, 1e-6f);
		float[] b = { 1, 2, 0, 0, 0 };
		// Gain 3 is capped at 0.99, so the repeated period 1,2 becomes 0.99, 1.98, then 0.99 *
		// 0.99.
		plc.repeatPitchPeriod(null, null, 0, null, null, null, b, 2, 2, 0, 3f, 0, 3, null, null, 0, null, 0);
		assertArrayEquals(new float[] { 1, 2, 0.99f, 1.98f, 0.99f * 0.99f }, b, 1e-6f);
		float[] c = { 5, -5, 0, 0 };
		float[] info = { 7, 7, 7 };
		// Gain 1.2 is capped at 0.99 as well; the info array gets 0, the gain used, 0.
		assertEquals(2, plc.repeatPitchPeriodWithGain(c, 2, 2, 1.2f, 2, info, null, 0, 0, 0));
		assertArrayEquals(new float[] { 5, -5, 4.95f, -4.95f }, c, 1e-6f);
		assertArrayEquals(new float[] { 0, 0.99f, 0 }, info, 1e-6f);
	}

	@Test
	void webSocketHandshakeFramesAndClose()
	{
		PhoneCore core = new PhoneCore();
		WebSocketCodec ws = new WebSocketCodec(core);
		byte[] req = ("GET /chat HTTP/1.1\r\nHost: server.example.com\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
			+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes();
		// A full handshake request returns 0 payload bytes and moves the codec to state 1.
		assertEquals(0, ws.parseReceived(req, req.length));
		assertEquals(1, ws.state);
		String resp = ws.getResponse();
		assertTrue(resp.startsWith("HTTP/1.1 101 "), resp);
		// The accept value is the worked example from RFC 6455 for this key.
		assertTrue(resp.contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), resp);

		// RFC 6455 5.7: a masked "Hello", fed in two pieces
		byte[] frame = { (byte) 0x81, (byte) 0x85, 0x37, (byte) 0xfa, 0x21, 0x3d, 0x7f, (byte) 0x9f, 0x4d, 0x51, 0x58 };
		byte[] buf = new byte[64];
		System.arraycopy(frame, 0, buf, 0, 4);
		// An incomplete frame returns 0; the codec keeps the partial bytes until the rest comes.
		assertEquals(0, ws.parseReceived(buf, 4));
		buf = new byte[64];
		System.arraycopy(frame, 4, buf, 0, 7);
		// The rest completes the frame; the unmasked payload is written at the start of the buffer
		// given.
		assertEquals(5, ws.parseReceived(buf, 7));
		assertEquals("Hello", new String(buf, 0, 5));

		// outgoing frames: unmasked from this side, masked from a peer in server mode; each reads the other's
		WebSocketCodec peer = new WebSocketCodec(core);
		peer.setServerMode();
		byte[] out = new byte[300];
		byte[] text = "INVITE sip:100@x SIP/2.0".getBytes();
		System.arraycopy(text, 0, out, 0, text.length);
		// The payload is framed in place in the same buffer; an unmasked frame of under 126 bytes
		// adds a 2-byte header.
		int len = ws.buildSendFrame(out, text.length, WebSocketCodec.OPCODE_TEXT);
		assertEquals(text.length + 2, len);
		assertEquals((byte) 0x81, out[0]);
		assertEquals(text.length, peer.parseReceived(out, len));
		assertEquals("INVITE sip:100@x SIP/2.0", new String(out, 0, text.length));
		byte[] big = new byte[400];
		for (int i = 0; i < 200; i++) big[i] = (byte) ('a' + i % 26);
		byte[] copy = java.util.Arrays.copyOf(big, 200);
		len = peer.buildSendFrame(big, 200, WebSocketCodec.OPCODE_TEXT);
		// 200 bytes need the 126 length form: 2 header bytes, 2 length bytes and a 4-byte mask,
		// giving 208.
		assertEquals(208, len);
		// 0xFE is the mask bit 0x80 plus length code 126.
		assertEquals((byte) 0xFE, big[1]);
		assertEquals(200, ws.parseReceived(big, len));
		assertArrayEquals(copy, java.util.Arrays.copyOf(big, 200));

		byte[] close = { (byte) 0x88, (byte) 0x80, 1, 2, 3, 4 };
		// A close frame returns -2 and sets state 2; a data frame after it returns -1.
		assertEquals(-2, ws.parseReceived(close, close.length));
		assertEquals(2, ws.state);
		assertEquals(-1, ws.parseReceived(frame.clone(), frame.length));
		ws.close(true);
		// close(true) sets state 4; after that, parsing returns -2 and building a frame returns 0.
		assertEquals(4, ws.state);
		assertEquals(-2, ws.parseReceived(frame.clone(), frame.length));
		assertEquals(0, ws.buildSendFrame(out, 5, WebSocketCodec.OPCODE_TEXT));
	}

	static LogEntry entry(int level, String message)
	{
		LogEntry e = new LogEntry();
		e.level = level;
		e.message = message;
		return e;
	}

	@Test
	void logWriterWritesQueuedLinesInOrderAndDropsOnOverflow() throws Exception
	{
		PhoneCore core = collectingCore(3);
		LogWriter w = new LogWriter(core);
		// The core hands log entries to this writer, so they stay queued until it is started.
		core.logWriter = w;
		core.log(3, "EVENT,first");
		// Level 4 is above the core's level 3 and is never queued.
		core.log(4, "EVENT,filtered");
		core.log(1, "EVENT,second");
		core.log(2, "EVENT,third");
		assertEquals(0, core.logLines.size(), "queued until the writer runs");
		w.start();
		long end = System.currentTimeMillis() + 5000;
		while ((core.logLines.size() < 3) && (System.currentTimeMillis() < end)) Thread.sleep(5);
		assertEquals(3, core.logLines.size());
		// Lines are written in the order logged, each ending with its level and message.
		assertTrue(core.logLines.get(0).endsWith(" 3 EVENT,first"), core.logLines.get(0));
		assertTrue(core.logLines.get(1).endsWith(" 1 EVENT,second"));
		assertTrue(core.logLines.get(2).endsWith(" 2 EVENT,third"));
		assertSame(ThreadUtil.handler, w.getUncaughtExceptionHandler());
		w.requestStop();
		w.join(2000);
		assertFalse(w.isAlive(), "requestStop ends the writer");

		LogWriter q = new LogWriter(core); // not started: entries stay queued
		// The queue is never drained here because q is not started, so the limits can be seen.
		for (int i = 0; i < 1001; i++) q.enqueue(entry(6, "m" + i));
		LogEntry over = entry(6, "over");
		q.enqueue(over);
		assertEquals(1002, q.logQueue.size());
		// With 1001 entries queued, the next level-6 entry is still queued but is turned into a
		// level-2 overflow warning.
		assertEquals(2, over.level, "the first overflowing entry becomes the warning");
		assertEquals("WARNING, log queue overflow", over.message);
		// Further entries above level 5 are dropped while the queue is over the limit.
		q.enqueue(entry(7, "dropped"));
		assertEquals(1002, q.logQueue.size());
		q.enqueue(entry(5, "level 5 never overflows"));
		q.enqueue(entry(3, "below 1500"));
		// The level-5 and level-3 entries are still accepted, giving 1004.
		assertEquals(1004, q.logQueue.size());
		// take returns the oldest entry first.
		assertEquals("m0", q.take().message);
	}

	@Test
	void jsSenderHandsStringsInOrderToTheEventQueue() throws Exception
	{
		QuariViaApi api = new QuariViaApi();
		assertTrue(api.initStack());
		JsSenderThread js = new JsSenderThread(api.getCommon());
		// A null string is refused.
		assertFalse(js.enqueue(null));
		js.enqueue("EVENT,1");
		js.enqueue("EVENT,2");
		// Strings queued before start are delivered once it runs, in order, and pollSync returns
		// each one.
		js.start();
		js.enqueue("EVENT,3");
		assertEquals("EVENT,1", api.pollSync());
		assertEquals("EVENT,2", api.pollSync());
		assertEquals("EVENT,3", api.pollSync());
		// With nothing queued, poll returns an empty string.
		assertEquals("", api.poll());
		assertSame(ThreadUtil.handler, js.getUncaughtExceptionHandler());
		js.requestStop();
		// The interrupt wakes a thread waiting on an empty queue so it sees the stop request.
		js.interrupt();
		js.join(2000);
		assertFalse(js.isAlive());
	}

	@Test
	void udpReceiverPassesDatagramsToHandleMessageUntilClosed() throws Exception
	{
		PhoneCore core = new PhoneCore();
		core.localPort = UDP_PORT;
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		UdpReceiver r = new UdpReceiver(core)
		{
			@Override
			public void handleMessage(String mess)
			{
				// Throwing here checks that a handler error does not stop the receive loop.
				if (mess.equals("bad")) // the handler's error ends no receiving
					throw new IllegalStateException(mess);
				got.add(mess);
			}
		};
		assertTrue(r.open());
		DatagramSocket s = new DatagramSocket();
		// Each byte becomes one char (ISO-8859-1), so é arrives as é.
		byte[] data = "OPTIONS \u00e9".getBytes("ISO-8859-1");
		s.send(new DatagramPacket("bad".getBytes(), 3, InetAddress.getLoopbackAddress(), UDP_PORT));
		s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), UDP_PORT));
		s.close();
		assertEquals("OPTIONS \u00e9", got.poll(5, TimeUnit.SECONDS));
		assertSame(ThreadUtil.handler, r.getUncaughtExceptionHandler());
		// Closing the socket ends the receiver thread.
		r.close();
		r.join(2000);
		assertFalse(r.isAlive());
	}

	@Test
	void callCodesDefaultsSetTheCoreStatics()
	{
		// These statics are set to the opposite of the defaults, so each assertion proves reset
		// wrote it.
		PhoneCore.levelSetting = 0;
		PhoneCore.modeSetting = 0;
		PhoneCore.optionSetting = 0;
		PhoneCore.flagSetting = false;
		PhoneCore.videoEnabled = true;
		new CallCodes(new PhoneCore()).reset();
		assertEquals(4, PhoneCore.levelSetting);
		assertEquals(2, PhoneCore.modeSetting);
		assertEquals(1, PhoneCore.optionSetting);
		assertTrue(PhoneCore.flagSetting);
		assertFalse(PhoneCore.videoEnabled);
	}

	@Test
	void coreHelpersConvertParseLogAndDecodeNothingHidden()
	{
		assertEquals("-42", ClientContext.intToStr(-42));
		assertEquals("9000000000", ClientContext.longToString(9000000000L));
		byte[] raw = { 0, (byte) 0xFF, (byte) 0x80, 65 };
		// Each byte maps to one char of value 0..255 and back, so all four bytes round-trip.
		assertArrayEquals(raw, ClientContext.stringToBytes(ClientContext.bytesToString(raw, 0, 4)));
		assertEquals("\u00ff\u0080", ClientContext.bytesToString(raw, 1, 2));
		assertEquals("", ClientContext.bytesToString(raw, 0, 0));

		String msg = "SIP/2.0 200 OK\r\nCall-ID: abc@h\r\nCSeq: 1 INVITE\r\n";
		// With false the marker matches in any case, and the value is returned untrimmed with its
		// leading space.
		assertEquals(" abc@h", ClientContext.getBetween(msg, "call-id:", "\r\n", false));
		// With true the match is case-sensitive, so call-id: is not found and the result is empty.
		assertEquals("", ClientContext.getBetween(msg, "call-id:", "\r\n", true));
		// A missing end marker also gives an empty result.
		assertEquals("", ClientContext.getBetween(msg, "CSeq:", "!", false));
		assertEquals("SIP/2.0", ClientContext.getBefore(msg, " ", true));
		// When the marker is missing, getBefore returns the whole string.
		assertEquals(msg, ClientContext.getBefore(msg, "#", true));
		assertEquals("a", ClientContext.getBefore("aXb", "x", false));
		assertEquals("aXb", ClientContext.getBefore("aXb", "x", true));

		// Surrounding spaces are trimmed; text that is not an integer, or null, gives the default.
		assertEquals(42, ClientContext.parseInt(" 42 ", 7));
		assertEquals(7, ClientContext.parseInt("4x2", 7));
		assertEquals(7, ClientContext.parseInt(null, 7));
		assertEquals(-3, ClientContext.parseInt("-3", 7));

		PhoneCore core = collectingCore(3);
		core.log(4, "EVENT,too detailed");
		core.log(3, "EVENT,kept");
		// At level 0 an error (level 1) is still logged while a warning (level 2) is not, so two
		// lines remain.
		core.logLevel = 0;
		core.log(1, "ERROR,always");
		core.log(2, "WARNING,dropped");
		assertEquals(2, core.logLines.size(), core.logLines.toString());
		assertTrue(hasLine(core, " 3 EVENT,kept") && hasLine(core, " 1 ERROR,always"));

		// A value in the encrypted__ form decodes to an empty string here, while plain text is
		// returned as is.
		assertEquals("", ClientContext.decodeString("encrypted__7__c3VwZXJzZWNyZXQ="));
		assertEquals("plain", ClientContext.decodeString("plain"));
		assertEquals("", core.getConfigString(28174));
		assertEquals("", core.decrypt("encrypted__7__c3VwZXJzZWNyZXQ="));
		// The setter is static on ClientContext, and the core's getter reads the same store by the
		// number's string form.
		ClientContext.setConfigString("28174", "stored");
		assertEquals("stored", core.getConfigString(28174));
	}

	@Test
	void windowsOpenWithTheirControlsInPlace() throws Exception
	{
		QuariVia[] main = new QuariVia[1];
		QuariVia oldMain = PhoneCore.mainFrame;
		boolean oldVideo = PhoneCore.videoEnabled;
		try
		{
			// Swing components are built and checked on the event thread; invokeAndWait rethrows
			// an assertion failure to the test.
			SwingUtilities.invokeAndWait(() -> {
				LogWindow lw = new LogWindow();
				lw.setSize(300, 200);
				lw.setVisible(true);
				assertSame(lw.jTextArea1, lw.jScrollPane1.getViewport().getView());
				assertTrue(lw.jTextArea1.isShowing());
				assertEquals("Logs: ", lw.jTextArea1.getText());
				assertFalse(lw.jTextArea1.isEditable());
				lw.dispose();

				ComboTestFrame cf = new ComboTestFrame();
				cf.setSize(200, 100);
				cf.setVisible(true);
				// Each opening of the popup adds one more "alma" item: 1 after the first, 2 after
				// the second.
				for (int i = 1; i <= 2; i++)
				{
					cf.comboBox.showPopup();
					assertTrue(cf.comboBox.isPopupVisible());
					cf.comboBox.hidePopup();
					assertEquals(i, cf.comboBox.getItemCount());
					assertEquals("alma", cf.comboBox.getItemAt(i - 1));
				}
				cf.dispose();

				main[0] = new QuariVia();
				// The dialog is built with PhoneCore.mainFrame set, so a frame is set here first.
				PhoneCore.mainFrame = main[0];
				PhoneCore core = collectingCore(3);
				PhoneCore.videoEnabled = true;
				IncomingCallDialog d = new IncomingCallDialog(core);
				d.pack();
				d.setVisible(true);
				// Exact bounds after pack pin the layout of the dialog's controls.
				assertEquals(new Rectangle(1, 19, 141, 20), d.answerButton.getBounds());
				assertEquals(new Rectangle(148, 19, 133, 20), d.rejectButton.getBounds());
				assertEquals(new Rectangle(2, 1, 279, 11), d.statusLabel.getBounds());
				assertEquals(new Rectangle(2, 43, 140, d.acceptVideoBox.getPreferredSize().height), d.acceptVideoBox.getBounds());
				assertTrue(d.acceptVideoBox.isVisible() && d.answerButton.isShowing());
				assertEquals(new Dimension(281, 43), d.getContentPane().getPreferredSize());
				assertEquals("Reject", d.rejectButton.getText());
				assertTrue(core.logLines.isEmpty(), core.logLines.toString());
				d.dispose();

				PhoneCore.videoEnabled = false;
				d = new IncomingCallDialog(core);
				// With video disabled, both video check boxes stay hidden.
				assertFalse(d.acceptVideoBox.isVisible() || d.sendVideoBox.isVisible());
				d.dispose();
			});
		}
		finally
		{
			// Restores the shared statics so later tests see their previous values.
			PhoneCore.mainFrame = oldMain;
			PhoneCore.videoEnabled = oldVideo;
			if (main[0] != null) main[0].frame.dispose();
		}
	}
}
