package quarivia;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The phone's common core: settings, network state, logging and helpers shared by the transports
 * and media parts. PhoneCore extends it; one core object per stack, always created as a PhoneCore.
 */
public class ClientContext
{

// ---- core instance and configuration
public static PhoneCore instance = null; // the last created core, set by PhoneCore's constructor
public PhoneConfig serverConfig = new PhoneConfig();
// hidden settings ("encrypted__..." strings, numbered settings): only what a setter stored
static Map<String, String> configStrings = Collections.synchronizedMap(new HashMap<String, String>());

// ---- logging
public int logLevel = 1; // 0 and 1 are always written; a lower number is more important
public int debugLevel = 0;
public int traceLevel = 0;
public int verboseLevel = 0;
public int eventLogLevel = 5;
public static boolean compactLog = true; // time of day only, no date, in log lines
public int logCollect = 0; // above 0: written lines are also kept in logLines (QuariViaApi.getLogs drains it)
public List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
static final int MAX_LOG_LINES = 10000;
public LogWriter logWriter = null; // when set, log lines are queued to this thread

static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
static final DateTimeFormatter LOG_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("HHmmss");
static final DateTimeFormatter FILE_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

// ---- application state
public boolean idle = false;
public int appState = 1; // 1 foreground, 2 background (sends may be refused by the system)
public static boolean backgroundMode = false;
public boolean shuttingDown = false;
public int activeCount = 0; // lines with live media
// last network state reported by the UDP endpoints: 1 active, 2 idle, 3 media
public int netState = 0;

// ---- addresses
public String localAddress = "";
public String detectedAddress = "";
public String receiveAddress = "";
public static boolean trackReceiveAddress = false;
public List<String> addresses = Collections.synchronizedList(new ArrayList<String>());
public int maxAddressProbes = 3;
public String publicAddress = "";
public int publicPort = 0;
public String serverDomain = "";
public String mntAddress = "";
long lastNetworkCheck = 0;

// ---- UDP transport
public UdpEndpoint directEndpoint = null; // sends of this endpoint skip tunnel, obfuscation and resends
public int signalingPort = 0;
public int transportType = 0;
public int socketTimeout = 2000; // receive timeout, so UdpEndpoint's thread loops
public int socketReceiveBuffer = 262144;
public int socketSendBuffer = 131072;
public int trafficClass = 0;
public boolean lowLatency = false;
public boolean quietBindErrors = false;
public int ignoredPort = 0;
public static int udpRetryDelay = 0;
public int keepAliveInterval = 25000;
public int keepAliveReplies = 0;
public int resendCount = 0;
public long resendPausedAt = 0;
public boolean simulateLoss = false;
public int mediaOverride = 0;
public int pausedPacketCount = 0;
public boolean accessDenied = false;
public int networkUnreachable = 0;
public long receivedBytes = 0;
public static long decodedBytes = 0;
public long lastReceiveTime = 0;
public long lastSendError = 0;
public long lastSendErrorLog = 0;
public long lastDisconnect = 0;
public long lastActivity = 0;
public boolean signalingReceived = false;
public long lastSignalingReceive = 0;

// ---- STUN and p2p
public static int stunEnabled = 0;
public int stunMode = 0;
public String stunPublicAddress = "";
public int stunPublicPort = 0;
public int stunStable = 1;
public int stunServerPort = 0; // the STUN server (mntAddress) port; 0: the fixed ports
public String mntIp = "203.0.113.10"; // the STUN server's fixed address; the parameter mntip points it elsewhere

public int stunServerPort(int fixed)
{
	// 0 or less picks the caller's fixed port.
	return (stunServerPort > 0) ? stunServerPort : fixed;
}
public static int p2pEnabled = 0;
public static int p2pDiscovery = 0;
public boolean p2pActive = false;

// ---- LLCA messages
public int llcaId = 0;
public static String llcaKey = "";
public int llcaF = 0;
public int llcaS = 0;
public int llcaT = 0;

// ---- tunnel and TLS transport
public TunnelClient tunnel = null;
public boolean tunnelMode = false;
public static boolean tunnelMediaEnabled = false;
public int transportMode = 0; // 3 http, 4 tls, 5 tls through an http proxy
public static int tlsLevel = 0; // 1 and above: the tls stream is xored with the session key
/**
 * Instance fields are set after the class's static fields, so the static random declared below
 * already exists here. The key ranges from 1 to 126 and is never 0.
 */
public byte sessionKey = (byte) random(1, 126);
public static int keyDelta = 0;
public int securityLevel = 1; // 2: log an invalid tls session, 3: refuse it
public String trustStore = ""; // trusted certificates for tls below security level 3
public String trustStorePassword = "";
public int tcpNoDelay = 1;
public boolean directFirst = false;
public boolean forceDirect = false;
public Proxy lockedEndpoint = null;
public boolean routeSet = false;
public String routeHost = "";
public int lastLocalPort = 0;
public long startTime = 0;
public int networkDown = 0;
public boolean keepAliveEnabled = true;
public long lastSignalingTime = 0;
public int signalingInterval = 0;
public int failCount = 0;
public String proxyHostHint = "";
public int proxyPortHint = 0;
public int proxyPort = 0;
public String proxyUser = "";
public String proxyPassword = "";
public String proxyAuthHeader = "";
public int authAttempts = 0;
public boolean proxyAuthUi = false; // a window can ask the user for proxy credentials

// ---- packet obfuscation (off by default)
public boolean encryptionEnabled = false;
public int encryptionMode = 0; // above 0: encrypt only to encryptedHost
public static String encryptedHost = "";
public byte[] encryptionKey = null;
static final byte ENC_MARK0 = (byte) 0xEC;
static final byte ENC_MARK1 = (byte) 0x51;
public static boolean scrambleEnabled = false;
public byte scrambleMarker = 46;
public byte scrambleByte2 = 0x5A;
public byte scrambleByte3 = 0x3C;
public byte scrambleByte4 = 0x69;
public byte scrambleByte5 = 0x17;
// the same header on tunnel stream frames
public byte altMarker = 46;
public byte xorA = 0x5A;
public byte xorB = 0x3C;
public byte xorC = 0x69;
public byte xorD = 0x17;

// ---- voice level statistics (VoiceActivityDetector)
public long uplinkLevelSum = 0;
public int uplinkLevelCount = 0;
public int uplinkLevelMax = 0;
public boolean uplinkLevelUpdated = false;
public long downlinkLevelSum = 0;
public int downlinkLevelCount = 0;
public int downlinkLevelMax = 0;
public boolean downlinkLevelUpdated = false;

public static Random random = new Random();

public static PhoneCore getInstance()
{
	return instance;
}

// ---- hidden settings: stored values only, nothing is decoded

public static void setConfigString(String key, String value)
{
	// A null value is stored as "", so a stored key never reads back as null.
	configStrings.put(key, (value == null) ? "" : value);
}

public String getConfigString(int id)
{
	// Numbered settings are stored under the decimal text of id, such as "12".
	String v = configStrings.get(intToString(id));
	return (v == null) ? "" : v;
}

/** An "encrypted__..." string gives the value stored under it ("" when none); others are returned as they are. */
public static String decodeString(String s)
{
	if (s == null) return "";
	if (!s.startsWith("encrypted__")) return s;
	String v = configStrings.get(s);
	return (v == null) ? "" : v;
}

// ---- logging

static String formatLine(int level, String text)
{
	// compactLog is static, so the format is shared by every core.
	return LocalDateTime.now().format(compactLog ? LOG_TIME : LOG_DATE_TIME) + " " + level + " " + text;
}

/** Filters by logLevel, then queues the line to logWriter, or writes it when there is none. */
public void logEvent(int level, String text, boolean urgent)
{
	// Any failure is swallowed, so logging never throws into the caller.
	try
	{
		// Levels 0 and 1 pass whatever logLevel is.
		if ((level > 1) && (level > logLevel)) return;
		String line = formatLine(level, text);
		LogWriter w = logWriter;
		// A finished writer is bypassed, so lines logged after it stops are still written.
		if ((w != null) && !w.finished)
		{
			LogEntry e = new LogEntry();
			e.level = level;
			e.message = line;
			e.urgent = urgent;
			w.enqueue(e);
		}
		else
		{
			writeLog(level, line, urgent);
		}
	} catch (Throwable t)
	{
	}
}

public void logEvent(int level, String text) { logEvent(level, text, false); }
public void log(int level, String text) { logEvent(level, text, false); }
public void putLog(int level, String text) { logEvent(level, text, false); }
public void logDebug(String text) { logEvent(5, text, false); }

/** Like log, but written at once on the caller's thread. */
public void logDirect(int level, String text, boolean urgent)
{
	if ((level > 1) && (level > logLevel)) return;
	writeLog(level, formatLine(level, text), urgent);
}

public void writeLog(int level, String text) { logDirect(level, text, false); }

/** Output of a finished line: System.err for levels 0 and 1, else System.out; kept in logLines when collecting. */
public void writeLog(int level, String line, boolean urgent)
{
	try
	{
		// Only urgent lines are flushed.
		PrintStream out = (level <= 1) ? System.err : System.out;
		out.println(line);
		if (urgent) out.flush();
		if ((logCollect > 0) && (logLines != null))
		{
			// This is the list's own lock, so the size check, the removal and the add form one
			// step against other users of logLines. When the list is full, the oldest line is
			// dropped.
			synchronized (logLines)
			{
				if (logLines.size() >= MAX_LOG_LINES) logLines.remove(0);
				logLines.add(line);
			}
		}
	} catch (Throwable t)
	{
	}
}

public void logException(int level, String where, Throwable t)
{
	try
	{
		if ((level > 1) && (level > logLevel)) return;
		// Levels 0 to 2 are tagged ERROR and higher ones WARNING. Stack traces are added only at
		// logLevel 7 and above.
		String m = ((level <= 2) ? "ERROR," : "WARNING,") + where + ": " + ((t == null) ? "" : t.toString());
		if ((t != null) && (logLevel >= 7))
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			m += "\r\n" + sw;
		}
		log(level, m);
	} catch (Throwable e)
	{
	}
}

