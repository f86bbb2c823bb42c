package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.ftpserver.FtpServer;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Audio: a tone streamed by A reaches B's VAD and recording, over PCMU with loss and over Opus into Ogg. */
public class MediaTest
{
	@TempDir
	static Path dirA;
	@TempDir
	static Path dirB;
	static QuariViaApi a;
	static QuariViaApi b;

	static QuariViaApi stack(Path dir, int sipport, int rtpport)
	{
		QuariViaApi api = new QuariViaApi();
		api.initStack();
		api.setParameter("workdir", dir.toString());
		api.setParameter("sipport", Integer.toString(sipport));
		api.setParameter("rtpport", Integer.toString(rtpport));
		api.setParameter("username", "u" + sipport);
		assertTrue(api.initAndStartStack());
		return api;
	}

	@BeforeAll
	static void start()
	{
		a = stack(dirA, 23000, 23010);
		b = stack(dirB, 23002, 23020);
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

	static void waitFor(BooleanSupplier done)
	{
		long until = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < until, "timed out");
			ClientContext.sleepMs(10);
		}
	}

	static void call()
	{
		assertTrue(a.call(1, "u23002@127.0.0.1:23002"));
		waitFor(() -> b.stack.line(1) != null && b.stack.line(1).state == Endpoint.STATE_INCOMING);
		assertTrue(b.accept(1));
		waitFor(() -> a.stack.line(1).isSpeaking() && b.stack.line(1).isSpeaking());
	}

	/** a WAV of 1.5 s of 1 kHz at amplitude 8000 (8 kHz mono) */
	static byte[] toneWav() throws Exception
	{
		byte[] pcm = new byte[24000];
		for (int i = 0; i < 12000; i++)
		{
			short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, 12000), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** one channel of a 16-bit WAV file, and its rate in [0] of rate */
	static short[] channel(File wav, int ch, float[] rate) throws Exception
	{
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		AudioFormat f = in.getFormat();
		rate[0] = f.getSampleRate();
		byte[] b = in.readAllBytes();
		int frame = f.getFrameSize();
		short[] s = new short[b.length / frame];
		for (int i = 0; i < s.length; i++) s[i] = (short) ((b[i * frame + 2 * ch] & 0xff) | (b[i * frame + 2 * ch + 1] << 8));
		return s;
	}

	/** the strongest frequency (50 Hz steps) in up to 4000 samples from where the sound starts (past a click at the start) */
	static int dominant(short[] x, float rate)
	{
		int start = 1000;
		while (start < x.length && Math.abs(x[start]) < 1000) start++;
		int n = Math.min(4000, x.length - start);
		assertTrue(n > 1000, "no sound in the recording");
		int best = 0;
		double bestPower = 0;
		for (int f = 100; f <= 3500; f += 50)
		{
			double c = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0;
			for (int i = 0; i < n; i++)
			{
				double s0 = x[start + i] + c * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - c * s1 * s2;
			if (power > bestPower)
			{
				bestPower = power;
				best = f;
			}
		}
		return best;
	}

	static int peak(short[] x)
	{
		int m = 0;
		for (short s : x) m = Math.max(m, Math.abs(s));
		return m;
	}

	@Test
	void pcmuToneReachesRecordingWithLossConcealed() throws Exception
	{
		a.common.opusInitFailed = true; // A cannot offer Opus: B answers PCMU
		assertTrue(b.setVolumeOut(100));
		try
		{
			call();
			Endpoint lb = b.stack.line(1);
			assertEquals(0, lb.payload);
			assertEquals(0, a.stack.line(1).payload);
			File rec = dirB.resolve("pcmu.wav").toFile();
			assertTrue(b.voiceRecord(1, 1, rec.getPath()));
			waitFor(() -> b.getVad().contains(",remote,silence,"));

			b.setParameter("simulateLoss", "true");
			assertTrue(a.streamSoundBuffer(1, 50, toneWav(), toneWav().length));
			waitFor(() -> b.getVad().contains(",remote,talk,"));
			waitFor(() -> lb.concealedFrames > 0);
			b.setParameter("simulateLoss", "false");
			// silence follows the tone
			waitFor(() -> b.getVad().contains(",remote,silence,"));
			assertEquals(12, b.getVad().split(",").length, b.getVad()); // "Unknown, probably silence" keeps no comma

			a.hangupLine(1);
			waitFor(() -> rec.getPath().equals(b.getLastRecFileName()));
			float[] rate = new float[1];
			short[] received = channel(rec, 1, rate);
			assertEquals(8000f, rate[0]);
			assertEquals(1000, dominant(received, rate[0]));
			// speaker volume 100 doubles the samples: the tone of 8000 is recorded near 16000
			assertTrue(Math.abs(peak(received) - 16000) < 1600, "peak " + peak(received));
			assertEquals(0, peak(channel(rec, 0, rate))); // B sent silence
			assertTrue(b.deleteRecFiles());
			assertFalse(rec.exists());
			assertEquals("", b.getLastRecFileName());
		}
		finally
		{
			a.common.opusInitFailed = false;
			b.setParameter("simulateLoss", "false");
			b.setVolumeOut(50);
		}
	}

	@Test
	void opusChosenAndOggRecording() throws Exception
	{
		b.setParameter("recformat", "ogg");
		try
		{
			call();
			Endpoint la = a.stack.line(1);
			Endpoint lb = b.stack.line(1);
			assertEquals(lb.opusPayload, lb.payload);
			assertEquals(lb.opusPayload, la.payload);
			assertTrue(la.remoteMedia.sdp.contains(" opus/48000/2"));
			assertTrue(b.voiceRecord(1, 1, dirB.toString()));
			assertTrue(a.streamSoundBuffer(1, 50, toneWav(), 24044));
			waitFor(() -> b.getVad().contains(",remote,talk,"));
			waitFor(() -> b.getVad().contains(",remote,silence,"));
			a.hangupLine(1);
			waitFor(() -> b.getLastRecFileName().endsWith(".ogg"));

			File ogg = new File(b.getLastRecFileName());
			assertEquals(dirB.toFile(), ogg.getParentFile());
			assertFalse(new File(ClientContext.changeExtension(ogg.getPath(), "wav")).exists());
			String head = new String(Files.readAllBytes(ogg.toPath()), "ISO-8859-1");
			assertTrue(head.startsWith("OggS"));
			assertTrue(head.contains("\u0001vorbis") && head.contains("\u0003vorbis") && head.contains("\u0005vorbis"));
			File decoded = dirB.resolve("decoded.wav").toFile();
			Process p = new ProcessBuilder("oggdec", "-Q", "-o", decoded.getPath(), ogg.getPath()).inheritIO().start();
			assertEquals(0, p.waitFor());
			float[] rate = new float[1];
			assertEquals(1000, dominant(channel(decoded, 1, rate), rate[0]), 50);

			// a missing wav fails and leaves no handle open on the ogg file
			File lost = dirB.resolve("lost.ogg").toFile();
			synchronized (VorbisFileEncoder.class)
			{
				assertFalse(new VorbisFileEncoder().encodeToOgg(dirB.resolve("none.wav").toString(), lost.getPath()));
			}
			for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(lost.getCanonicalPath(), fd.getCanonicalPath());
		}
		finally
		{
			b.setParameter("recformat", "wav");
		}
	}

	@Test
	void g711RoundTrips() throws Exception
	{
		for (boolean mulaw : new boolean[] { true, false })
		{
			byte[] pcm = new byte[2 * 65536];
			for (int i = 0; i < 65536; i++) PcmSampleUtil.writeSample((short) (i - 32768), pcm, 2 * i, false);
			byte[] coded = new byte[65536];
			Endpoint.encodeG711(pcm, 0, 65536, coded, 0, mulaw);
			byte[] back = Endpoint.decodeG711(coded, 0, coded.length, mulaw);
			for (int i = 0; i < 65536; i++)
			{
				int s = i - 32768;
				int err = Math.abs(PcmSampleUtil.readSample(back, 2 * i, false) - s);
				assertTrue(err <= Math.max(16, Math.abs(s) / 16), (mulaw ? "PCMU " : "PCMA ") + s + " came back off by " + err);
			}
			// silence is the code the standard gives it
			assertEquals(mulaw ? (byte) 0xff : (byte) 0xd5, coded[32768]);
		}
	}

	@Test
	void opusEncoderTakesTheConfiguredBandwidth()
	{
		PhoneCore core = new PhoneCore();
		core.opusBandwidth = Opus.BANDWIDTH_NARROWBAND;
		Opus enc = new Opus();
		enc.configure(core, true, -1013); // 48 kHz, 40 kbit/s
		try
		{
			byte[] pcm = new byte[2 * 960];
			for (int i = 0; i < 960; i++) PcmSampleUtil.writeSample((short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48000)), pcm, 2 * i, false);
			byte[] out = new byte[Opus.MAX_PACKET_SIZE];
			waitFor(() -> enc.encode2(pcm, pcm.length, out) > 0);
			assertEquals(Opus.BANDWIDTH_NARROWBAND, Opus.packet_get_bandwidth(out, 0));
		}
		finally
		{
			enc.releaseCodec();
		}
	}

	@Test
	void opusDownloadIsKeptInTheWorkFolder(@TempDir Path work, @TempDir Path server) throws Exception
	{
		Files.copy(Path.of(System.getProperty("java.library.path"), System.mapLibraryName("opx64")), server.resolve("opx64.so"));
		PhoneCore core = new PhoneCore();
		core.workDir = work.toString();
		core.libraryLoadMode = "true";
		core.downloadBaseUrl = server.toString();
		Opus probe = new Opus();
		probe.autoTerminate = true;
		probe.configure(core, false, -109);
		probe.join(10000);
		assertFalse(core.opusInitFailed);
		assertTrue(work.resolve("opx64.so").toFile().isFile());
	}

	@Test
	void rulesWithoutACall() throws Exception
	{
		// volumes: 0 to 100 for types 0 to 2
		assertTrue(a.setVolumeIn(70));
		assertEquals(70, a.getVolume(0));
		assertTrue(a.setVolume(20, 2));
		assertEquals(20, a.getVolume(2));
		assertFalse(a.setVolume(101, 1));
		assertFalse(a.setVolume(50, 3));
		assertEquals(-1, a.getVolume(3));
		a.setVolumeIn(50);

		// nothing to stream into or record without a call
		assertFalse(a.streamSoundBuffer(1, 50, toneWav(), 24044));
		assertFalse(a.voiceRecord(1, 1, ""));
		assertFalse(a.record(1));

		// devices: only listed names are taken
		assertTrue(a.setAudioDevice(0, ""));
		assertFalse(a.setAudioDevice(0, "no such device"));
		assertFalse(a.setAudioDevice(5, ""));

		// a stream that is no sound is refused in a call
		call();
		assertFalse(a.streamSoundBuffer(1, 50, new byte[] { 1, 2, 3, 4 }, 4));
		assertTrue(a.playSound(1, "5", false, true, 50));
	}

	@Test
	void recordingUploadsOverFtp(@TempDir Path home) throws Exception
	{
		FtpServer ftp = StateApiTest.ftpServer(home, 23100);
		try
		{
			assertTrue(b.clearRecFiles()); // forgets the earlier recordings
			assertFalse(b.uploadRecFiles());
			call();
			File first = dirB.resolve("first.wav").toFile();
			assertTrue(b.voiceRecord(1, 1, first.getPath()));
			waitFor(() -> first.length() > 44 + 3200);
			File rec = dirB.resolve("up.wav").toFile();
			assertTrue(b.voiceRecord(1, 1, rec.getPath())); // the first is finished as a stop does
			waitFor(() -> first.getPath().equals(b.getLastRecFileName()));
			assertTrue(channel(first, 0, new float[1]).length >= 800);
			waitFor(() -> rec.length() > 44 + 3200);
			a.hangupLine(1);
			waitFor(() -> rec.getPath().equals(b.getLastRecFileName()));

			b.setParameter("recordingUploadUrl", "ftp://u:p@127.0.0.1:23100/FILENAME");
			assertTrue(b.uploadRecFiles());
			assertFalse(b.uploadRecFiles()); // the list went to the uploads
			waitFor(() -> home.resolve("up.wav").toFile().length() == rec.length());
			waitFor(() -> home.resolve("first.wav").toFile().length() == first.length());
		}
		finally
		{
			ftp.stop();
		}
	}
}
