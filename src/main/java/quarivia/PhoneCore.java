package quarivia;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * The phone's common core: settings, state, the event queue and the file/library helpers. The
 * generic helpers (logging, conversions, time, sleeps) live in ClientContext. One core per stack;
 * statics are shared by all stacks in the JVM.
 */
public class PhoneCore extends ClientContext {

	/**
	 * Each new core replaces the static instance, so current() returns the core built last, even
	 * when several stacks share the JVM.
	 */
	public PhoneCore() {
		instance = this;
	}

	//---------- stack link ----------
	public QuariViaStack stack = null;
	/** The window while the desktop program runs; null when embedded. */
	public static QuariVia mainFrame = null;
	/** The SIP engine as a command sink (the stack's mainthread once it exists). */
	public Transport transport = null;
	public Settings settings = new Settings();
	public long threadId = 0L;
	/** Set by the stack once its start has completed. */
	public long initTime = 0L;
	public int commonCounter = 0;
	public static boolean stopForceExit = false;
	public boolean embeddedMode = false;
	public boolean webStartMode = false;
	public boolean displayNameCheckPending = true;

	/**
	 * With null, the core loses its stack and counts as embedded. mainFrame is static and is not
	 * cleared here.
	 */
	public void attachStack(QuariViaStack s) {
		stack = s;
		// transport is taken only if the mainthread already exists when attaching.
		if (s != null && s.mainthread != null)
			transport = s.mainthread;
		if (s instanceof QuariVia)
			mainFrame = (QuariVia) s;
		embeddedMode = !(s instanceof QuariVia);
	}

	//---------- events ----------
	/** Event lines for the host (poll), oldest first. */
	public final LinkedList<String> events = new LinkedList<String>();
	public int maxEvents = 1000;
	public String statusText = "";

	public void addEvent(String e) {
		if (e == null)
			return;
		// Every event goes to the poll queue; open pages get a copy as well.
		queueEvent(e);
		// open web pages get the events through JsSenderThread (callJavaScript)
		if (!wsPages.isEmpty() && stack != null && stack.jsSender != null)
			stack.jsSender.enqueue(e);
	}

	/** Only the poll queue: a line that no page took goes here, and not back to the pages. */
	void queueEvent(String e) {
		// One lock guards the list and pollEvent's wait, so notifyAll wakes a waiting poller.
		synchronized (events) {
			events.add(e);
			// nobody polls in the window program: keep only the newest lines
			while (events.size() > maxEvents)
				events.removeFirst();
			events.notifyAll();
		}
	}

	/** Takes the oldest event; with wait, waits up to timeoutMs for one. "" when none. */
	public String pollEvent(boolean wait, int timeoutMs) {
		synchronized (events) {
			// The deadline is fixed once, so wakeups for lines another poller took do not stretch
			// the total wait. A timeoutMs of 0 or less returns at once.
			long end = System.currentTimeMillis() + timeoutMs;
			try {
				while (wait && events.isEmpty()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						break;
					events.wait(left);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the flag is set again for the caller, and
				// whatever is queued is still returned.
				Thread.currentThread().interrupt();
			}
			return events.isEmpty() ? "" : events.removeFirst();
		}
	}

	/** Script calls go to the web pages open on the local WebSocket service; with none open they become events. */
	public void callJavaScript(String s) {
		// This uses queueEvent, not addEvent, so a line no page took is not offered to the pages a
		// second time.
		if (s != null && sendToPages(s) < 1)
			queueEvent(s);
	}

	public void sendStatus(String s) {
		addEvent(s);
	}

	public void setStatus(String s) {
		statusText = s;
		addEvent("STATUS,-1," + s);
	}

	/** Logs and queues an error; never a modal dialog. */
	public void showError(String title, String detail) {
		log(2, "ERROR," + title + " " + detail);
		addEvent("ERROR,-1," + title + "," + detail);
	}

	//---------- settings ----------
	/** Every parameter set, by lower-case name, in the order first set. */
	public final Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/**
	 * Stores a parameter and sets the field of the same name (case ignored) on this core and on
	 * the window, where it is a non-final String/int/long/boolean/float/double. False for an empty
	 * name or a value the field cannot take; a name without a field is only stored.
	 */
	public boolean setParameter(String name, String value) {
		if (name == null || name.trim().length() < 1)
			return false;
		name = name.trim();
		if (value == null)
			value = "";
		// A Java field name cannot be all digits, so such a name is kept as a numbered setting and
		// in params but never sets a field.
		if (name.matches("[0-9]+")) // a numbered setting
			setConfigString(name, value);
		boolean set = setField(this, name, value);
		if (mainFrame != null)
			set = setField(mainFrame, name, value) || set;
		// A field that exists but rejected the value leaves params unchanged and reports failure.
		if (!set && (findField(getClass(), name) != null || (mainFrame != null && findField(mainFrame.getClass(), name) != null)))
			return false;
		// Keys are lower-case, so "SipPort" and "sipport" are one entry.
		params.put(name.toLowerCase(), value);
		return true;
	}

	/** The stored value, else the current value of the field of that name, else "". */
	public String getParameter(String name) {
		if (name == null)
			return "";
		// A stored value wins over the field, even if the field was changed directly since.
		String v = params.get(name.trim().toLowerCase());
		if (v != null)
			return v;
		Object[] owners = { this, mainFrame };
		for (Object o : owners) {
			if (o == null)
				continue;
			Field f = findField(o.getClass(), name.trim());
			try {
				// Only primitives and Strings are reported; a field of another type falls through
				// to the next owner, then to "".
				if (f != null && (f.getType().isPrimitive() || f.getType() == String.class))
					return String.valueOf(f.get(o));
			} catch (Throwable t) {
				logException(4, "getParameter " + name, t);
			}
		}
		return "";
	}

	/** A numbered (hidden) setting as stored; nothing is decoded. */
	public String getSettingById(int id) {
		return getConfigString(id);
	}

	// exact name first, then ignoring case; only classes of this program
	static Field findField(Class<?> c, String name) {
		// Two passes make an exact match anywhere in the hierarchy beat a case-insensitive one:
		// with fields "Mode" and "mode", "mode" finds the latter.
		for (int pass = 0; pass < 2; pass++) {
			// The walk stops at the first class outside quarivia, so fields of JDK or Swing
			// superclasses are never reachable by name.
			for (Class<?> k = c; k != null && k.getName().startsWith("quarivia."); k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					// Final fields are skipped but static ones are not, so setting a static
					// changes it for every core in the JVM.
					if (Modifier.isFinal(f.getModifiers()))
						continue;
					if (pass == 0 ? f.getName().equals(name) : f.getName().equalsIgnoreCase(name))
						return f;
				}
			}
		}
		return null;
	}

	boolean setField(Object o, String name, String value) {
		Field f = findField(o.getClass(), name);
		if (f == null)
			return false;
		try {
			f.setAccessible(true);
			Class<?> t = f.getType();
			// Numbers are parsed from the trimmed value; a String field takes the value untrimmed.
			String v = value.trim();
			if (t == String.class)
				f.set(o, value);
			else if (t == int.class) // setParameterBool gives "true"/"false"
				f.setInt(o, v.equalsIgnoreCase("true") ? 1 : (v.equalsIgnoreCase("false") ? 0 : Integer.parseInt(v)));
			else if (t == long.class)
				f.setLong(o, Long.parseLong(v));
			else if (t == boolean.class)
				f.setBoolean(o, parseBool(v));
			else if (t == float.class)
				f.setFloat(o, Float.parseFloat(v));
			else if (t == double.class)
				f.setDouble(o, Double.parseDouble(v));
			else
				return false;
			return true;
		} catch (NumberFormatException e) {
			// A value that does not parse leaves the field unchanged and returns false.
			log(3, "WARNING,invalid value for parameter " + name + ": " + value);
		} catch (Throwable e) {
			logException(4, "setParameter " + name, e);
		}
		return false;
	}