public void logError(int level, String where, Throwable t) { logException(level, where, t); }
public void logThrowable(int level, String where, Throwable t) { logException(level, where, t); }
public void handleException(int level, String where, Throwable t) { logException(level, where, t); }
public void reportError(int level, String where, Throwable t) { logException(level, where, t); }

/** Last-resort report from a thread's outer catch: written at once, at level 1. */
public static void logFatal(String text)
{
	try
	{
		// Read once, so a core replaced meanwhile cannot turn null between the check and the use.
		ClientContext c = instance;
		if (c != null)
			c.writeLog(1, formatLine(1, text), true);
		else
			System.err.println(text);
	} catch (Throwable t)
	{
	}
}

public static void reportFatal(String text) { logFatal(text); }
public static void printDebug(String text) { logFatal(text); }
public static void printLog(String text) { logFatal(text); }
public static void consoleLog(String text) { logFatal(text); }

// ---- stage and thread tracing

public void markStage(String stage)
{
	// This needs traceLevel 6 and, through log, logLevel 6 as well.
	if (traceLevel >= 6) log(6, "EVENT,stage " + stage);
}

public void markSendingStage(String stage) { markStage(stage); }
public void reportStage(String stage) { markStage(stage); }
public void trace(String stage) { markStage(stage); }
public void traceThreadWait(String stage) { markStage(stage); }

