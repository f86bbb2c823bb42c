package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stack's own state through QuariViaApi, without SIP traffic. Ports 21000-21999. */
class StateApiTest {
	static final String NONE = "http://127.0.0.1:21299/"; // nothing listens there
	final List<QuariViaApi> started = new ArrayList<>();
	@TempDir Path dir;
	HttpServer http;
	FtpServer ftp;
	final StringBuilder gatewayBodies = new StringBuilder();

	@AfterEach
	void tearDown() {
		for (QuariViaApi a : started)
			a.stopStack();
		if (http != null)
			http.stop(0);
		if (ftp != null)
			ftp.stop();
		PhoneCore.pushType = 0;
		PhoneCore.fcmGateway = PhoneCore.fcmClientId = PhoneCore.packageName = "";
	}

	QuariViaApi api(Path work) {
		QuariViaApi a = new QuariViaApi();
		assertTrue(a.initStack());
		a.setParameter("workdir", work.toString());
		return a;
	}

	QuariViaApi start(Path work, int port) {
		QuariViaApi a = api(work);
		a.setParameterInt("sipport", port);
		a.setParameterInt("rtpport", port + 500);
		assertTrue(a.startStackOnly());
		started.add(a);
		return a;
	}

	static void waitFor(BooleanSupplier c) {
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			ClientContext.sleepMs(20);
		}
	}

	/** the next event that starts with prefix, skipping others */
	static String event(QuariViaApi a, String prefix) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String e = a.pollSync();
			if (e.startsWith(prefix))
				return e;
		}
		return fail("no event " + prefix);
	}

	static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			return "";
		}
	}

	void startHttp() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 21200), 0);
		http.createContext("/echo", x -> {
			byte[] b = (x.getRequestMethod() + ":" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.createContext("/gw", x -> {
			synchronized (gatewayBodies) {
				gatewayBodies.append(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		http.createContext("/deny", x -> {
			x.sendResponseHeaders(403, -1);
			x.close();
		});
		http.start();
	}

	@Test
	void parametersAndSettingsSurviveANewStack() throws Exception {
		QuariViaApi a = api(dir);
		assertTrue(a.setParameters("<settings><username>100</username><loglevel>3</loglevel><defaultUploadUrl>ftp://h/a&amp;b</defaultUploadUrl></settings>"));
		assertEquals("100", a.getParameter("username"));
		assertEquals(3, a.getCommon().logLevel);
		assertEquals("ftp://h/a&b", a.getCommon().defaultUploadUrl);
		assertFalse(a.setParameters("no xml"));
		assertFalse(a.setParameter("", "x"));
		assertFalse(a.setParameter("sipport", "abc"));
		String h1 = a.getConfigHash();
		assertTrue(a.setContactName("bob", "Bob"));
		assertTrue(a.addToBlacklist("666"));
		assertNotEquals(h1, a.getConfigHash());
		a.saveSettings();
		assertTrue(Files.isRegularFile(dir.resolve("settings.cfg")));

		QuariViaApi b = start(dir, 21001);
		assertEquals("100", b.getParameter("username"));
		assertEquals("Bob", b.getContactName("bob"));
		assertEquals("666", b.getBlacklist());
		assertTrue(b.delSettings(0));
		assertFalse(b.delSettings(0));

		assertTrue(b.setSsid("home"));
		assertFalse(b.setSsid("home"));
		assertFalse(b.setSsid(""));
		assertEquals(0, b.shouldReset());
		assertTrue(b.setSsid("office"));
		assertEquals(1, b.shouldReset());
		assertTrue(b.shouldResetBeforeCall());
	}

	@Test
	void logLevelAndCollectedLogs() {
		QuariViaApi a = start(dir, 21002);
		a.setParameterBool("logcollect", true);
		assertTrue(a.setLogLevel(2));
		assertFalse(a.addLogEx(5, "hidden line"));
		assertTrue(a.addLogEx(2, "shown line"));
		assertTrue(a.addLog("host line"));
		assertFalse(a.addLog(""));
		StringBuilder logs = new StringBuilder();
		waitFor(() -> logs.append(a.getLogs()).indexOf("host line") >= 0);
		assertTrue(logs.indexOf("shown line") >= 0);
		assertTrue(logs.indexOf("hidden line") < 0);
		assertFalse(a.getLogs().contains("shown line"));
	}

	@Test
	void filesAndFolders() throws Exception {
		QuariViaApi a = api(dir);
		assertEquals(dir.toString(), a.getWorkdir());
		assertTrue(a.saveFile("sub/a.txt", "gr\u00fc\u00dfe"));
		assertEquals("gr\u00fc\u00dfe", a.loadFile("sub/a.txt"));
		assertTrue(a.saveFileRaw("r.bin", "\u00ff\u0001"));
		assertArrayEquals(new byte[] { (byte) 0xff, 1 }, Files.readAllBytes(dir.resolve("r.bin")));
		assertEquals("", a.loadFile("missing.txt"));
		assertFalse(a.saveFile("", "x"));
		assertTrue(Files.isRegularFile(Path.of(a.getBindir(), "quarivia", "PhoneCore.class")));
		assertTrue(Files.isDirectory(Path.of(a.getAltWorkdir())));
	}

	/** Apache FtpServer on 127.0.0.1:port (passive ports port+10..port+19), user u, password p, writing into home */
	static FtpServer ftpServer(Path home, int port) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassivePorts((port + 10) + "-" + (port + 19));
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("u");
		u.setPassword("p");
		u.setHomeDirectory(home.toString());
		u.setAuthorities(List.of(new WritePermission()));
		sf.getUserManager().save(u);
		FtpServer ftp = sf.createServer();
		ftp.start();
		return ftp;
	}

	@Test
	void remoteFilesOverFtp(@TempDir Path home) throws Exception {
		ftp = ftpServer(home, 21100);

		QuariViaApi a = api(dir);
		assertFalse(a.saveFileRemote("up.txt", "x")); // no upload url
		assertFalse(a.loadFileRemote("up.txt"));
		a.setParameter("defaultUploadUrl", "ftp://u:p@127.0.0.1:21100/FILENAME");
		a.setParameter("defaultUrl", "ftp://u:p@127.0.0.1:21100/FILENAME");
		assertTrue(a.saveFileRemote("up.txt", "hello ftp"));
		assertTrue(event(a, "VREC,-1,").startsWith("VREC,-1,3,2,"));
		waitFor(() -> read(home.resolve("up.txt")).equals("hello ftp")); // complete once the client closes

		Files.writeString(home.resolve("down.txt"), "remote data");
		assertTrue(a.loadFileRemote("inbox/down.txt")); // the folder is made; a download at the same time keeps its own text
		assertEquals("hello ftp", a.loadFileRemoteSync("up.txt"));
		waitFor(() -> a.loadFile("inbox/down.txt").equals("remote data"));
		assertEquals("", a.loadFileRemoteSync("nofile.txt"));
		event(a, "ERROR,-1,");
		// a full url without a file name is taken as it is
		FtpDownloader full = new FtpDownloader(a.getCommon(), "ftp://u:p@127.0.0.1:21100/down.txt", "", dir.resolve("full.txt").toString(), 0);
		full.start();
		full.join(10000);
		assertEquals("remote data", read(dir.resolve("full.txt")));

		// THEFILE takes the name as FILENAME does; COUNTER in the name is numbered in the url too
		a.setParameter("defaultUploadUrl", "ftp://u:p@127.0.0.1:21100/THEFILE");
		assertTrue(a.saveFileRemote("cCOUNTER.txt", "counted"));
		assertTrue(event(a, "VREC,-1,").startsWith("VREC,-1,3,"));
		waitFor(() -> read(home.resolve("c" + PhoneCore.uploadCounter + ".txt")).equals("counted"));

		// a failed upload is kept, saved with the settings and retried by the background task
		a.setParameterInt("retryFailedUploads", 1);
		a.setParameterInt("uploadRetryInterval", 0);
		a.setParameter("defaultUploadUrl", "ftp://u:p@127.0.0.1:21101/FILENAME");
		assertTrue(a.saveFileRemote("late.txt", "later"));
		assertTrue(event(a, "VREC,-1,").startsWith("VREC,-1,4,"));
		a.setParameter("defaultUploadUrl", "ftp://u:p@127.0.0.1:21100/FILENAME");
		a.runCommonTask();
		assertTrue(Files.readString(dir.resolve("settings.cfg")).contains("late.txt"));
		assertTrue(event(a, "VREC,-1,").startsWith("VREC,-1,3,"));
		waitFor(() -> read(home.resolve("late.txt")).equals("later"));
		assertEquals("", a.getCommon().pendingUploads);

		// a finished upload drops its own pairs only, not the end of a name queued before it
		a.setParameter("defaultUploadUrl", "ftp://u:p@127.0.0.1:21101/FILENAME");
		assertTrue(a.saveFileRemote("chocolate.txt", "c"));
		String pair = "chocolate.txt," + dir.resolve("chocolate.txt") + ",";
		waitFor(() -> a.getCommon().pendingUploads.equals(pair + pair));
		a.setParameter("defaultUploadUrl", "ftp://u:p@127.0.0.1:21100/FILENAME");
		assertTrue(a.saveFileRemote("late.txt", "again"));
		assertTrue(event(a, "VREC,-1,3,").contains("late.txt"));
		assertEquals(pair + pair, a.getCommon().pendingUploads);
	}

	@Test
	void cutDownloadIsAFailure() throws Exception {
		// a server that resets the data connection after part of the file
		try (ServerSocket control = new ServerSocket(21120, 1, InetAddress.getLoopbackAddress());
				ServerSocket data = new ServerSocket(21121, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket c = control.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					OutputStream out = c.getOutputStream();
					out.write("220 ready\r\n".getBytes());
					for (String l; (l = in.readLine()) != null;) {
						if (l.equals("EPSV"))
							out.write("229 go (|||21121|)\r\n".getBytes());
						else if (l.startsWith("RETR")) {
							Socket d = data.accept();
							out.write("150 sending\r\n".getBytes());
							d.getOutputStream().write("part".getBytes());
							Thread.sleep(300);
							d.setSoLinger(true, 0);
							d.close();
							out.write("426 cut\r\n".getBytes());
						} else
							out.write("200 ok\r\n".getBytes());
					}
				} catch (Exception e) {
				}
			}).start();
			QuariViaApi a = api(dir);
			a.setParameter("defaultUrl", "ftp://u:p@127.0.0.1:21120/FILENAME");
			assertEquals("", a.loadFileRemoteSync("cut.txt"));
			event(a, "ERROR,-1,");
		}
	}

	@Test
	void machineFacts() {
		QuariViaApi a = api(dir);
		assertTrue(a.getMac().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"), a.getMac());
		assertTrue(a.getDeviceId().matches("[0-9a-f]{32}"));
		assertEquals(a.getDeviceId(), api(dir).getDeviceId());
		a.setParameter("localAddress", "10.1.2.3");
		assertEquals("10.1.2.3", a.getAddress());
		assertEquals(0, a.isEncrypted());
		a.setParameterBool("encryptionEnabled", true);
		assertEquals(1, a.isEncrypted());
	}

	@Test
	void httpRequests() throws Exception {
		startHttp();
		QuariViaApi a = api(dir);
		String echo = "http://127.0.0.1:21200/echo";
		assertEquals("GET:", a.httpGet(echo));
		assertEquals("POST:x=1", a.httpReq(echo, "x=1"));
		assertEquals("GET:", a.httpReq(echo, ""));
		assertTrue(a.httpPost(echo, "y"));
		assertTrue(a.httpReqAsync(echo, "z"));
		assertEquals("HTTP,-1,200," + ClientContext.escape(echo) + ",POST:z", event(a, "HTTP,"));
		assertEquals("", a.httpGet(NONE));
		assertFalse(a.httpPost("http://127.0.0.1:21200/deny", "y"));
		assertEquals("", a.httpGet(""));
		assertFalse(a.httpReqAsync("no url", ""));
	}

	@Test
	void contactsAndBlacklist() {
		QuariViaApi a = api(dir);
		assertTrue(a.setContactName("alice", "Alice"));
		a.setContactPhone("alice", "201");
		a.setContactSip("alice", "sip:alice@example.org");
		a.setContactSpeedDial("alice", "2");
		a.setContactStatus("alice", "fav");
		assertEquals("201", a.getContactPhone("ALICE"));
		assertEquals("Alice", a.getContactName("201"));
		assertEquals("2", a.getContactSpeedDial("alice@example.org"));
		assertEquals("Alice,201,sip:alice@example.org,2,fav", a.getContact("alice"));
		assertFalse(a.setContactName("", "x"));
		assertTrue(a.addContact("bob,Bob%2C Jr,202,,,"));
		assertFalse(a.addContact("bob,Other"));
		assertEquals("Bob, Jr", a.getContactName("bob"));
		assertTrue(a.setContact("bob", "Bob%2C Jr,202,sip:bob@h,3,"));
		String all = a.getContacts();
		assertTrue(a.setContacts(""));
		assertEquals("", a.getContacts());
		assertTrue(a.setContacts(all));
		assertEquals(all, a.getContacts());
		assertTrue(a.pushContactlist("carol,Carol,203,,,"));
		assertEquals("Alice", a.getContactName("alice"));
		assertTrue(a.delContact("202"));
		assertFalse(a.delContact("bob"));
		assertEquals("", a.getContact("bob"));

		assertEquals("", a.getContactPresence("alice"));
		assertTrue(a.getCommon().setContactPresence("sip:alice@example.org", "open", "Online"));
		assertEquals("open", a.getContactPresence("alice"));
		assertEquals("Online", a.getContactPresenceStr("201"));

		assertTrue(a.setBlacklist("1; 2 2"));
		assertEquals("1,2", a.getBlacklist());
		assertTrue(a.addToBlacklist("3"));
		assertFalse(a.addToBlacklist("2"));
		assertFalse(a.addToBlacklist(""));
		assertEquals("1,2,3", a.getBlacklist());

		assertFalse(a.numExists());
		assertTrue(a.newUser("<user><username>300</username></user>"));
		assertTrue(a.numExists());
		assertEquals("", a.getContacts());
		assertEquals("", a.getBlacklist());
		assertFalse(a.newUser(""));
	}

	@Test
	void eventsComeOnceInOrder() {
		QuariViaApi a = start(dir, 21003);
		a.stack.jsSender.enqueue("EV,1");
		a.stack.jsSender.enqueue("EV,2");
		assertEquals("EV,1", a.pollSync());
		assertEquals("EV,2", a.pollSync());
		assertEquals("", a.pollOnce());
		new Thread(() -> {
			ClientContext.sleepMs(200);
			a.getCommon().sendStatus("VREC,-1,3,2,x");
		}).start();
		assertEquals("VREC,-1,3,2,x", a.pollSync());
		assertEquals("", a.poll());
	}

	@Test
	void stackState() throws Exception {
		QuariViaApi idle = api(dir);
		assertEquals("Not started", idle.getStatusText(0));
		assertEquals(0, idle.getStatusId(0));
		QuariViaApi failing = new QuariViaApi();
		failing.stack = new QuariViaStack() { public boolean API_StartStack() { return false; } };
		assertFalse(failing.initAndStartStack()); // the start's result
		assertFalse(idle.test());
		assertFalse(idle.isOnline());
		QuariViaApi a = start(dir, 21004);
		assertTrue(a.getVersion().startsWith("QuariVia "));
		waitFor(a::test);
		assertEquals("abc", a.testEcho("abc"));
		assertEquals("Ready", a.getStatusText(0));
		assertEquals(1, a.getStatusId(0));
		assertTrue(a.setIdle(false));
		assertTrue(a.isIdle());
		assertEquals(0, a.getStatusId(0));
		assertTrue(a.setIdle(true));
		assertFalse(a.isIdle());
		assertTrue(a.isOnline());
		a.setParameter("serveraddress", "127.0.0.1:21099");
		assertFalse(a.isOnline());
		assertEquals(0, a.shouldReset());
		assertFalse(a.shouldResetBeforeCall());

		assertFalse(a.needRatingRequest());
		a.setParameterInt("ratingRequestDays", 1);
		assertFalse(a.needRatingRequest()); // the first use is noted
		a.setParameter("firstUseTime", Long.toString(System.currentTimeMillis() - 2 * 86400000L));
		assertTrue(a.needRatingRequest());
		assertFalse(a.needRatingRequest());
		a.stopStack();
		assertFalse(a.test());
		assertEquals("Not started", a.getStatusText(0));
		assertEquals(0, a.getStatusId(0));
		for (int i = 0; i < 20; i++) { // each stop returns once the SIP socket is closed: its thread has ended, the port is free
			assertTrue(a.startStackOnly());
			waitFor(() -> a.stack.mainthread.signalingActive);
			UdpEndpoint udp = a.stack.mainthread.udp;
			a.stopStack();
			assertFalse(udp.isAlive());
			new java.net.DatagramSocket(21004).close();
		}
	}

	@Test
	void pushGatewayStartsOnCommand34() throws Exception {
		startHttp();
		QuariViaApi a = start(dir, 21005);
		assertEquals(0, a.getPushNotifications());
		assertTrue(a.setPushNotifications(1, "cid1", "org.example.app", "http://127.0.0.1:21200/gw"));
		waitFor(() -> a.getPushNotificationsEx(false) == 13);
		assertEquals(2, a.getPushNotifications());
		assertTrue(gatewayBodies.toString().contains("clientid=cid1&packagename=org.example.app"));

		assertTrue(a.setPushNotifications(0, "", "", ""));
		assertEquals(0, a.getPushNotifications());
		QuariViaApi b = start(dir.resolve("b"), 21006);
		assertTrue(b.setPushNotifications(1, "cid2", "org.example.app", "http://127.0.0.1:21200/deny"));
		waitFor(() -> b.getPushNotificationsEx(false) == 23);
		assertEquals(3, b.getPushNotifications());

		PhoneCore.fcmClientId = "";
		assertFalse(b.setPushNotifications(2, "", "", ""));
		assertEquals(1, b.getPushNotifications());
	}
}