	/** "1", "true", "yes", "on" or a positive number. */
	public static boolean parseBool(String s) {
		// For example, "2" and "On" are true; "-1", "no", "" and null are false.
		if (s == null)
			return false;
		s = s.trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("on"))
			return true;
		try {
			return Integer.parseInt(s) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Replaces the first or every occurrence of find. */
	public static String replaceText(String text, String find, String repl, boolean all) {
		// An empty find returns text unchanged, since String.replace with "" would put repl
		// between every character.
		if (text == null || find == null || find.length() < 1)
			return text;
		if (all)
			return text.replace(find, repl);
		int i = text.indexOf(find);
		return i < 0 ? text : text.substring(0, i) + repl + text.substring(i + find.length());
	}

	/** The host part of "scheme://user@host:port/path". */
	public static String toHostName(String s) {
		if (s == null)
			return "";
		String h = s.trim();
		int i = h.indexOf("://");
		if (i >= 0)
			h = h.substring(i + 3);
		i = h.indexOf('/');
		if (i >= 0)
			h = h.substring(0, i);
		i = h.lastIndexOf('@');
		if (i >= 0)
			h = h.substring(i + 1);
		if (h.startsWith("[")) // IPv6 literal
			return h.indexOf(']') > 0 ? h.substring(1, h.indexOf(']')) : h;
		i = h.indexOf(':');
		return i >= 0 ? h.substring(0, i) : h;
	}

	public void applyLogLevel() {
		nativeLogLevel = logLevel;
		log(5, "EVENT,log level set to " + logLevel);
	}

	//---------- state: idle, activity, connection ----------
	public volatile boolean closing = false;
	/** Set by the engine while its server link is up. */
	public volatile boolean connected = false;
	public int connState = 0; // last notified: 1 connected, 2 disconnected, 3 closing
	public String phase = "";
	public long lastActivityTime = 0L;
	public int audioMode = 0;
	public int speakerMode = 0;

	/**
	 * reset leaves the idle state; otherwise the core goes idle unless a call is in progress.
	 * source tells who asked (logged). Returns whether the requested state holds.
	 */
	public boolean setIdle(boolean reset, int source) {
		if (reset) {
			// Leaving idle restamps lastActivityTime, which also holds back upload retries for
			// uploadRetryInterval.
			idle = false;
			lastActivityTime = currentTime();
			log(5, "EVENT,idle reset (" + source + ")");
			return true;
		}
		// Going idle is refused, not deferred, while a call is in progress; the caller must ask
		// again.
		if (stack != null && stack.mainthread != null && stack.mainthread.hasCallInProgress()) {
			log(5, "EVENT,not idle: call in progress (" + source + ")");
			return false;
		}
		idle = true;
		log(5, "EVENT,idle set (" + source + ")");
		return true;
	}

	/** 0 idle, 1 running, 2 connected, 3 call in progress, 4 speaking. */
	public int activityLevel() {
		if (idle || !isReady())
			return 0;
		SignalingHandler m = stack == null ? null : stack.mainthread;
		// Speaking is tested before in progress, so the higher level wins.
		if (m != null && m.hasCallInSpeaking())
			return 4;
		if (m != null && m.hasCallInProgress())
			return 3;
		return isConnected() ? 2 : 1;
	}

	public boolean isClosing() {
		// A window modulestatus of 8 or more counts as closing even before closing is set.
		return closing || shuttingDown || (mainFrame != null && mainFrame.modulestatus >= 8);
	}

	public boolean isConnected() {
		return connected && !isClosing();
	}

	/** Started and not stopping. */
	public boolean isReady() {
		return initTime != 0L && !isClosing();
	}

	public void notifyConnected(String tag) {
		connected = true;
		connState = 1;
		log(5, "EVENT,connection up (" + tag + ")");
	}

	public void notifyDisconnected(String tag) {
		connected = false;
		connState = 2;
		log(5, "EVENT,connection down (" + tag + ")");
	}

	public void notifyClosing(String tag) {
		connState = 3;
		log(5, "EVENT,connection closing (" + tag + ")");
	}

	public void setPhase(String tag) {
		phase = tag;
		log(6, "EVENT,phase " + tag);
	}

	public void resetPhase(String tag) {
		phase = "";
		log(6, "EVENT,phase done " + tag);
	}

	//---------- background work ----------
	public int retryFailedUploads = 0;
	/** "remote,file," pairs of uploads to retry. */
	public String pendingUploads = "";
	public long uploadRetryInterval = 60000L;
	long lastUploadRetry = 0L;

	/** Periodic work: saves settings when asked to, retries one failed upload. */
	public void runBackgroundTasks() {
		try {
			commonCounter++;
			// The flag is cleared before saving, so a request made during the save causes another
			// save on a later run.
			if (settings != null && settings.asynccfgsave != 0 && stack != null) {
				settings.asynccfgsave = 0;
				stack.SaveSettings();
			}
			retryPendingUpload();
		} catch (Throwable t) {
			logException(3, "runBackgroundTasks", t);
		}
	}

	void retryPendingUpload() {
		// At most one pair per run, and at most once per uploadRetryInterval (60000 ms by
		// default).
		if (retryFailedUploads < 1 || pendingUploads.length() < 1 || isClosing())
			return;
		long now = currentTime();
		// not while an upload may still be running (uploads stamp lastActivityTime)
		if (now - lastUploadRetry < uploadRetryInterval || now - lastActivityTime < uploadRetryInterval)
			return;
		lastUploadRetry = now;
		// "r1,/a.wav,r2,/b.wav," yields remote "r1" and file "/a.wav". Without two commas, the
		// whole list is dropped.
		int c1 = pendingUploads.indexOf(',');
		int c2 = c1 < 0 ? -1 : pendingUploads.indexOf(',', c1 + 1);
		if (c2 < 0) {
			pendingUploads = "";
			return;
		}
		String remote = pendingUploads.substring(0, c1);
		String file = pendingUploads.substring(c1 + 1, c2);
		// the upload's constructor queues the pair again
		pendingUploads = pendingUploads.replace(remote + "," + file + ",", "");
		// Every copy of the pair was removed, not only the first. asynccfgsave makes the next
		// background run save the shorter list.
		if (settings != null)
			settings.asynccfgsave = now;
		// A missing file drops its pair for good; it is not queued again.
		if (!new File(file).isFile()) {
			log(4, "WARNING,dropping upload retry, no file " + file);
			return;
		}
		log(5, "EVENT,retrying upload of " + file);
		new FtpUploadThread(file, remote, this, 3).start();
	}

	//---------- push notifications ----------
	/** 0 off, 1 direct or gateway as configured, 2 direct, 3 through the gateway. */
	public static int pushType = 0;
	public static String fcmGateway = "";
	public static String fcmClientId = "";
	public static String packageName = "";
	/**
	 * 0 off, 1 requested but cannot run (no client id), 2 direct pending, 3 gateway pending;
	 * the engine sets 12 direct active, 13 gateway active, 23 gateway refused.
	 */
	public int pushState = 0;
	public int lastPushState = 0;

	public void setPushState(int s) {
		// lastPushState moves only on a real change, so it holds the state before the latest
		// different one.
		if (s == pushState)
			return;
		lastPushState = pushState;
		pushState = s;
	}

	/** With needClientId, a push type without a client id counts as state 1. */
	public int getPushState(boolean needClientId) {
		if (needClientId && pushType > 0 && fcmClientId.length() < 1)
			return 1;
		return pushState;
	}

	/** 0 not running, 1 direct (through the SIP server), 2 through the gateway. */
	public int getPushRunState() {
		// pushType 1 and 2 both run direct. A gateway that refused (23) counts as not running.
		if (pushType <= 0 || fcmClientId.length() < 1)
			return 0;
		if (pushType == 3)
			return pushState == 23 ? 0 : 2;
		return 1;
	}

	public boolean isGatewayReady() {
		return fcmGateway.length() > 0 && fcmClientId.length() > 0 && packageName.length() > 0;
	}

	public void setPushType(int t) {
		boolean changed = t != pushType;
		pushType = t;
		int run = getPushRunState();
		// Type 3 with a client id runs through the gateway (2) and gives state 3. Any type without
		// a client id gives 1.
		int s = t <= 0 ? 0 : (run == 0 ? 1 : (run == 1 ? 2 : 3));
		// an active or refused state stays until the type changes
		if (changed || pushState < 10)
			setPushState(s);
	}

	//---------- files and folders ----------
	public static final String fileSeparator = File.separator;
	public static final String fileSep = fileSeparator;
	/**
	 * Read at construction. With an empty user.home, this is .quarivia at the root of the file
	 * system.
	 */
	public String workDir = getSystemProperty("user.home") + File.separator + ".quarivia";
	/** Empty: quarivia in the system temp folder (getAltWorkDir); downloaded native libraries then go to the work folder. */
	public String tempDir = "";
	public String cacheDirectory = "";
	public String lastRecordingFile = "";

	/** The work folder, created on demand. */
	public String getWorkDir() {
		try {
			// The path is returned even when the folder could not be made.
			new File(workDir).mkdirs();
		} catch (Throwable t) {
			logException(4, "workdir " + workDir, t);
		}
		return workDir;
	}

	public boolean fileExists(String path, int minSize) {
		try {
			File f = new File(path);
			return f.isFile() && f.length() >= minSize;
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean fileExistsWithMinSize(String path, int minSize) {
		return fileExists(path, minSize);
	}

	/** A cached copy that exists, is big enough and is not older than this program. */
	public boolean cacheValid(String path, int minSize) {
		return fileExists(path, minSize) && !isFileOutdated(path);
	}

	/** Missing, or older than the program's own code. */
	public boolean isFileOutdated(String path) {
		File f = new File(path);
		if (!f.isFile())
			return true;
		// With no known code time (0), a file is outdated only by being missing, never by age.
		long code = codeTime();
		return code > 0 && f.lastModified() < code;
	}

	/** Present but not usable: a folder or unreadable. */
	public boolean isFileBlocked(String path) {
		File f = new File(path);
		// A missing path is not blocked.
		return f.exists() && (!f.isFile() || !f.canRead());
	}

	public boolean isBadFile(String path) {
		return isFileBlocked(path);
	}

	public boolean copyFile(String from, String to) {
		try {
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Throwable t) {
			logException(4, "copyfile " + from + " to " + to, t);
			return false;
		}
	}

	public boolean deleteFile(String path) {
		try {
			File f = new File(path);
			// Folders are never deleted; they return false.
			return f.isFile() && f.delete();
		} catch (Throwable t) {
			logException(4, "deletefile " + path, t);
			return false;
		}
	}

	/** Opens (or, with edit, edits) a file with the desktop's program. */
	public boolean openFile(boolean edit, String path) {
		try {
			// Headless is tested first because Desktop.getDesktop throws HeadlessException there.
			if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
				Desktop d = Desktop.getDesktop();
				File f = new File(path);
				if (edit && d.isSupported(Desktop.Action.EDIT)) {
					d.edit(f);
					return true;
				}
				if (d.isSupported(Desktop.Action.OPEN)) {
					d.open(f);
					return true;
				}
			}
			log(4, "WARNING,cannot open file " + path + ": no desktop");
		} catch (Throwable t) {
			logException(4, "openfile " + path, t);
		}
		return false;
	}

	//---------- code base and downloads ----------
	/** Base URLs for library downloads; empty means nothing is fetched. */
	public String downloadBaseUrl = "";
	public String webBaseUrl = "";
	public String webRoot = "";
	public String serviceUrl = "";
	public int serviceDownload = 0;
	public String defaultUrl = "";
	public String defaultUploadUrl = "";
	public String recordingUploadUrl = "";
	public String serverHost = "";
	public static String serverName = "QuariVia";
	public int serviceLevel = 0;
	public int accountLevel = 0;
	public int infoLevel = 5;
	public static int uploadCounter = 0;
	boolean httpsPrepared = false;

	/** The folder of this program's code as a URL ending in '/', or "". */
	public String getCodeBase() {
		try {
			String s = PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toString();
			// "file:/opt/q/q.jar" becomes "file:/opt/q/"; text without any '/' becomes "".
			if (!s.endsWith("/"))
				s = s.substring(0, s.lastIndexOf('/') + 1);
			return s;
		} catch (Throwable t) {
			return "";
		}
	}

	long codeTime() {
		try {
			// 0 when the code location is not a file, which isFileOutdated reads as unknown.
			return new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).lastModified();
		} catch (Throwable t) {
			return 0L;
		}
	}

	public String downloadBaseUrl() {
		return downloadBaseUrl.length() > 0 ? downloadBaseUrl : getCodeBase();
	}

	/** A URL, or a local file's URL, or null. */
	public URL toUrl(String s) {
		if (s == null || s.length() < 1)
			return null;
		try {
			// A URL with a scheme is taken as is; otherwise only a path to an existing file
			// becomes a file URL.
			return new URL(s);
		} catch (Throwable t) {
		}
		try {
			File f = new File(s);
			if (f.exists())
				return f.toURI().toURL();
		} catch (Throwable t) {
		}
		log(4, "WARNING,invalid url " + s);
		return null;
	}

	public void prepareHttps() {
		// Runs once per core, and an https.protocols the JVM already has is left alone.
		if (httpsPrepared)
			return;
		httpsPrepared = true;
		if (System.getProperty("https.protocols") == null)
			System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
		log(5, "EVENT,https prepared");
	}

	//---------- platform and native libraries ----------
	public int osType = isWindows() ? 1 : (isMac() ? 2 : 3);
	public int buildNumber = 1;
	public String libExtension = ""; // library file ending on the server; empty: the platform's
	public String customLibraryExtension = "";
	public String libraryLoadMode = ""; // true-ish: download first
	public String webLoadSetting = "";
	public String webcamSource = "";
	public boolean use32BitJniLib = false;
	public boolean verboseLog = false;
	public int libraryCopyIndex = 0;
	public int nativeMediaMode = 1; // 0 off, 1 where needed, 2 always
	public int nativeDisabledCount = 0;
	public int nativeLogLevel = 1;
	public int recFailCount = 0;
	public int playFailCount = 0;
	public static int keepCommDevice = 0;
	public static int checkVolumeMode = 0;
	public static int upnpMode = 0;
	public String natIp = "";
	public String externalIp = "";

	public static String getSystemProperty(String name) {
		try {
			String v = System.getProperty(name);
			return v == null ? "" : v;
		} catch (Throwable t) {
			return "";
		}
	}

	public static boolean isWindows() {
		return getSystemProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isMac() {
		return getSystemProperty("os.name").toLowerCase().startsWith("mac");
	}

	public static boolean is32BitJvm() {
		// The data model property wins. os.arch is only the fallback, and there "arm" counts as
		// 32-bit.
		String m = getSystemProperty("sun.arch.data.model");
		if (m.length() > 0)
			return m.equals("32");
		String a = getSystemProperty("os.arch");
		return a.equals("x86") || a.matches("i[3-6]86") || a.equals("arm");
	}

	public static boolean isJvm32() {
		return is32BitJvm();
	}

	/** The platform's native library ending, without the dot. */
	public String getLibraryExtension() {
		return isWindows() ? "dll" : (isMac() ? "dylib" : "so");
	}

	public String getDefaultLibExtension() {
		return getLibraryExtension();
	}

	public String libExtension() {
		return getLibraryExtension();
	}

	/** The ending of the library file on the server. */
	public String libSuffix() {
		return libExtension.length() > 0 ? libExtension : getLibraryExtension();
	}

	public boolean isWebLoadMode(String mode) {
		return parseBool(mode);
	}

	public boolean shouldLoadFromWeb(String mode) {
		return isWebLoadMode(mode);
	}

	public boolean canLoadNative() {
		return nativeDisabledCount < 1 && nativeMediaMode > 0;
	}

	/** System.loadLibrary; false on failure. */
	public boolean loadSystemLibrary(String name) {
		try {
			System.loadLibrary(name);
			log(5, "EVENT,loaded system library " + name);
			return true;
		} catch (Throwable t) {
			log(5, "EVENT,no system library " + name + ": " + t.getMessage());
			return false;
		}
	}

	/** Loads a library shipped beside the program (its folder or native/ in it, or the working folder's native/). */
	public boolean loadBundledLibrary(String name) {
		// mapLibraryName gives the platform's file name: "foo" becomes "foo.dll" on Windows and
		// "libfoo.so" on Linux.
		String file = System.mapLibraryName(name);
		String[] dirs = { "", "native", getSystemProperty("user.dir") + File.separator + "native" };
		// When the code location cannot be read, base stays "" and the first two folders are taken
		// relative to the working folder.
		String base = "";
		try {
			base = new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			if (new File(base).isFile())
				base = new File(base).getParent();
		} catch (Throwable t) {
		}
		for (int i = 0; i < dirs.length; i++) {
			// The first two entries are under the code folder; the third is already a full path.
			File f = i < 2 ? new File(new File(base, dirs[i]), file) : new File(dirs[i], file);
			if (!f.isFile())
				continue;
			try {
				System.load(f.getAbsolutePath());
				log(5, "EVENT,loaded bundled library " + f.getAbsolutePath());
				return true;
			} catch (Throwable t) {
				// A file that fails to load moves on to the next folder instead of giving up.
				logException(4, "loadlib " + f.getAbsolutePath(), t);
			}
		}
		return false;
	}

	/** A cores-based score; below 4000 media codecs choose lower complexity. */
	public int getPerformanceScore() {
		// For example, 4 cores give 4000, the lowest score at full complexity.
		return Runtime.getRuntime().availableProcessors() * 1000;
	}

	//---------- network ----------
	/** Local port of the UDP receiver; 0: any. */
	public int localPort = 0;
	/** First local media port; 0: the next port the media sockets will take. */
	public int rtpport = 0;
	public int localVideoPort = 0;
	public int rtspClientPort = 0;
	public String localSdp = "";
	public int sessionInterval = 120000;
	public int wsTextMode = 0;

	public int getRtpPort() {
		// With rtpport unset, this follows UdpEndpoint.nextPort, so the value can change as
		// sockets open.
		return rtpport > 0 ? rtpport : UdpEndpoint.nextPort;
	}

	/** A dotted IPv4 address (ClientContext.isValidAddress, spaces around it allowed). */
	public static boolean isValidIp(String ip) {
		return (ip != null) && isValidAddress(ip.trim());
	}

	/** Whether a public address is already set (the same one counts). */
	public boolean isIpSet(String ip) {
		// True when natIp equals ip even if it is invalid, or when natIp is any valid address
		// whatever ip is.
		return natIp.equals(ip) || isValidIp(natIp);
	}

	public void onExternalIp(String ip) {
		externalIp = ip;
		log(4, "EVENT,external address " + ip);
	}

	/**
	 * Local SDP for the line: mode 1 audio, 2 video, 3 both; extra lines are appended. Stored in
	 * localSdp. The playback stream is local, so the address is the loopback.
	 */
	public String buildSdp(Endpoint ep, int mode, String extra) {
		String addr = "127.0.0.1";
		// The same tick count serves as both session id and version.
		long id = getTickCount();
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\no=- ").append(id).append(' ').append(id).append(" IN IP4 ").append(addr).append("\r\n");
		sb.append("s=QuariVia\r\nc=IN IP4 ").append(addr).append("\r\nt=0 0\r\n");
		// Audio is added for every mode but 2, so mode 0 or any other value gives audio only.
		if (mode != 2) {
			sb.append("m=audio ").append(getRtpPort()).append(" RTP/AVP 0 8 101\r\n");
			sb.append("a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\n");
		}
		if (mode >= 2) {
			int pt = stack == null ? -1 : stack.API_VideoGetPayload();
			String codec = stack == null ? "" : stack.API_VideoGetCodec();
			// Without a stack or its values, the video line falls back to payload 96 and H264.
			if (pt < 0)
				pt = 96;
			if (codec == null || codec.length() < 1)
				codec = "H264";
			// localVideoPort may still be 0 here.
			sb.append("m=video ").append(localVideoPort).append(" RTP/AVP ").append(pt).append("\r\n");
			sb.append("a=rtpmap:").append(pt).append(' ').append(codec).append("/90000\r\n");
			sb.append("a=control:streamid=0\r\n");
		}
		if (extra != null && extra.length() > 0)
			sb.append(extra).append(extra.endsWith("\r\n") ? "" : "\r\n");
		localSdp = sb.toString();
		return localSdp;
	}

	//---------- other transports ----------
	/** the tunnel server, host:port; when set, packets go through the tunnel (TunnelClient) */
	public String tunnelserver = "";
	/** loopback port of the WebSocket service for web pages; 0: off */
	public int websocketport = 0;
	java.net.ServerSocket wsServer = null;
	/** the open pages: each one's codec and connection */
	final Map<WebSocketCodec, java.net.Socket> wsPages = Collections.synchronizedMap(new LinkedHashMap<WebSocketCodec, java.net.Socket>());

	/** listens on 127.0.0.1:websocketport (when set); each page is served on its own thread */
	public void startWebSocketService() {
		if (websocketport < 1 || wsServer != null)
			return;
		try {
			// Bound to the loopback only, with a backlog of 5, so pages on other hosts cannot
			// connect.
			final java.net.ServerSocket ss = new java.net.ServerSocket(websocketport, 5, java.net.InetAddress.getLoopbackAddress());
			// Set before the thread starts, so a second call returns early instead of binding
			// again.
			wsServer = ss;
			startDaemon("wsserver", () -> {
				while (!ss.isClosed()) {
					try {
						java.net.Socket s = ss.accept();
						// Daemon threads, so open pages never keep the JVM running.
						startDaemon("wspage", () -> servePage(s));
					} catch (Throwable t) {
						// accept fails once stopWebSocketService closes the socket; that ends the
						// loop without a log line.
						if (!ss.isClosed())
							logException(4, "websocket accept", t);
					}
				}
			});
			log(3, "EVENT,websocket service on port " + intToString(websocketport));
		} catch (Throwable t) {
			logException(2, "websocket listen " + intToString(websocketport), t);
		}
	}

	public void stopWebSocketService() {
		try {
			if (wsServer != null)
				wsServer.close();
			wsServer = null;
			// Iterating a synchronized map's values needs its lock. Closing each socket makes its
			// servePage read fail, which removes the page.
			synchronized (wsPages) {
				for (java.net.Socket s : wsPages.values())
					s.close();
			}
		} catch (Throwable t) {
			logException(4, "websocket stop", t);
		}
	}

	static void startDaemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** one page: the handshake is answered through its codec, then each text frame is an API_ call */
	void servePage(java.net.Socket s) {
		WebSocketCodec codec = new WebSocketCodec(this);
		try {
			java.io.InputStream in = s.getInputStream();
			byte[] b = new byte[WebSocketCodec.MAX_BUFFER_SIZE];
			int n = 0;
			// n > 0 means bytes kept from the last frame are parsed before reading again. Each
			// read takes at most 4096 bytes and ends the loop at end of stream.
			while (n > 0 || (n = in.read(b, 0, 4096)) > 0) {
				// If the codec keeps no fewer bytes than it held after this read, nothing was
				// consumed, so the loop reads more instead of spinning.
				int had = codec.cachedLength + n;
				// The state before parsing decides: the handshake answer goes out raw, and a page
				// joins wsPages only after that answer is sent.
				boolean open = codec.state == 1;
				int len = codec.parseReceived(b, n);
				if (codec.isResponseReady()) {
					if (open && codec.getResponse().charAt(0) < 0x80) // not a frame of the codec's own (pong, close)
						sendToPage(codec, s, codec.getResponse());
					else
						writeToPage(s, stringToBytes(codec.getResponse()), -1);
					codec.clearResponse();
					if (!open && codec.state == 1)
						wsPages.put(codec, s);
				}
				// A negative length ends the connection; a positive one is the payload's length at
				// the start of b.
				if (len < 0)
					break;
				if (len > 0)
					sendToPage(codec, s, runPageCall(new String(b, 0, len, "UTF-8")));
				// the bytes the codec kept after a frame are parsed before reading on
				n = codec.cachedLength < had ? codec.cachedLength : 0;
				if (n > 0) {
					System.arraycopy(codec.cacheBuffer, 0, b, 0, n);
					codec.cachedLength = 0;
				}
			}
		} catch (Throwable t) {
			logException(4, "websocket page", t);
		}
		// Reached after any error too, so a dead page is always dropped from wsPages.
		wsPages.remove(codec);
		codec.close(true);
		try {
			s.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * "API_Name,arg1,arg2..." runs the stack's API_ method of that name and argument count; the
	 * answer is "API_Name,result" ("API_Name,ERROR" when there is no such call).
	 */
	public String runPageCall(String text) {
		// The -1 limit keeps trailing empty arguments: "API_X,a," has two, the second "".
		String[] p = text.trim().split(",", -1);
		// The prefix check is case-sensitive, though the method name match is not.
		if (stack == null || !p[0].startsWith("API_"))
			return p[0] + ",ERROR";
		for (java.lang.reflect.Method m : stack.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			// Overloads are told apart only by argument count; the first whose arguments convert
			// is invoked.
			if (!m.getName().equalsIgnoreCase(p[0]) || types.length != p.length - 1)
				continue;
			try {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					// Numbers and booleans are parsed from the trimmed text; String arguments keep
					// their spaces.
					String v = p[i + 1].trim();
					if (types[i] == int.class)
						args[i] = Integer.valueOf(Integer.parseInt(v));
					else if (types[i] == long.class)
						args[i] = Long.valueOf(Long.parseLong(v));
					else if (types[i] == boolean.class)
						args[i] = Boolean.valueOf(parseBool(v));
					else if (types[i] == String.class)
						args[i] = p[i + 1];
					else
						throw new IllegalArgumentException("argument type " + types[i].getName());
				}
				// A void method or a null result answers "API_Name,null".
				return p[0] + "," + m.invoke(stack, args);
			} catch (Throwable t) {
				// A conversion or call failure tries the next candidate before answering ERROR.
				logException(3, "websocket call " + text, t);
			}
		}
		return p[0] + ",ERROR";
	}

	/** sends the text to every open page as a text frame; returns how many got it */
	public int sendToPages(String text) {
		int sent = 0;
		// toArray takes a snapshot, so pages joining or leaving during the send do not disturb the
		// loop.
		for (Object o : wsPages.entrySet().toArray()) {
			@SuppressWarnings("unchecked")
			Map.Entry<WebSocketCodec, java.net.Socket> e = (Map.Entry<WebSocketCodec, java.net.Socket>) o;
			if (sendToPage(e.getKey(), e.getValue(), text))
				sent++;
		}
		return sent;
	}

	boolean sendToPage(WebSocketCodec codec, java.net.Socket s, String text) {
		byte[] t = strToBytes(text, true);
		// Ten spare bytes past the text for buildSendFrame, whose result is the count of bytes to
		// write.
		byte[] b = new byte[t.length + 10];
		System.arraycopy(t, 0, b, 0, t.length);
		return writeToPage(s, b, codec.buildSendFrame(b, t.length, WebSocketCodec.OPCODE_TEXT));
	}

	boolean writeToPage(java.net.Socket s, byte[] b, int length) {
		try {
			// One lock per socket keeps frames from different threads from interleaving.
			synchronized (s) {
				s.getOutputStream().write(b, 0, length < 0 ? b.length : length);
				s.getOutputStream().flush();
			}
			// A length of 0 writes nothing and counts as not sent.
			return length != 0;
		} catch (Throwable t) {
			logException(4, "websocket send", t);
			return false;
		}
	}

	//---------- tunnel sending ----------
	public int cachingThreshold = 3;
	public int doubleSendMode = 0;
	public int redundancyMode = 0;
	public int maxPacketSize = 1400;
	public static long bytesSent = 0L;
	public long lastDelayTime = 0L;
	public long lastSlowSend = 0L;

	//---------- media: opus ----------
	public final Object opusLock = new Object();
	public boolean opusInitFailed = false;
	public long opusInitStart = 0L;
	public int opusLoadState = 0;
	public int fecDecodedFrames = 0;
	// -1: the codec's own choice
	public int opusAutoMode = 0;
	public int opusBandwidth = -1;
	public int opusBitrate = -1;
	public int opusComplexity = -1;
	public int opusDtx = -1;
	public int opusFec = -1;
	public int opusPacketLoss = -1;
	public int opusSampleRate = -1;
	public int opusVbr = -1;
	public int silenceSuppression = 0;

	//---------- media: audio devices, volume, VAD, recording ----------
	/** Java Sound mixer names by setAudioDevice's subsystem (0 microphone, 1 speaker, 2 ring); "" the default. */
	public String[] audioDevices = { "", "", "" };
	/** 0 to 100 by the same subsystems; 50 keeps the samples as they are. */
	public int[] volumes = { 50, 50, 50 };
	public int vadMode = 2;
	/** Opus's natives were tried (opusInitFailed says how it went). */
	public boolean opusProbed = false;
	/** "ogg": a recording becomes Ogg Vorbis at the call's end; else it stays WAV. */
	public String recformat = "wav";
	/** 1: every call is recorded into the work folder. */
	public int voicerecording = 0;
	public final List<String> recFiles = new java.util.ArrayList<String>();
	public Mediaench mediaench = null;

	//---------- media: webcam and video ----------
	public final Object webcamLock = new Object();
	public boolean initFailed = false;
	public long webcamLoadStart = 0L;
	public int webcamStatus = 0;
	public int webcamIndex = 0;
	public List<String> webcamNames = null;
	public static boolean videoEnabled = false;
	public boolean sendVideo = false;
	public boolean incomingVideoRejected = false;
	public long videoAcceptedTime = 0L;
	public long videoRejectedTime = 0L;

	//---------- calls and the incoming call window ----------
	public String answerButtonText = "Answer";
	public String rejectButtonText = "Reject";
	public int rejectMode = 0;
	public int callResultCode = 0;
	public int ringToneState = 0;
	public boolean ringToneSuppressed = false;
	public static int levelSetting = 4;
	public static int modeSetting = 2;
	public static int optionSetting = 1;
	public static boolean flagSetting = true;

	/** "#rrggbb", "0xrrggbb", a number, or "r,g,b"; the default when it does not parse. */
	public Color parseColor(String s, Color def) {
		try {
			// A null s throws here and yields def.
			s = s.trim();
			if (s.indexOf(',') > 0) {
				String[] p = s.split(",");
				// Each part must be 0..255 or Color throws and def is returned; parts after the
				// third are ignored.
				return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
			}
			// Color.decode goes through Integer.decode, so a leading 0 means octal: "010" is 8.
			return Color.decode(s);
		} catch (Throwable t) {
			return def;
		}
	}

	public void styleComponent(JLabel l) {
		if (mainFrame == null || l == null)
			return;
		if (mainFrame.color_label_background.length() > 0) {
			// A JLabel paints no background unless it is opaque.
			l.setOpaque(true);
			l.setBackground(parseColor(mainFrame.color_label_background, l.getBackground()));
		}
		if (mainFrame.color_label_foreground.length() > 0)
			l.setForeground(parseColor(mainFrame.color_label_foreground, l.getForeground()));
	}

	public void styleComponent(JButton b) {
		if (mainFrame == null || b == null)
			return;
		if (mainFrame.color_buton_background.length() > 0)
			b.setBackground(parseColor(mainFrame.color_buton_background, b.getBackground()));
		if (mainFrame.color_buton_foreground.length() > 0)
			b.setForeground(parseColor(mainFrame.color_buton_foreground, b.getForeground()));
	}

	//---------- SIP account and engine settings ----------
	public String username = "";
	public String password = "";
	/** set instead of the password: MD5 of user:realm:password */
	public String passwordHash = "";
	public String authusername = "";
	public String displayname = "";
	/** the registrar and proxy, host[:port] */
	public String serveraddress = "";
	/** an outbound proxy, host[:port]; requests go there when set */
	public String proxyaddress = "";
	/** the local signalling port; 0 takes a free one */
	public int sipport = 5060;
	public int registerinterval = 3600;
	public String useragent = "QuariVia";
	/** 0: RFC 2833 when agreed else INFO, 1: INFO, 2: RFC 2833, 3: in-band tones */
	public int dtmfmode = 0;
	public String lastCallDetails = "";
	public String lastRecInvite = "";
	/** the own presence status (setPresenceStatus); Offline and Invisible publish a closed basic status */
	public String presenceStatus = "Online";
	/** headers added to outgoing messages, by message type */
	public final Map<String, String> sipHeaders = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public final LinkedList<CallEntry> ringingCalls = new LinkedList<CallEntry>();

	/** the headers set for this method (and for every method under "*"), each ending in CRLF */
	public String extraHeaders(String method) {
		// The "*" headers come first. method is upper-cased, so per-method keys must be stored
		// upper-case.
		String all = sipHeaders.get("*");
		String own = sipHeaders.get(method.toUpperCase());
		return (all == null ? "" : all) + (own == null ? "" : own);
	}

	/** reads the settings file of the work folder (name=value lines) into the parameters */
	public void loadSettings() {
		File f = new File(getWorkDir(), "settings.cfg");
		// A missing file is not an error; the parameters stay as they are.
		if (!f.exists())
			return;
		try {
			java.util.Properties p = new java.util.Properties();
			java.io.FileInputStream in = new java.io.FileInputStream(f);
			try {
				p.load(new java.io.InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
			for (String k : p.stringPropertyNames()) {
				// Contacts replace the held list, and the upload list is taken as is without going
				// through setParameter.
				if (k.equals("contacts"))
					setContacts(p.getProperty(k), true);
				else if (k.equals("pendinguploads"))
					pendingUploads = p.getProperty(k);
				else if (!params.containsKey(k.toLowerCase())) // a parameter set before the start wins
					setParameter(k, p.getProperty(k));
			}
		} catch (Throwable t) {
			logException(2, "loadSettings", t);
		}
	}

	public boolean isBlacklisted(String number) {
		// A whole entry must match, ignoring case; numbers are not normalized, so "+100" and
		// "00100" differ.
		String b = getParameter("blacklist");
		if (number == null || number.length() < 1 || b.length() < 1)
			return false;
		for (String n : b.split("[,;\\s]+"))
			if (n.equalsIgnoreCase(number))
				return true;
		return false;
	}

	/** an incoming call rings: a CallEntry is kept while it rings and the window shows its dialog */
	public void onIncomingCall(Endpoint ep) {
		CallEntry c = new CallEntry();
		c.channelId = ep.line;
		c.ringCount = 0;
		c.endpoint = ep;
		c.callerNumber = ep.peerNumber;
		c.displayName = ep.peerDisplay;
		synchronized (ringingCalls) {
			ringingCalls.add(c);
		}
		startRing(ep.line);
		// The dialog shows only when the stack is the window itself; embedded hosts get only the
		// ring.
		if (mainFrame != null && stack == mainFrame)
			mainFrame.showIncomingCall(ep);
	}

	/** the "ring" sound on the ring device at the ring volume, repeated until stopRing; without a device only logged */
	public boolean startRing(int line) {
		// One line at a time: a second ringing call takes over ringToneState.
		ringToneState = line;
		log(4, "EVENT,ring start on line " + intToString(line));
		byte[] pcm = Endpoint.soundFor(this, "ring", false);
		Endpoint.scale(pcm, pcm.length, volumes[2]);
		Endpoint.playOnDevice(this, pcm, true);
		return true;
	}

	public boolean stopRing(int line) {
		synchronized (ringingCalls) {
			// Entries of the line are dropped even when the tone belongs to another line, which
			// then returns false.
			for (int i = ringingCalls.size() - 1; i >= 0; i--)
				if (ringingCalls.get(i).channelId == line)
					ringingCalls.remove(i);
		}
		if (ringToneState != line)
			return false;
		ringToneState = 0;
		Endpoint.devicePlayId++;
		log(4, "EVENT,ring stop on line " + intToString(line));
		return true;
	}

	/**
	 * command 34 (on the engine thread): asks the push gateway to start for this client with an
	 * HTTP POST of the client id and package name. An answer of 2xx makes the state 13 (gateway
	 * active), another answer 23 (refused); when the gateway cannot be reached the state stays
	 * and a later command 34 tries again.
	 */
	public void startPushGateway() {
		// Read now, so changes made during the request do not affect it.
		final String gw = fcmGateway;
		final String body = "clientid=" + urlEncode(fcmClientId) + "&packagename=" + urlEncode(packageName);
		Thread t = new Thread(new Runnable() {
			public void run() {
				int[] code = { 0 };
				httpRequest(gw, body, code);
				log(4, "EVENT,push gateway " + gw + " answered " + intToString(code[0]));
				if (code[0] >= 200 && code[0] < 300)
					setPushState(13);
				else if (code[0] > 0)
					setPushState(23);
				else if (stack != null && stack.mainthread != null)
					stack.mainthread.gatewayInitStarted = false;
			}
		}, "PushGateway");
		t.setDaemon(true);
		t.start();
	}

	static String urlEncode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (Throwable t) {
			return "";
		}
	}

	//---------- saved settings ----------
	/** Sets every <name>value</name> element (wrapping elements are skipped); false when there is none or one fails. */
	public boolean setParameters(String xml) {
		if (xml == null)
			return false;
		// The backreference makes the closing tag match the opening one. An element holding other
		// tags has '<' in its text and is not matched, so only leaves are set.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<([A-Za-z_][\\w.\\-]*)>([^<]*)</\\1>").matcher(xml);
		int n = 0;
		boolean ok = true;
		while (m.find()) {
			// &amp; is decoded last, so "&amp;lt;" becomes the text "&lt;" and not "<".
			String v = m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
			// setParameter runs before the &&, so every element is tried even after a failure.
			ok = setParameter(m.group(1), v) && ok;
			n++;
		}
		return n > 0 && ok;
	}

	/** What saveSettings writes: the parameters set (but the work folder), the contacts, the uploads to retry. */
	public java.util.TreeMap<String, String> settingsMap() {
		java.util.TreeMap<String, String> m;
		synchronized (params) {
			// A sorted copy taken under the map's lock: the key order is fixed, which keeps
			// getConfigHash stable.
			m = new java.util.TreeMap<String, String>(params);
		}
		// The stored contacts and upload list are replaced below by the live ones.
		m.remove("workdir");
		m.remove("contacts");
		m.remove("pendinguploads");
		String c = getContacts();
		if (c.length() > 0)
			m.put("contacts", c);
		if (pendingUploads.length() > 0)
			m.put("pendinguploads", pendingUploads);
		return m;
	}

	/** MD5 of the settings; changes when a setting changes. */
	public String getConfigHash() {
		try {
			return md5Hex(settingsMap().toString());
		} catch (Throwable t) {
			logException(3, "confighash", t);
			return "";
		}
	}

	/** Writes settings.cfg in the work folder; loadSettings reads it back at the next start. */
	public boolean saveSettings() {
		File f = new File(getWorkDir(), "settings.cfg");
		try {
			java.util.Properties p = new java.util.Properties();
			p.putAll(settingsMap());
			java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f), "UTF-8");
			try {
				// Properties.store escapes keys and values, and loadSettings reads them back
				// through Properties.load.
				p.store(w, "QuariVia settings");
			} finally {
				w.close();
			}
			log(5, "EVENT,settings saved to " + f.getPath());
			return true;
		} catch (Throwable t) {
			logException(2, "saveSettings", t);
			return false;
		}
	}

	/** Deletes settings.cfg; with level 1 and above also the contacts and blacklist held. False when there was no file. */
	public boolean deleteSettings(int level) {
		if (level >= 1) {
			// Level 0 removes only the file; the contacts held stay and are written again by the
			// next save.
			contacts.clear();
			params.remove("blacklist");
		}
		boolean deleted = deleteFile(new File(getWorkDir(), "settings.cfg").getPath());
		log(4, "EVENT,settings deleted (" + level + "): " + deleted);
		return deleted;
	}

	//---------- contacts and blacklist ----------
	/** Fields of a contact: key, name, phone, SIP URI, speed dial, status (saved); presence and its text (live). */
	public static final int C_KEY = 0, C_NAME = 1, C_PHONE = 2, C_SIP = 3, C_SPEEDDIAL = 4, C_STATUS = 5, C_PRESENCE = 6, C_PRESENCETEXT = 7;
	/** The contacts by lower-case key, in the order added; the presence code sets C_PRESENCE/C_PRESENCETEXT with setContactPresence. */
	public final Map<String, String[]> contacts = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());

	/** The contact of that key, else the one with that phone number or SIP URI; null when none. */
	public String[] findContact(String s) {
		if (s == null || s.trim().length() < 1)
			return null;
		s = s.trim();
		// Keys match ignoring case and phone numbers match exactly after trimming. SIP URIs match
		// ignoring case and a leading "sip:" on either side, so "SIP:100@h" finds "sip:100@h".
		String[] c = contacts.get(s.toLowerCase());
		if (c != null)
			return c;
		String uri = s.toLowerCase().startsWith("sip:") ? s.substring(4) : s;
		synchronized (contacts) {
			for (String[] x : contacts.values())
				if (x[C_PHONE].equals(s) || (x[C_SIP].length() > 0 && x[C_SIP].replaceFirst("(?i)^sip:", "").equalsIgnoreCase(uri)))
					return x;
		}
		return null;
	}

	public String getContactField(String key, int field) {
		String[] c = findContact(key);
		return c == null ? "" : c[field];
	}

	/** Sets one field of the contact of that key, adding the contact when it is new. */
	public boolean setContactField(String key, int field, String value) {
		if (key == null || key.trim().length() < 1)
			return false;
		key = key.trim();
		synchronized (contacts) {
			// Under the map's lock, so two callers cannot both create one contact. C_KEY keeps the
			// key's own case.
			String[] c = contacts.get(key.toLowerCase());
			if (c == null) {
				c = new String[] { key, "", "", "", "", "", "", "" };
				contacts.put(key.toLowerCase(), c);
			}
			c[field] = value == null ? "" : value;
		}
		return true;
	}

	/** For the presence code: the presence of a contact (by key, number or SIP URI); false when there is none. */
	public boolean setContactPresence(String contact, String presence, String text) {
		String[] c = findContact(contact);
		if (c == null)
			return false;
		c[C_PRESENCE] = presence == null ? "" : presence;
		c[C_PRESENCETEXT] = text == null ? "" : text;
		return true;
	}

	/** "name,phone,sip,speeddial,status", each escaped; "" for an unknown contact. */
	public String getContact(String key) {
		String[] c = findContact(key);
		if (c == null)
			return "";
		StringBuilder sb = new StringBuilder();
		// Five fields, C_NAME to C_STATUS; presence is live and not written.
		for (int i = C_NAME; i <= C_STATUS; i++)
			sb.append(i > C_NAME ? "," : "").append(escape(c[i]));
		return sb.toString();
	}

	/** Sets the contact of that key from the getContact form. */
	public boolean setContact(String key, String line) {
		if (key == null || key.trim().length() < 1 || line == null)
			return false;
		// The -1 limit keeps empty trailing fields; fields missing from line become "".
		String[] v = line.split(",", -1);
		for (int i = C_NAME; i <= C_STATUS; i++)
			setContactField(key, i, i - 1 < v.length ? unescape(v[i - 1]) : "");
		return true;
	}

	/** Adds a contact from a getContacts line ("key,name,phone,sip,speeddial,status"); false when the key is empty or taken. */
	public boolean addContact(String line) {
		if (line == null)
			return false;
		// The key is the text before the first comma. An existing key is not overwritten here,
		// unlike in setContacts.
		String key = unescape(getBefore(line.trim(), ",", true)).trim();
		if (key.length() < 1 || contacts.containsKey(key.toLowerCase()))
			return false;
		int c = line.indexOf(',');
		return setContact(key, c < 0 ? "" : line.substring(c + 1).trim());
	}

	public boolean delContact(String key) {
		String[] c = findContact(key);
		// Found by number or SIP URI too, but always removed under its own key.
		return c != null && contacts.remove(c[C_KEY].toLowerCase()) != null;
	}

	/** Every contact, one "key,name,phone,sip,speeddial,status" line each. */
	public String getContacts() {
		StringBuilder sb = new StringBuilder();
		synchronized (contacts) {
			for (String[] c : contacts.values())
				sb.append(escape(c[C_KEY])).append(',').append(getContact(c[C_KEY])).append("\n");
		}
		return sb.toString();
	}

	/** Adds or updates the contacts of the getContacts lines, after dropping the others when replace is set. */
	public boolean setContacts(String text, boolean replace) {
		if (text == null)
			return false;
		if (replace)
			contacts.clear();
		int n = 0;
		// Replace clears first, so empty text with replace leaves no contacts and still returns
		// true.
		for (String line : text.split("\r?\n")) {
			String key = unescape(getBefore(line.trim(), ",", true)).trim();
			if (key.length() < 1)
				continue;
			int c = line.indexOf(',');
			setContact(key, c < 0 ? "" : line.substring(c + 1).trim());
			n++;
		}
		return replace || n > 0;
	}

	public static String unescape(String s) {
		// "%25" is decoded last, so "%252C" becomes "%2C", not ",".
		return s == null ? "" : s.replace("%0A", "\n").replace("%0D", "\r").replace("%2C", ",").replace("%25", "%");
	}

	/** The numbers of the blacklist (separated by commas, semicolons or spaces), stored as the parameter blacklist. */
	public boolean setBlacklist(String list) {
		if (list == null)
			return false;
		java.util.LinkedHashSet<String> s = new java.util.LinkedHashSet<String>();
		// Empty parts from leading or doubled separators are skipped, so addToBlacklist's leading
		// comma on an empty list adds nothing. Duplicates are dropped case-sensitively, keeping
		// first order.
		for (String n : list.trim().split("[,;\\s]+"))
			if (n.length() > 0)
				s.add(n);
		// Stored straight into params, not through setParameter, so no field is set.
		params.put("blacklist", String.join(",", s));
		return true;
	}

	public boolean addToBlacklist(String number) {
		if (number == null || number.trim().length() < 1 || isBlacklisted(number.trim()))
			return false;
		return setBlacklist(getParameter("blacklist") + "," + number.trim());
	}

	/** A new user: forgets the account, contacts and blacklist, then sets the parameters given (setParameters form). */
	public boolean newUser(String xml) {
		String[] account = { "username", "password", "passwordhash", "authusername", "displayname", "blacklist" };
		for (String a : account) {
			params.remove(a);
			// blacklist lives only in params; the others are fields as well and are emptied.
			if (!a.equals("blacklist"))
				setField(this, a, "");
		}
		contacts.clear();
		// Set after the forgetting, so the new values are kept.
		setParameters(xml);
		log(4, "EVENT,new user " + username);
		return username.length() > 0;
	}

	//---------- files ----------
	/** A name in the work folder, or an absolute path as it is; null for an empty name. */
	public File workFile(String name) {
		if (name == null || name.trim().length() < 1)
			return null;
		File f = new File(name.trim());
		// Relative names resolve against the work folder, which is created on demand.
		return f.isAbsolute() ? f : new File(getWorkDir(), name.trim());
	}

	/** Writes text as UTF-8, or with raw each char as one byte. */
	public boolean saveFile(String name, String text, boolean raw) {
		File f = workFile(name);
		if (f == null || text == null)
			return false;
		try {
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			Files.write(f.toPath(), raw ? stringToRawBytes(text) : stringToBytes(text, "UTF-8"));
			return true;
		} catch (Throwable t) {
			logException(3, "savefile " + name, t);
			return false;
		}
	}

	/** The UTF-8 text of a file; "" when it is missing. */
	public String loadFile(String name) {
		File f = workFile(name);
		if (f == null || !f.isFile())
			return "";
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (Throwable t) {
			logException(3, "loadfile " + name, t);
			return "";
		}
	}

	/** The folder of this program's code. */
	public String getBinDir() {
		try {
			File f = new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (f.isFile() ? f.getParentFile() : f).getAbsolutePath();
		} catch (Throwable t) {
			return getSystemProperty("user.dir");
		}
	}

	/** tempDir, else quarivia in the system temp folder; created on demand. */
	public String getAltWorkDir() {
		File f = tempDir.length() > 0 ? new File(tempDir) : new File(getSystemProperty("java.io.tmpdir"), "quarivia");
		f.mkdirs();
		return f.getAbsolutePath();
	}

	/** Saves the file in the work folder and uploads it to defaultUploadUrl; the outcome comes as a VREC event. */
	public boolean saveFileRemote(String name, String text) {
		if (defaultUploadUrl.length() < 1 || !saveFile(name, text, false))
			return false;
		new FtpUploadThread("", workFile(name).getAbsolutePath(), extractFileName(name), this, true).start();
		return true;
	}

	/** Downloads the file from defaultUrl into the work folder, in the background. */
	public boolean loadFileRemote(String name) {
		File f = workFile(name);
		if (f == null || defaultUrl.length() < 1)
			return false;
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		new FtpDownloader(this, "", extractFileName(name), f.getAbsolutePath(), 0).start();
		return true;
	}

	/** The file from defaultUrl as UTF-8 text, downloaded in memory; "" when that fails. */
	public String loadFileRemoteSync(String name) {
		File f = workFile(name);
		if (f == null || defaultUrl.length() < 1)
			return "";
		FtpDownloader d = new FtpDownloader(this, "", extractFileName(name), f.getAbsolutePath(), 0);
		d.memoryMode = 1;
		d.start();
		try {
			// Waits at most 30 s; whatever memoryBuffer holds by then is decoded.
			d.join(30000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// memoryBuffer holds one byte per char, so it is turned back into bytes before UTF-8
		// decoding.
		return new String(stringToRawBytes(d.memoryBuffer), java.nio.charset.StandardCharsets.UTF_8);
	}

	//---------- machine ----------
	/** The hardware address of the interface of the stack's address, else of the first one up that has one; "" when none. */
	public String getMac() {
		try {
			String a = stack != null ? stack.API_GetAddress() : getDefaultLocalAddress();
			// The interface of the stack's own address comes first. When it has no 6-byte address,
			// the first interface that is up and not loopback is used.
			java.net.NetworkInterface ni = java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(a));
			byte[] hw = ni == null ? null : ni.getHardwareAddress();
			for (java.util.Enumeration<java.net.NetworkInterface> e = java.net.NetworkInterface.getNetworkInterfaces(); (hw == null || hw.length < 6) && e.hasMoreElements();) {
				ni = e.nextElement();
				if (ni.isUp() && !ni.isLoopback())
					hw = ni.getHardwareAddress();
			}
			if (hw == null || hw.length < 6)
				return "";
			StringBuilder sb = new StringBuilder();
			// Upper-case hex pairs joined by colons, for example "00:1A:2B:3C:4D:5E".
			for (byte b : hw)
				sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
			return sb.toString();
		} catch (Throwable t) {
			logException(4, "getmac", t);
			return "";
		}
	}

	/** MD5 of the system's machine id where it has one, else of the host name and MAC address. */
	public String getDeviceId() {
		String src = "";
		try {
			File f = new File("/etc/machine-id");
			// Where /etc/machine-id exists and is not empty, the id does not change when the host
			// name or interfaces change.
			if (f.isFile())
				src = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
			if (src.length() < 1)
				src = java.net.InetAddress.getLocalHost().getHostName() + "|" + getMac();
			return md5Hex(src);
		} catch (Throwable t) {
			logException(4, "getdeviceid", t);
			return "";
		}
	}

	//---------- http ----------
	public int httpTimeout = 10000;

	/** A GET, or with data a POST of it; the body of a 2xx answer, else null. code[0] gets the status (0: no answer). */
	public String httpRequest(String url, String data, int[] code) {
		java.net.HttpURLConnection c = null;
		try {
			// Only http and https URLs; anything else returns null before any connection.
			if (url == null || !url.matches("(?i)https?://.+"))
				return null;
			if (url.toLowerCase().startsWith("https"))
				prepareHttps();
			c = (java.net.HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(httpTimeout);
			c.setReadTimeout(httpTimeout);
			c.setRequestProperty("User-Agent", useragent);
			if (data != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				java.io.OutputStream o = c.getOutputStream();
				o.write(stringToBytes(data, "UTF-8"));
				o.close();
			}
			int rc = c.getResponseCode();
			// code[0] is written only once a status arrives; after an exception it keeps what the
			// caller put in.
			if (code != null)
				code[0] = rc;
			// For 400 and above the error body is read, but the result is still null, as it is for
			// 1xx and 3xx.
			java.io.InputStream in = rc >= 400 ? c.getErrorStream() : c.getInputStream();
			String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			if (in != null)
				in.close();
			log(5, "EVENT,http " + (data == null ? "GET " : "POST ") + url + " answered " + rc);
			return rc >= 200 && rc < 300 ? body : null;
		} catch (Throwable t) {
			logException(3, "http " + url, t);
			return null;
		} finally {
			// disconnect runs on every path, including after an exception.
			if (c != null)
				c.disconnect();
		}
	}

	/** The request runs in the background; its answer comes as the event "HTTP,-1,status,url,body". */
	public boolean httpRequestAsync(final String url, final String data) {
		if (url == null || !url.matches("(?i)https?://.+"))
			return false;
		Thread t = new Thread(new Runnable() {
			public void run() {
				int[] code = { 0 };
				String body = httpRequest(url, data, code);
				// url and body go through escape, so their commas do not split the event's comma
				// fields.
				addEvent("HTTP,-1," + intToString(code[0]) + "," + escape(url) + "," + escape(body == null ? "" : body));
			}
		}, "HTTPReq");
		t.setDaemon(true);
		t.start();
		return true;
	}

	//---------- network, reset, rating ----------
	public String ssid = "";
	public long networkChangeTime = 0L;

	/** The Wi-Fi network the host is on; on a change the detected local address is found again. True when it changed. */
	public boolean setSsid(String s) {
		// The first SSID only records the network; changes count from the second one on.
		if (s == null || s.trim().length() < 1 || s.trim().equals(ssid))
			return false;
		if (ssid.length() > 0) {
			networkChangeTime = currentTime();
			// A local address the user set is kept; only an auto-detected one is cleared.
			if (localAddress.equals(detectedAddress))
				localAddress = "";
			detectedAddress = "";
			log(3, "EVENT,network changed from " + ssid + " to " + s.trim());
		}
		ssid = s.trim();
		return true;
	}

	/** 0 no; 1 the network changed since the start; 2 the engine ended without being stopped. */
	public int shouldReset() {
		SignalingHandler m = stack == null ? null : stack.mainthread;
		// A stopped engine (2) is reported before a network change (1).
		if (initTime != 0L && m != null && m.ended && !m.stopRequested && !isClosing())
			return 2;
		return initTime != 0L && networkChangeTime >= initTime ? 1 : 0;
	}

	/** Days of use after which the host asks once for a rating; 0 never. */
	public int ratingRequestDays = 0;
	public long firstUseTime = 0L;
	public boolean ratingRequested = false;

	/** True once, when ratingRequestDays have passed since the first use; both times are saved with the settings. */
	public boolean needRatingRequest() {
		if (ratingRequestDays < 1 || ratingRequested)
			return false;
		// The first call only stamps the first use and returns false.
		if (firstUseTime == 0L) {
			setParameter("firstUseTime", longToString(currentTime()));
			Settings.asynccfgsave = currentTime();
			return false;
		}
		// The long literal keeps the product out of int range: 30 days are 2,592,000,000 ms.
		if (currentTime() - firstUseTime < ratingRequestDays * 86400000L)
			return false;
		setParameter("ratingRequested", "1");
		Settings.asynccfgsave = currentTime();
		return true;
	}

	/** The stack's overall state: the registration text once there is one, else the activity. */
	public String getStatusText() {
		SignalingHandler m = stack == null ? null : stack.mainthread;
		if (!isReady())
			return isClosing() ? "Stopping" : "Not started";
		if (m != null && m.statusText.length() > 0)
			return m.statusText;
		String[] t = { "Idle", "Ready", "Connected", "Call in progress", "Speaking" };
		// activityLevel returns 0..4, one for each entry.
		return t[activityLevel()];
	}

	public String getVersion() {
		Package p = PhoneCore.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		// For example, "QuariVia 1.0.1" with no manifest version and buildNumber 1.
		return serverName + " " + (v != null ? v : "1.0") + "." + intToString(buildNumber);
	}

	/** The current core (the last one created). */
	public static PhoneCore current() {
		return instance;
	}
}