public void registerThread(String name)
{
	if (logLevel >= 6) log(6, "EVENT,thread " + name + " started as " + Thread.currentThread().getName());
}

public void markThread(String name) { registerThread(name); }
public void threadStarted(String name) { registerThread(name); }
public void threadRunning(String name) { registerThread(name); }
public void traceThread(String name) { registerThread(name); }

// ---- conversions

public static String intToString(int v)
{
	return Integer.toString(v);
}

public static String intToStr(int v) { return intToString(v); }
public static String toStr(int v) { return intToString(v); }

public static String longToString(long v)
{
	return Long.toString(v);
}

public static String longToStr(long v) { return longToString(v); }
public static String formatDuration(long millis) { return longToString(millis); }

public static String floatToString(float v)
{
	return String.valueOf(v);
}

public static String boolToString(boolean v)
{
	return v ? "true" : "false";
}

/** Bytes to text, one char per byte (ISO-8859-1), so any bytes survive the round trip. */
public static String bytesToString(byte[] b, int offset, int length)
{
	// Null or a length below 1 gives "". Otherwise offset and length must lie within b.
	if ((b == null) || (length < 1)) return "";
	return new String(b, offset, length, StandardCharsets.ISO_8859_1);
}

public static String bytesToText(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }
public static String rawBytesToString(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }
public static String decodeAscii(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }
public static String decodeBytes(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }

