/*
 * Stand-in for the vendor's tunnel server, which can't be had: a plain server on loopback that
 * speaks the two framings the phone's code uses and relays to a SIP server over UDP.
 *  - tunnel (TunnelClient / SocketSession): TCP frames of a type byte, a two-byte length and the
 *    data; packets joined into one frame are split at the bytes 2,30; type 5 frames carry RTP.
 *    Frames back: type 6 SIP, type 5 RTP.
 *  - TLS tunnel (TlsThread): a TLS stream where each packet ends with "Da6A" and RTP packets start
 *    with 'g'; a leading key line (key byte, "KEY1", CRLF) makes the rest of the stream XORed
 *    with that byte.
 * SIP goes to the server from one UDP socket per connection; SDP offers from the phone are
 * rewritten to a relay UDP socket here, so the RTP of the call flows through the tunnel as well.
 * Run: java tunnelstub.TunnelServer sipHost:sipPort tunnelPort [tlsPort keystore.p12 password]
 */
package tunnelstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelServer
{
	final InetSocketAddress sipServer;
	final ServerSocket[] listeners = new ServerSocket[2];
	volatile boolean stopped = false;

	public TunnelServer(String sipHost, int sipPort)
	{
		sipServer = new InetSocketAddress(sipHost, sipPort);
	}

	/** the plain tunnel listener on 127.0.0.1:port */
	public void listenTunnel(int port) throws Exception
	{
		listen(0, new ServerSocket(port, 10, InetAddress.getLoopbackAddress()));
	}

	/** the TLS tunnel listener on 127.0.0.1:port, with the key of a PKCS12 keystore */
	public void listenTls(int port, String keystore, String password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		listen(1, sc.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getLoopbackAddress()));
	}

	void listen(int kind, ServerSocket ss)
	{
		listeners[kind] = ss;
		daemon(() -> {
			while (!stopped)
			{
				try
				{
					Socket s = ss.accept();
					daemon(() -> new Link(s, kind == 1).run());
				}
				catch (Exception e)
				{
					if (!stopped)
						e.printStackTrace();
				}
			}
		});
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r, "tunnelstub");
		t.setDaemon(true);
		t.start();
	}

	public void close()
	{
		stopped = true;
		for (ServerSocket s : listeners)
			try
			{
				if (s != null)
					s.close();
			}
			catch (Exception e)
			{
			}
	}

	/** one phone connection: its SIP socket and RTP relay socket toward the server side */
	class Link
	{
		final Socket socket;
		final boolean tls;
		OutputStream out;
		DatagramSocket sip;
		DatagramSocket rtp;
		InetSocketAddress rtpPeer = null;
		byte key = 0;

		Link(Socket socket, boolean tls)
		{
			this.socket = socket;
			this.tls = tls;
		}

		void run()
		{
			try
			{
				out = socket.getOutputStream();
				sip = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				daemon(() -> back(sip, false));
				daemon(() -> back(rtp, true));
				InputStream in = new BufferedInputStream(socket.getInputStream());
				if (tls)
					readStream(in);
				else
					readFrames(new DataInputStream(in));
			}
			catch (Exception e)
			{
			}
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
			sip.close();
			rtp.close();
		}

		void readFrames(DataInputStream in) throws Exception
		{
			while (true)
			{
				int type = in.read();
				if (type < 0)
					return;
				byte[] d = new byte[in.readUnsignedShort()];
				in.readFully(d);
				if (type == 5)
				{
					toServer(d, true);
					continue;
				}
				int start = 0;
				for (int i = 0; i <= d.length; i++)
				{
					if ((i < d.length) && !((d[i] == 2) && (i + 1 < d.length) && (d[i + 1] == 30)))
						continue;
					if (i > start)
						toServer(java.util.Arrays.copyOfRange(d, start, i), false);
					start = i + 2;
				}
			}
		}

		void readStream(InputStream in) throws Exception
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			boolean first = true;
			int c;
			while ((c = in.read()) >= 0)
			{
				buf.write(c ^ key);
				byte[] b = buf.toByteArray();
				int n = b.length;
				if (first && (n == 7) && (b[1] == 'K') && (b[2] == 'E') && (b[3] == 'Y') && (b[5] == 13) && (b[6] == 10))
				{
					key = b[0];
					first = false;
					buf.reset();
					continue;
				}
				if ((n < 4) || (b[n - 4] != 'D') || (b[n - 3] != 'a') || (b[n - 2] != '6') || (b[n - 1] != 'A'))
					continue;
				first = false;
				buf.reset();
				if ((n > 5) && (b[0] == 'g'))
					toServer(java.util.Arrays.copyOfRange(b, 1, n - 4), true);
				else if (new String(b, 0, n - 4, StandardCharsets.ISO_8859_1).trim().length() > 0)
					toServer(java.util.Arrays.copyOf(b, n - 4), false);
			}
		}

		/** RTP to the peer the server's SDP named; SIP to the server, with an SDP offer pointed at the relay */
		void toServer(byte[] d, boolean isRtp) throws Exception
		{
			if (isRtp)
			{
				if (rtpPeer != null)
					rtp.send(new DatagramPacket(d, d.length, rtpPeer));
				return;
			}
			String m = new String(d, StandardCharsets.ISO_8859_1);
			int body = m.indexOf("\r\n\r\n");
			if ((body > 0) && (m.indexOf("\nm=audio ", body) > 0))
			{
				String sdp = m.substring(body + 4).replaceAll("c=IN IP4 [^\r\n]*", "c=IN IP4 127.0.0.1").replaceAll("m=audio [0-9]+", "m=audio " + rtp.getLocalPort());
				m = m.substring(0, body).replaceAll("(?im)^(Content-Length|l):.*$", "Content-Length: " + sdp.length()) + "\r\n\r\n" + sdp;
				d = m.getBytes(StandardCharsets.ISO_8859_1);
			}
			sip.send(new DatagramPacket(d, d.length, sipServer));
		}

		/** what the server side sends: SIP (noting the SDP's RTP address) or relayed RTP, framed back to the phone */
		void back(DatagramSocket from, boolean isRtp)
		{
			byte[] b = new byte[65535];
			while (!from.isClosed())
			{
				try
				{
					DatagramPacket p = new DatagramPacket(b, b.length);
					from.receive(p);
					if (!isRtp)
						noteSdp(new String(b, 0, p.getLength(), StandardCharsets.ISO_8859_1));
					send(b, p.getLength(), isRtp);
				}
				catch (Exception e)
				{
				}
			}
		}

		void noteSdp(String m)
		{
			int c = m.indexOf("\nc=IN IP4 ");
			int a = m.indexOf("\nm=audio ");
			if ((c < 0) || (a < 0))
				return;
			String host = m.substring(c + 10, m.indexOf('\r', c)).trim();
			String port = m.substring(a + 9, m.indexOf(' ', a + 9)).trim();
			rtpPeer = new InetSocketAddress(host, Integer.parseInt(port));
		}

		/** one write, so a packet and its end mark arrive together */
		synchronized void send(byte[] b, int n, boolean isRtp) throws Exception
		{
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			if (tls)
			{
				if (isRtp)
					f.write('g');
				f.write(b, 0, n);
				f.write("Da6A".getBytes(StandardCharsets.ISO_8859_1));
			}
			else
			{
				f.write(isRtp ? 5 : 6);
				f.write(n >> 8);
				f.write(n);
				f.write(b, 0, n);
			}
			out.write(f.toByteArray());
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception
	{
		String[] hp = args[0].split(":");
		TunnelServer t = new TunnelServer(hp[0], Integer.parseInt(hp[1]));
		t.listenTunnel(Integer.parseInt(args[1]));
		if (args.length > 4)
			t.listenTls(Integer.parseInt(args[2]), args[3], args[4]);
		System.out.println("tunnel stand-in relaying to " + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}
}