public static byte[] stringToBytes(String s, String charset)
{
	if (s == null) return new byte[0];
	try
	{
		return s.getBytes(charset);
	} catch (Throwable t)
	{
		// An unknown charset name falls back to ISO-8859-1.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}

public static byte[] stringToBytes(String s) { return stringToBytes(s, "ISO-8859-1"); }
public static byte[] stringToRawBytes(String s) { return stringToBytes(s, "ISO-8859-1"); }
public static byte[] toBytes(String s) { return stringToBytes(s, "ISO-8859-1"); }
public static byte[] strToBytes(String s, boolean utf8) { return stringToBytes(s, utf8 ? "UTF-8" : "ISO-8859-1"); }

/** Appends src to dst at dstLen and returns the new length. */
public int appendBytes(byte[] dst, int dstLen, byte[] src, int srcLen)
{
	// dst must have room for dstLen + srcLen bytes.
	System.arraycopy(src, 0, dst, dstLen, srcLen);
	return dstLen + srcLen;
}

/** Makes a value safe inside a comma separated status line. */
public static String escape(String s)
{
	if (s == null) return "";
	// '%' is escaped first, so the escapes added after it are not escaped again: "a,b%" becomes
	// "a%2Cb%25".
	return s.replace("%", "%25").replace(",", "%2C").replace("\r", "%0D").replace("\n", "%0A");
}

public static int parseInt(String s, int defaultValue)
{
	try
	{
		// Null or unparsable text gives the default; surrounding spaces are allowed.
		return Integer.parseInt(s.trim());
	} catch (Throwable t)
	{
		return defaultValue;
	}
}

public static int parseIntOr(String s, int defaultValue) { return parseInt(s, defaultValue); }
public static int toInt(String s) { return parseInt(s, 0); }

/** XORs the text with the key (LLCA messages); an empty key leaves it as it is. */
public String decode(String text, String key)
{
	// The key repeats over the text. XOR undoes itself, so the same call both encodes and decodes.
	// Null text gives "", and an empty key returns the text as it is.
	if ((text == null) || (key == null) || (key.length() < 1)) return (text == null) ? "" : text;
	StringBuilder sb = new StringBuilder(text.length());
	for (int i = 0; i < text.length(); i++)
		sb.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
	return sb.toString();
}

// ---- strings

static int find(String s, String what, int from, boolean caseSensitive)
{
	// Tries only starts where all of what still fits. An empty what matches at from, and a what
	// longer than s finds nothing.
	for (int i = from; i <= s.length() - what.length(); i++)
		if (s.regionMatches(!caseSensitive, i, what, 0, what.length())) return i;
	return -1;
}

/** Text between the first start and the end after it; "" when either is missing. */
public static String getBetween(String s, String start, String end, boolean caseSensitive)
{
	if ((s == null) || (start == null) || (end == null)) return "";
	int p = find(s, start, 0, caseSensitive);
	if (p < 0) return "";
	p += start.length();
	// The end is searched only after the start text, so start and end may be the same:
	// getBetween("realm=\"x\"", "realm=\"", "\"", false) gives "x".
	int e = find(s, end, p, caseSensitive);
	if (e < 0) return "";
	return s.substring(p, e);
}

public static String getValueBetween(String s, String start, String end, boolean caseSensitive) { return getBetween(s, start, end, caseSensitive); }
public static String valueBetween(String s, String start, String end, boolean caseSensitive) { return getBetween(s, start, end, caseSensitive); }

/** Text before the first separator; the whole text when there is none. */
public static String getBefore(String s, String separator, boolean caseSensitive)
{
	if (s == null) return "";
	int p = find(s, separator, 0, caseSensitive);
	return (p < 0) ? s : s.substring(0, p);
}

public static String firstToken(String s, String separator, boolean caseSensitive) { return getBefore(s, separator, caseSensitive); }

public static String replaceToken(String s, String token, String value)
{
	if ((s == null) || (token == null) || (token.length() < 1)) return (s == null) ? "" : s;
	return s.replace(token, (value == null) ? "" : value);
}

public static String extractFileName(String path)
{
	if (path == null) return "";
	// With no separator both indexes are -1, and the whole path is returned.
	return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
}

public static String changeExtension(String fileName, String extension)
{
	if (fileName == null) return "";
	int dot = fileName.lastIndexOf('.');
	// A dot before the last separator belongs to a directory, so the extension is appended. With
	// extension "ext", "a.b/c" becomes "a.b/c.ext" and "x.wav" becomes "x.ext".
	if (dot <= Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'))) dot = fileName.length();
	return fileName.substring(0, dot) + "." + extension;
}

// ---- time

public static long nowMillis()
{
	return System.currentTimeMillis();
}

public static long now() { return nowMillis(); }
public static long currentTime() { return nowMillis(); }
public static long getTickCount() { return nowMillis(); }

public static String getDateString() { return LocalDateTime.now().format(FILE_DATE); }
public static String getTimeString() { return LocalDateTime.now().format(FILE_TIME); }
public static String getDateTimeString() { return LocalDateTime.now().format(FILE_DATE_TIME); }

/** Sleeps; 0 or less only yields. Interruptions end the sleep quietly. */
public static void sleepMillis(long millis)
{
	try
	{
		if (millis > 0)
			Thread.sleep(millis);
		else
			Thread.yield();
	} catch (Throwable t)
	{
	}
}

public static void sleepMs(int millis) { sleepMillis(millis); }
public static void sleep(int millis) { sleepMillis(millis); }
public static void pause(long millis) { sleepMillis(millis); }

// ---- random

/** A random number from min to max, both included. */
public static int random(int min, int max)
{
	// Both ends are included, so random(1, 255) has 255 possible values. A max at or below min
	// always gives min.
	if (max <= min) return min;
	return min + random.nextInt(max - min + 1);
}

public static int randomBetween(int min, int max) { return random(min, max); }
public static int timeoutBetween(int min, int max) { return random(min, max); }

public static long nextRandom()
{
	// Clearing the sign bit keeps the value from 0 to Long.MAX_VALUE, so its hex form has no minus
	// sign.
	return random.nextLong() & Long.MAX_VALUE;
}

// ---- addresses

/** Dotted IPv4 address check. */
public static boolean isValidAddress(String s)
{
	if ((s == null) || (s.length() < 7) || (s.length() > 15)) return false;
	String[] parts = s.split("\\.", -1);
	if (parts.length != 4) return false;
	for (String p : parts)
	{
		if ((p.length() < 1) || (p.length() > 3)) return false;
		for (int i = 0; i < p.length(); i++)
			if ((p.charAt(i) < '0') || (p.charAt(i) > '9')) return false;
		if (Integer.parseInt(p) > 255) return false;
	}
	return true;
}

public InetAddress resolve(String host) throws UnknownHostException
{
	return InetAddress.getByName(host);
}

/** The address of a host as text; "" when it cannot be resolved or is empty. */
public String resolveHost(String host)
{
	try
	{
		if ((host == null) || (host.length() < 1)) return "";
		return addressToString(InetAddress.getByName(host));
	} catch (Throwable t)
	{
		return "";
	}
}

/** Numeric text of an address, without an IPv6 scope; no name lookup. */
public String addressToString(InetAddress a)
{
	if (a == null) return "";
	String s = a.getHostAddress();
	// p > 0 drops an IPv6 scope: "fe80::1%2" becomes "fe80::1".
	int p = s.indexOf('%');
	return (p > 0) ? s.substring(0, p) : s;
}

public String localAddressToString(InetAddress a) { return addressToString(a); }

public static String hostOf(InetSocketAddress a)
{
	return (a == null) ? "" : a.getHostString();
}

/** Remembers an address ("ip" or "ip:port") known to reach this phone. */
public void addAddress(String address)
{
	if ((address == null) || (address.length() < 1)) return;
	synchronized (addresses)
	{
		// Exact text is compared, so "ip" and "ip:port" of one host are both kept.
		if (!addresses.contains(address)) addresses.add(address);
	}
}

/** localAddress when set, else the first IPv4 address of an interface that is up, else 127.0.0.1. */
public String getDefaultLocalAddress()
{
	if (isValidAddress(localAddress)) return localAddress;
	try
	{
		for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); (e != null) && e.hasMoreElements();)
		{
			NetworkInterface ni = e.nextElement();
			if (!ni.isUp() || ni.isLoopback()) continue;
			for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();)
			{
				InetAddress ia = a.nextElement();
				if (ia instanceof Inet4Address) return addressToString(ia);
			}
		}
	} catch (Throwable t)
	{
		logError(4, "default local address", t);
	}
	return "127.0.0.1";
}

/** After network errors: forgets localAddress when no interface holds it any more, so endpoints detect it again. */
public void checkNetwork()
{
	try
	{
		long d = now() - lastNetworkCheck;
		// At most one check runs per 2 s. A negative d, meaning the clock was set back, lets the
		// check run.
		if ((lastNetworkCheck != 0) && (d >= 0) && (d < 2000)) return;
		lastNetworkCheck = now();
		// Shorter than 3 chars counts as unset, so there is nothing to check.
		if (localAddress.length() < 3) return;
		for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); (e != null) && e.hasMoreElements();)
		{
			NetworkInterface ni = e.nextElement();
			// Unlike getDefaultLocalAddress, loopback interfaces count here.
			if (!ni.isUp()) continue;
			for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();)
				if (addressToString(a.nextElement()).equals(localAddress)) return;
		}
		log(3, "EVENT,local address " + localAddress + " is gone");
		localAddress = "";
		detectedAddress = "";
	} catch (Throwable t)
	{
		logError(4, "check network", t);
	}
}

public boolean isServerAddress(String ip)
{
	if ((ip == null) || (ip.length() < 1)) return false;
	// Literal matches are tried first; name lookups, which can block, happen only when none
	// matches.
	if (ip.equals(serverConfig.serveraddr) || ip.equals(serverConfig.proxyaddr) || ip.equals(mntAddress)) return true;
	return ip.equals(resolveHost(serverConfig.serveraddr)) || ip.equals(resolveHost(serverConfig.proxyaddr));
}

// ---- state reported by the transports

public int getAppState() { return appState; }
public static boolean isBackgroundMode() { return backgroundMode; }
public boolean isIdle() { return idle; }
public boolean isActive() { return !idle; }

void setNetState(int state, String source)
{
	if ((netState != state) && (logLevel >= 6)) log(6, "EVENT,net state " + intToString(state) + " (" + source + ")");
	netState = state;
}

public void onNetActive(String source) { setNetState(1, source); }
public void onNetIdle(String source) { setNetState(2, source); }
public void onAudioActive(String source) { setNetState(3, source); }
public void onVideoActive(String source) { setNetState(3, source); }

public boolean isMediaActive() { return netState == 3; }

/** Signaling was received within a SIP transaction time (32 s). */
public boolean isSignalingActive()
{
	// A negative d, meaning the clock was set back, counts as inactive.
	long d = now() - lastSignalingReceive;
	return signalingReceived && (d >= 0) && (d < 32000);
}

public boolean isStunAllowed()
{
	return (stunEnabled > 0) && !accessDenied && (networkUnreachable < 1);
}

public int getReceiveBufferSize() { return socketReceiveBuffer; }
public int getSendBufferSize() { return socketSendBuffer; }
public int receiveBufferSize() { return getReceiveBufferSize(); }
public int sendBufferSize() { return getSendBufferSize(); }

public boolean hasPendingSend()
{
	TunnelSender t = (tunnel == null) ? null : tunnel.sender;
	return (t != null) && (t.pendingQueue != null) && !t.pendingQueue.isEmpty();
}

public boolean hasReadyData() { return signalingReceived; }

/** Called by the tls transport when its connection is dropped. */
public void resetConnection()
{
	lastDisconnect = now();
	log(5, "EVENT,connection reset");
}

// ---- RTP

/** RTP version 2 with a full header; RTCP (payload types 200-204) only when acceptRtcp. */
public boolean isRtp(byte[] data, int length, boolean acceptRtcp)
{
	// The top two bits must be 10, which is RTP version 2. With the marker bit masked off, RTCP
	// types 200-204 read as 72-76: 200 is 0xC8, and 0xC8 & 0x7F is 72.
	if ((data == null) || (length < 12) || ((data[0] & 0xC0) != 0x80)) return false;
	int pt = data[1] & 0x7F;
	return acceptRtcp || (pt < 72) || (pt > 76);
}

/** Keep-alives (only CR, LF or space) go out as they are. */
public boolean isPlainPacket(byte[] data, int length)
{
	// An empty packet counts as plain.
	for (int i = 0; i < length; i++)
		if ((data[i] != 13) && (data[i] != 10) && (data[i] != 32)) return false;
	return true;
}

// ---- encryption: 0xEC 0x51, a nonce byte, then the payload XORed with encryptionKey

public boolean isEncrypted(byte[] data, int length)
{
	// Needs the two marker bytes, the nonce and at least one payload byte.
	return (length > 3) && (data[0] == ENC_MARK0) && (data[1] == ENC_MARK1);
}

public int encrypt(byte[] data, int length, byte[] out)
{
	int nonce = random(0, 255);
	out[0] = ENC_MARK0;
	out[1] = ENC_MARK1;
	out[2] = (byte) nonce;
	for (int i = 0; i < length; i++)
		out[i + 3] = (byte) (data[i] ^ encryptionKey[(i + nonce) % encryptionKey.length]);
	return length + 3;
}

/** Hidden strings are not decoded here: an empty string stands for each. */
public String decrypt(String hidden)
{
	return "";
}

/** Returns the plain length, or 0 when the packet is not encrypted or there is no key. */
public int decrypt(byte[] data, int length, byte[] out)
{
	if (!isEncrypted(data, length) || (encryptionKey == null) || (encryptionKey.length < 1)) return 0;
	// Masked because bytes are signed: nonce 200 is stored as -56 and must index as 200.
	int nonce = data[2] & 0xFF;
	for (int i = 0; i < length - 3; i++)
		out[i] = (byte) (data[i + 3] ^ encryptionKey[(i + nonce) % encryptionKey.length]);
	return length - 3;
}

// ---- scrambling: marker, key byte k, k^scrambleByte2..5, then the payload XORed with k

boolean isScrambled(byte[] data, int length)
{
	// '.' is accepted as well as scrambleMarker, so either form that scramble writes is
	// recognised.
	return (length >= 6) && ((data[0] == 46) || (data[0] == scrambleMarker)) && (data[2] == (data[1] ^ scrambleByte2)) &&
		(data[3] == (data[1] ^ scrambleByte3)) && (data[4] == (data[1] ^ scrambleByte4)) && (data[5] == (data[1] ^ scrambleByte5));
}

/** Writes the scrambled packet at out[offset] and returns its length; useMarker picks scrambleMarker over '.'. */
public int scramble(byte[] out, int offset, byte[] data, int length, boolean useMarker)
{
	// k is never 0, so the payload always changes. The header bytes derived from k let isScrambled
	// tell scrambled packets from plain ones.
	byte k = (byte) random(1, 255);
	out[offset] = useMarker ? scrambleMarker : 46;
	out[offset + 1] = k;
	out[offset + 2] = (byte) (k ^ scrambleByte2);
	out[offset + 3] = (byte) (k ^ scrambleByte3);
	out[offset + 4] = (byte) (k ^ scrambleByte4);
	out[offset + 5] = (byte) (k ^ scrambleByte5);
	for (int i = 0; i < length; i++)
		out[offset + 6 + i] = (byte) (data[i] ^ k);
	// out must hold offset + length + 6 bytes.
	return length + 6;
}

/** Writes the plain packet at out[offset] and returns its length; packets that are not scrambled are copied. */
public int unscramble(byte[] out, int offset, byte[] data, int length)
{
	if (!isScrambled(data, length))
	{
		System.arraycopy(data, 0, out, offset, length);
		return length;
	}
	byte k = data[1];
	// Only the payload after the 6-byte header is written, so out receives length - 6 bytes.
	for (int i = 6; i < length; i++)
		out[offset + i - 6] = (byte) (data[i] ^ k);
	return length - 6;
}

// ---- tls tunnel key exchange: key byte, "KEY", format digit, then optional padding and CRLF.
// Format 3 means the receiver adds keyDelta (7 when keyDelta is 1 or less) to the key byte.

public int detectFormat(byte[] data, int length)
{
	// The key byte at data[0] is not checked; only format digits 1 to 3 are accepted.
	if ((length < 5) || (data[1] != 'K') || (data[2] != 'E') || (data[3] != 'Y') || (data[4] < '1') || (data[4] > '3')) return 0;
	return data[4] - '0';
}

public int encodeBytes(byte[] out, byte key, boolean shifted, boolean padded, boolean lineEnd)
{
	int n = 0;
	// Format 3 sends the key minus the delta, and the receiver adds it back. Key 20 with keyDelta
	// 0 goes out as 13 and comes back as 20. Byte arithmetic wraps, so any key survives the round
	// trip.
	out[n++] = shifted ? (byte) (key - ((keyDelta <= 1) ? 7 : keyDelta)) : key;
	out[n++] = 'K';
	out[n++] = 'E';
	out[n++] = 'Y';
	out[n++] = (byte) (shifted ? '3' : '1');
	// With padding and line end the frame is 15 bytes: a 5-byte header, 8 printable padding bytes
	// from 33 to 126, then CR LF. out must hold that many.
	if (padded)
		for (int i = 0; i < 8; i++) out[n++] = (byte) random(33, 126);
	if (lineEnd)
	{
		out[n++] = 13;
		out[n++] = 10;
	}
	return n;
}

// ---- http proxy for the tls transport

/** The hint when set, else the system's http proxy for dest ("" when none). */
public String findProxyHost(String hint, String dest)
{
	if ((hint != null) && (hint.length() > 0)) return hint;
	InetSocketAddress a = systemProxy(dest);
	return (a == null) ? "" : hostOf(a);
}

public int findProxyPort(int hint, String dest)
{
	if (hint > 0) return hint;
	InetSocketAddress a = systemProxy(dest);
	return (a == null) ? 0 : a.getPort();
}

InetSocketAddress systemProxy(String dest)
{
	try
	{
		// The lookup uses an https URI, as the tls transport does. Only HTTP proxies with a socket
		// address count, so DIRECT is skipped, and errors give null.
		for (Proxy p : ProxySelector.getDefault().select(new URI("https://" + dest)))
			if ((p.type() == Proxy.Type.HTTP) && (p.address() instanceof InetSocketAddress)) return (InetSocketAddress) p.address();
	} catch (Throwable t)
	{
	}
	return null;
}

/** Whether proxy credentials can be asked for (TlsThread then waits for serverConfig.asyncneedproxyauthui). */
public boolean hasProxyCredentials()
{
	return proxyAuthUi;
}

/** Loads trustStore, when set, as the trusted certificates of new tls contexts. */
public void prepareTls()
{
	// Set only when the value differs, so repeated calls log once. The properties are JVM-wide and
	// affect every tls user in the process.
	if ((trustStore.length() > 0) && !trustStore.equals(System.getProperty("javax.net.ssl.trustStore")))
	{
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		if (trustStorePassword.length() > 0) System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
		log(5, "EVENT,tls trust store " + trustStore);
	}
}

static String authHeaderName(String challenge)
{
	// A challenge starting with "WWW-", in any case, gets Authorization; any other gets
	// Proxy-Authorization.
	return challenge.toLowerCase().startsWith("www-") ? "Authorization" : "Proxy-Authorization";
}

/** Basic answer to a Proxy-Authenticate (or WWW-Authenticate) challenge line. */
public String authHeader(String challenge, String password, String user)
{
	// Password comes before user in the parameters. User "a" and password "b" encode "a:b" as
	// "YTpi".
	return authHeaderName(challenge) + ": Basic " + Base64.getEncoder().encodeToString(stringToBytes(user + ":" + password, "UTF-8"));
}

/** Digest (RFC 2617) answer to a challenge line; "" on error. */
public String digestHeader(String challenge, String uri, String method, String password, String user)
{
	try
	{
		String realm = getBetween(challenge, "realm=\"", "\"", false);
		String nonce = getBetween(challenge, "nonce=\"", "\"", false);
		String opaque = getBetween(challenge, "opaque=\"", "\"", false);
		String ha1 = md5Hex(user + ":" + realm + ":" + password);
		String h = authHeaderName(challenge) + ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
		// Any quoted qop holding "auth" is answered with qop=auth, nonce count 1 and a fresh
		// cnonce on each call.
		if (getBetween(challenge, "qop=\"", "\"", false).toLowerCase().indexOf("auth") >= 0)
		{
			String cnonce = Long.toHexString(nextRandom());
			h += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + digestResponse(ha1, nonce, "00000001", cnonce, method, uri) + "\"";
		}
		else
		{
			h += ", response=\"" + digestResponse(ha1, nonce, null, "", method, uri) + "\"";
		}
		if (opaque.length() > 0) h += ", opaque=\"" + opaque + "\"";
		return h;
	} catch (Throwable t)
	{
		logError(3, "digest header", t);
		return "";
	}
}

/** the digest response (RFC 2617); with nc null the RFC 2069 form without qop */
public static String digestResponse(String ha1, String nonce, String nc, String cnonce, String method, String uri)
{
	String ha2 = md5Hex(method + ":" + uri);
	// Without nc the hash is MD5(HA1:nonce:HA2), with no nonce count or cnonce.
	if (nc == null) return md5Hex(ha1 + ":" + nonce + ":" + ha2);
	return md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
}

/** lower-case hex of the MD5 of the UTF-8 text; "" on error */
public static String md5Hex(String s)
{
	try
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(stringToBytes(s, "UTF-8")))
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	} catch (Throwable t)
	{
		return "";
	}
}

}
