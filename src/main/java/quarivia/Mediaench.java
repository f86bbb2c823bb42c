/*
 * Wraps a native media library for audio capture and playback, speex processing, device lists and
 * UPnP port mapping, and loads that library on its own thread. run calls loadLibrary, which tries
 * several sources in turn, then calls GInit and GetVersion and raises the stage from 1 up to 5.
 * Each wrapper checks the instance stage (3 or 4), often the library version too, and most hold
 * lock around the native call so those calls on one instance run one at a time. The static
 * maxLoadStage, loadStartTime and the core's failure counters feed isReady and needsLoad, which
 * judge loading across all instances. shutdown ends the idle loop in run and calls GDestroy.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Mediaench
  extends Thread
{
  /**
   * core supplies settings and logging and holds the record and play failure counters; the catch
   * blocks dereference it, so it must be set before any wrapper runs.
   */
  PhoneCore core = null;
  
  /**
   * volatile so the sleep loop in run sees the flag that shutdown sets from another thread;
   * loadFromWeb also checks it before going to the network.
   */
  volatile boolean stopRequested = false;
  
  /**
   * highest stage any instance has reached; setStage only ever raises it, so even shutdown's
   * setStage(1) leaves it at its peak.
   */
  public static int maxLoadStage = 0;
  
  /**
   * 0 not started, 1 loading, 2 load failed, 3 GInit done, 4 version at least 2, 5 UPnP checked;
   * the speex wrappers need 3 and the other wrappers need 4.
   */
  int stage = 0;
  
  /**
   * part of the cached library copy name built in loadFromWeb.
   */
  int instanceId = 0;
  
  /**
   * monitor held around most native calls; it is created in the constructor.
   */
  public Object lock = null;
  
  /**
   * value reported by GetVersion; 5 enables comm device, UPnP and device lists, 7 headset and idle
   * queries, 8 native log level, and 10 play buffers of 3000 bytes or more.
   */
  public int version = 0;
  /**
   * -1 not tried, 0 tried with no mapping, 1 mapped; static, so only the first successful pass
   * through checkUpnp's guards in the process maps ports.
   */
  public static int upnpStatus = -1;
  
  /**
   * native entry points; the first argument is an instance id, and the process-wide calls in this
   * class pass 0.
   */
  public static native int GInit(int id, int logLevel);
  
  public static native int GDestroy(int id);
  
  public static native int GetVersion(int id);
  
  public static native int GDisableCommDevice(int id);
  
  public static native int GUPNP(int id, int port, int mode);
  
  public static native int GSetLoglevel(int id, int level);
  
  public static native int GGetUPNPExtIp(int id, byte[] buffer);
  
  public static native int GMizuSpeexInit(int id, int i, int i1, int i2, int i3, int i4, float f, int i5, int i6);
  
  public static native int GMizuSpeexDestroy(int id);
  
  public static native int GMizuSpeexProcess(int id, byte[] ba, int i1, byte[] ba1, int i2);
  
  public static native int GAudioCheckVolume(int id);
  
  public static native int GAudioRecInit(int id, byte[] name, int nameLength, int i1, int i2);
  
  public static native int GAudioRecOpen(int id);
  
  public static native int GAudioRecClose(int id);
  
  public static native int GAudioRecRead(int id, byte[] ba, int i1, int i2);
  
  public static native int GAudioRecDevList(int id, byte[] buffer, int maxLength);
  
  public static native int GAudioPlayInit(int id, byte[] name, int nameLength, int i1, int i2);
  
  public static native int GAudioPlayOpen(int id);
  
  public static native int GAudioPlayClose(int id);
  
  public static native int GAudioPlayWrite(int id, byte[] buffer, int length);
  
  public static native int GAudioPlayGetQueue(int id);
  
  public static native int GAudioPlayDevList(int id, byte[] buffer, int maxLength);
  
  public static native int GDefDevIsHeadset(int id);
  
  public static native int GGetIfIdle(int id, int i);
  
  /**
   * returns 0 without calling native code until the library reaches stage 4 with version 5 or
   * more; any throwable is reported to core and also yields 0.
   */
  public int disableCommDevice(int id)
  {
    try
    {
      if (this.stage < 4) {
        return 0;
      }
      if (this.version < 5) {
        return 0;
      }
      synchronized (this.lock)
      {
        return GDisableCommDevice(id);
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.DisableCommDevice", t);
    }
    return 0;
  }
  
  /**
   * runs without taking lock, and passes core.nativeLogLevel, not core.logLevel.
   */
  public void setLoglevel()
  {
    try
    {
      if (this.stage < 4) {
        return;
      }
      if (this.version < 8) {
        return;
      }
      GSetLoglevel(0, this.core.nativeLogLevel);
    }
    catch (Throwable t)
    {
      this.core.handleException(4, "mediaench.SetLoglevel", t);
    }
  }
  
  /**
   * returns -1 when skipped and upnpStatus otherwise. upnpStatus is set to 0 before mapping, so
   * every later call returns -1 at the first check, even after a failed mapping.
   */
  public int checkUpnp()
  {
    try
    {
      if (upnpStatus >= 0) {
        return -1;
      }
      if (PhoneCore.upnpMode < 1) {
        return -1;
      }
      if (this.stage < 4) {
        return -1;
      }
      if (this.version < 5) {
        return -1;
      }
      int port = this.core.getRtpPort();
      // a port below 7 counts as no RTP port configured.
      if (port < 7) {
        return -1;
      }
      upnpStatus = 0;
      // a positive result also maps the three ports two apart above it; for example, 4000 also
      // maps 4002, 4004 and 4006, and their results are not checked.
      int result = mapUpnpPort(0, port, 0);
      if (result > 0)
      {
        upnpStatus = 1;
        this.core.writeLog(4, "EVENT,upnp port assigment succeed " + PhoneCore.intToStr(result));
        mapUpnpPort(0, port + 2, 0);
        mapUpnpPort(0, port + 4, 0);
        mapUpnpPort(0, port + 6, 0);
      }
      else
      {
        this.core.writeLog(4, "EVENT,upnp port assigment failed " + PhoneCore.intToStr(result));
      }
      // the external address is queried even when the mapping failed.
      String extIp = getUpnpExtIp(0);
      if (extIp == null) {
        return upnpStatus;
      }
      // the empty string that getUpnpExtIp returns on failure stops here; each filter returns
      // without reporting the address.
      if (extIp.length() <= 3) {
        return upnpStatus;
      }
      if (extIp.charAt(0) == '0') {
        return upnpStatus;
      }
      if ((extIp.equals("127.0.0.1")) || (extIp.equals("0.0.0.0"))) {
        return upnpStatus;
      }
      if (!this.core.isValidIp(extIp)) {
        return upnpStatus;
      }
      // core.natIp is replaced only when isIpSet reports false for the address, while onExternalIp
      // is called for every address that passes the filters.
      if (!this.core.isIpSet(extIp)) {
        this.core.natIp = extIp;
      }
      this.core.onExternalIp(extIp);
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.CheckUPNP", t);
    }
    return upnpStatus;
  }
  
  /**
   * returns GUPNP's result unchanged; checkUpnp treats a value above 0 as success and 0 from the
   * guards as failure.
   */
  public int mapUpnpPort(int id, int port, int mode)
  {
    try
    {
      if (this.stage < 4) {
        return 0;
      }
      if (this.version < 5) {
        return 0;
      }
      synchronized (this.lock)
      {
        return GUPNP(id, port, mode);
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.GUPNP", t);
    }
    return 0;
  }
  
  /**
   * every failure path returns "" instead of null; the native call fills at most 90 bytes and
   * returns how many are used, and those bytes are decoded as ASCII.
   */
  public String getUpnpExtIp(int id)
  {
    try
    {
      if (this.stage < 4) {
        return "";
      }
      if (this.version < 5) {
        return "";
      }
      byte[] buffer = new byte[90];
      synchronized (this.lock)
      {
        int ir = GGetUPNPExtIp(id, buffer);
        if (ir <= 0) {
          return "";
        }
        String str = PhoneCore.decodeAscii(buffer, 0, ir);
        if (str == null) {
          return "";
        }
        return str;
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.GetUPNPExtIp", t);
    }
    return "";
  }
  
  /**
   * the speex wrappers need only stage 3, so they work once GInit is done even if the version
   * check later fails; they have no try block, so native errors reach the caller.
   */
  public int speexInit(int id, int i, int i1, int i2, int i3, int i4, float f, int i5, int i6)
  {
    if (this.stage < 3) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GMizuSpeexInit(id, i, i1, i2, i3, i4, f, i5, i6);
    }
  }
  
  public int speexDestroy(int id)
  {
    if (this.stage < 3) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GMizuSpeexDestroy(id);
    }
  }
  
  public int speexProcess(int id, byte[] ba, int i1, byte[] ba1, int i2)
  {
    if (this.stage < 3) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GMizuSpeexProcess(id, ba, i1, ba1, i2);
    }
  }
  
  /**
   * returns -7 when not ready, unlike the other wrappers. After a successful init, and when
   * keepCommDevice is not positive and version is 5 or more, the comm device is disabled again
   * while lock is still held. A failure adds 100 to recFailCount, so needsLoad, which refuses
   * above 30, rules out native loading after one failed init.
   */
  public int audioRecInit(int id, String deviceName, int i1, int i2)
  {
    if (this.stage < 4) {
      return -7;
    }
    byte[] name = PhoneCore.strToBytes(deviceName, true);
    synchronized (this.lock)
    {
      int ir = GAudioRecInit(id, name, name.length, i1, i2);
      if (PhoneCore.keepCommDevice <= 0) {
        if ((ir > 0) && (this.version >= 5)) {
          GDisableCommDevice(id);
        }
      }
      if (ir <= 0)
      {
        this.core.recFailCount += 100;
      }
      return ir;
    }
  }
  
  /**
   * a failed open adds the same 100 penalty as a failed init.
   */
  public int audioRecOpen(int id)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      int ir = GAudioRecOpen(id);
      if (ir <= 0)
      {
        this.core.recFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioRecClose(int id)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GAudioRecClose(id);
    }
  }
  
  /**
   * recFailCount counts consecutive results: a success resets a positive count to 0 or else lowers
   * it, and a failure resets a negative count to 0 or else raises it. For example, 0 followed by
   * three failed reads gives 3, one success gives 0, and another success gives -1.
   */
  public int audioRecRead(int id, byte[] buffer, int i1, int i2)
  {
    try
    {
      if (this.stage < 4) {
        return 0;
      }
      if (buffer == null) {
        return 0;
      }
      synchronized (this.lock)
      {
        int ir = GAudioRecRead(id, buffer, i1, i2);
        if (ir > 0) {
          if (this.core.recFailCount > 0) {
            this.core.recFailCount = 0;
          } else {
            this.core.recFailCount--;
          }
        } else {
          if (this.core.recFailCount < 0)
          {
            this.core.recFailCount = 0;
          }
          else
          {
            this.core.recFailCount++;
          }
        }
        return ir;
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.AudioRec_Read", t);
    }
    return 0;
  }
  
  /**
   * the buffer has 9000 bytes but the native side is told 8192; the result is decoded with
   * decodeBytes rather than as ASCII.
   */
  public String audioRecDevList(int id)
  {
    try
    {
      if (this.stage < 4) {
        return "";
      }
      if (this.version < 5) {
        return "";
      }
      byte[] buffer = new byte[9000];
      synchronized (this.lock)
      {
        int ir = GAudioRecDevList(id, buffer, 8192);
        if (ir <= 0) {
          return "";
        }
        String str = PhoneCore.decodeBytes(buffer, 0, ir);
        if (str == null) {
          return "";
        }
        return str;
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.AudioRecDevList", t);
    }
    return "";
  }
  
  /**
   * returns 0 when not ready; a failure adds 100 to playFailCount, well over the limit of 5 that
   * needsLoad uses.
   */
  public int audioPlayInit(int id, String deviceName, int i1, int i2)
  {
    if (this.stage < 4) {
      return 0;
    }
    byte[] name = PhoneCore.strToBytes(deviceName, true);
    synchronized (this.lock)
    {
      int ir = GAudioPlayInit(id, name, name.length, i1, i2);
      if (ir <= 0)
      {
        this.core.playFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioPlayOpen(int id)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      int ir = GAudioPlayOpen(id);
      if (ir <= 0)
      {
        this.core.playFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioPlayClose(int id)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GAudioPlayClose(id);
    }
  }
  
  /**
   * length must be 1 to 3840 bytes, and below 3000 unless version is 10 or more; for example, 3200
   * is accepted only from version 10. Rejected lengths are logged and return 0 without touching
   * playFailCount.
   */
  public int audioPlayWrite(int id, byte[] buffer, int length)
  {
    try
    {
      if (this.stage < 4) {
        return 0;
      }
      if ((length < 1) || (length > 3840) || ((length >= 3000) && (this.version < 10)))
      {
        log(5, "ERROR, audio write buffer size is " + PhoneCore.intToStr(length)); return 0;
      }
      synchronized (this.lock)
      {
        int ir = GAudioPlayWrite(id, buffer, length);
        // same consecutive-result counting as audioRecRead, applied to playFailCount.
        if (ir > 0)
        {
          if (this.core.playFailCount > 0) {
            this.core.playFailCount = 0;
          } else {
            this.core.playFailCount--;
          }
        }
        else {
          if (this.core.playFailCount < 0)
          {
            this.core.playFailCount = 0;
          }
          else
          {
            this.core.playFailCount++;
          }
        }
        return ir;
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.AudioPlay_Write", t);
    }
    return 0;
  }
  
  /**
   * -1 means not ready or failed, which keeps it apart from an empty queue of 0.
   */
  public int audioPlayGetQueue(int id)
  {
    try
    {
      if (this.stage < 4) {
        return -1;
      }
      synchronized (this.lock)
      {
        return GAudioPlayGetQueue(id);
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.AudioPlay_GetQueue", t);
    }
    return -1;
  }
  
  public String audioPlayDevList(int id)
  {
    try
    {
      if (this.stage < 4) {
        return "";
      }
      if (this.version < 5) {
        return "";
      }
      byte[] buffer = new byte[9000];
      synchronized (this.lock)
      {
        int ir = GAudioPlayDevList(id, buffer, 8192);
        if (ir <= 0) {
          return "";
        }
        String str = PhoneCore.decodeBytes(buffer, 0, ir);
        if (str == null) {
          return "";
        }
        return str;
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.AudioPlayDevList", t);
    }
    return "";
  }
  
  /**
   * levels 0 and 1 are always written, and higher levels only when they do not exceed
   * core.logLevel. " [mediaench]" is appended unless the level is below 2 and core.logLevel is 5
   * or less; for example, level 5 with logLevel 6 is written with the tag, and level 1 with
   * logLevel 3 without it.
   */
  private void log(int level, String message)
  {
    if (this.core == null) {
      return;
    }
    if (level > 1)
    {
      if (level > this.core.logLevel) {
        return;
      }
    }
    if ((level < 2) && (this.core.logLevel <= 5)) {
      this.core.writeLog(level, message);
    } else {
      this.core.writeLog(level, message + " [mediaench]");
    }
  }
  
  /**
   * set when loadLibrary starts; isReady and needsLoad give a load that is still at stage 1 a
   * window of 10000 ms from this time.
   */
  static long loadStartTime = 0L;
  
  /**
   * the thread is started only when start is true and no instance has begun loading (maxLoadStage
   * below 1); otherwise this instance stays at stage 0, and its wrappers refuse, until loadLibrary
   * runs on it.
   */
  public Mediaench(PhoneCore core, int id, boolean start)
  {
    try
    {
      this.core = core;
      if (this.instanceId < 0) {
        this.instanceId = 0;
      }
      this.instanceId = id;
      this.lock = new Object();
      if (maxLoadStage < 1) {
        if (start) {
          start();
        }
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.ctor", t);
    }
  }
  
  /**
   * sets the instance stage freely but raises the shared maxLoadStage only, never lowers it.
   */
  void setStage(int stage)
  {
    this.stage = stage;
    if (this.stage > maxLoadStage) {
      maxLoadStage = this.stage;
    }
  }
  
  /**
   * true once any instance reached stage 3, false after a failed load (stage 2), and true when
   * nothing has started. At stage 1 it is true during the first 10000 ms or when no start time is
   * recorded; for example, a load started at t and still at stage 1 at t+12000 returns false.
   */
  static boolean isReady()
  {
    if (maxLoadStage >= 3) {
      return true;
    }
    if (maxLoadStage == 2) {
      return false;
    }
    if (maxLoadStage == 1)
    {
      if (loadStartTime == 0L) {
        return true;
      }
      if (PhoneCore.currentTime() - loadStartTime <= 10000L) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  // whether the native media library may be used; earlier failures rule it out
  static boolean needsLoad(PhoneCore core)
  {
    if (core.nativeDisabledCount > 0) {
      return false;
    }
    if (core.recFailCount > 30) {
      return false;
    }
    if (core.playFailCount > 5) {
      return false;
    }
    if (core.nativeMediaMode < 1) {
      return false;
    }
    if (!PhoneCore.isWindows()) {
      return false;
    }
    // a nativeMediaMode above 1 forces an attempt whatever stage was reached.
    if (core.nativeMediaMode > 1) {
      return true;
    }
    if (maxLoadStage >= 4) {
      return true;
    }
    // with mode 1, stage 3 also refuses, since it means GInit ran but the version was below 2.
    if (maxLoadStage == 2) {
      return false;
    }
    if (maxLoadStage == 3) {
      return false;
    }
    if (maxLoadStage == 1)
    {
      if (loadStartTime == 0L) {
        return true;
      }
      if (PhoneCore.currentTime() - loadStartTime <= 10000L) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * static, so GAudioCheckVolume runs once per process unless checkVolumeMode is 2 or more, which
   * repeats it on every call; the flag is set before the stage check, so an early call uses up the
   * single attempt.
   */
  static boolean volumeChecked = false;
  
  public void checkVolume()
  {
    try
    {
      if ((volumeChecked) && (PhoneCore.checkVolumeMode < 2)) {
        return;
      }
      volumeChecked = true;
      if (this.stage < 4) {
        return;
      }
      if (PhoneCore.checkVolumeMode < 1) {
        return;
      }
      GAudioCheckVolume(0);
    }
    catch (Throwable t) {}
  }
  
  /**
   * -2 means not yet queried; the first native answer is cached for the whole process and returned
   * by later calls.
   */
  static int headsetState = -2;
  
  public int getHeadsetState()
  {
    try
    {
      if (this.version < 7) {
        return -1;
      }
      if (this.stage < 4) {
        return -1;
      }
      if (headsetState > -2) {
        return headsetState;
      }
      headsetState = GDefDevIsHeadset(0);
    }
    catch (Throwable t) {}
    return headsetState;
  }
  
  /**
   * returns -1 for versions below 7, when not ready, or on any throwable; otherwise i is passed to
   * the native call unchanged.
   */
  public int getIfIdle(int i)
  {
    try
    {
      if (this.version < 7) {
        return -1;
      }
      if (this.stage < 4) {
        return -1;
      }
      return GGetIfIdle(0, i);
    }
    catch (Throwable t) {}
    return -1;
  }
  
  /**
   * System.loadLibrary searches java.library.path and adds the platform's file naming; the failure
   * is logged only when core.logLevel is above 3.
   */
  boolean loadLocalLib(String libName)
  {
    try
    {
      System.loadLibrary(libName);
      return true;
    }
    catch (Throwable t)
    {
      if (this.core.logLevel > 3) {
        this.core.logException(3, "loadlib from local m", t);
      }
    }
    return false;
  }
  
  boolean loadExactPathLib(String libName)
  {
    try
    {
      String baseDir = this.core.getCodeBase();
      if (baseDir.length() <= 1) {
        baseDir = "";
      } else if (baseDir.indexOf("file:") == 0) {
        baseDir = baseDir.substring(6);
        for (int i = 0; (i < 6) && (baseDir.length() > 0) && (
          (baseDir.charAt(0) == '/') || (baseDir.charAt(0) == '\\')); i++) {
          baseDir = baseDir.substring(1);
        }
      }
      else if (baseDir.indexOf("http") == 0)
      {
        baseDir = "";
      }
      else if (baseDir.charAt(1) != ':')
      {
        if (PhoneCore.isWindows()) {
          baseDir = "";
        }
      }
      if (baseDir.length() > 0)
      {
        // slashes are swapped for core.fileSep through replaceText before the .dll paths are
        // built.
        String dir = this.core.replaceText(baseDir, "/", this.core.fileSep, true);
        log(5, "EVENT,checking exact file path " + dir);
        String dirPath = dir + libName + ".dll";
        if (this.core.fileExists(dirPath, 50000))
        {
          try
          {
            System.load(dirPath);
            return true;
          }
          catch (Throwable t) {}
        }
        String nativePath = dir + "native" + this.core.fileSep + libName + ".dll";
        if (this.core.fileExists(nativePath, 50000))
        {
          try
          {
            System.load(nativePath);
            return true;
          }
          catch (Throwable t) {}
        }
      }
      // user.dir gets a trailing separator added so the file name can be joined to it.
      String userDir = PhoneCore.getSystemProperty("user.dir");
      if (userDir.length() > 0)
      {
        char c = userDir.charAt(userDir.length() - 1);
        if (c != this.core.fileSep.charAt(0)) {
          userDir = userDir + this.core.fileSep;
        }
      }
      String userDirPath = userDir + libName + ".dll";
      if (userDir.length() > 0) {
        if (this.core.fileExists(userDirPath, 50000))
        {
          log(6, "EVENT,checking exact file path b " + userDirPath);
          try
          {
            System.load(userDirPath);
            return true;
          }
          catch (Throwable t) {}
        }
      }
      log(6, "EVENT,checking exact system file path b");
      // last attempt, using the bare file name; if this throws, the method returns false.
      try
      {
        System.load(libName + ".dll");
        return true;
      }
      catch (Throwable t)
      {
        return false;
      }
    }
    catch (Throwable t)
    {
      if (this.core.logLevel > 3) {
        this.core.logException(3, "loadlib from local exact path m", t);
      }
    }
    return false;
  }
  
  /**
   * synchronized, so it cannot overlap shutdown. It returns 1 when already loaded (stage 3 or
   * more), -1 when a load already began or failed, -2 when core refuses native code, 2 after a
   * load that reached stage 3, and -3 otherwise.
   */
  public synchronized int loadLibrary()
  {
    // step records how far the method got, for the exception messages.
    int step = 0;
    try
    {
      step = 1;
      if (this.stage >= 3) {
        return 1;
      }
      if (this.stage >= 1) {
        return -1;
      }
      loadStartTime = PhoneCore.currentTime();
      setStage(1);
      if (!this.core.canLoadNative())
      {
        step = 2;
        setStage(2);
        this.core.nativeMediaMode = 0;
        return -2;
      }
      step = 3;
      String libName = "mediaench";
      // 64-bit JVMs use the separate library name.
      if (!PhoneCore.isJvm32()) {
        libName = "mediaench2x64";
      }
      int loadResult = 0;
      // with the web setting on, the order is web, then loadLibrary; otherwise it is loadLibrary,
      // then exact paths, then web. loadResult codes 10 to 14 name the source, and only their
      // being positive is checked.
      if (this.core.parseBool(this.core.webLoadSetting))
      {
        step = 4;
        log(5, "EVENT,mediaench and aec load from web " + this.core.webLoadSetting);
        if (!loadFromWeb(libName))
        {
          log(5, "EVENT,mediaench and aec load from web failed. load from local...");
          if (!loadLocalLib(libName))
          {
            log(5, "EVENT,mediaench and aec load from local failed");
            setStage(2);
          }
          else
          {
            loadResult = 10;
          }
        }
        else
        {
          loadResult = 11;
        }
      }
      else
      {
        step = 5;
        log(5, "EVENT,mediaench and aec load from system " + libName);
        if (!loadLocalLib(libName))
        {
          log(5, "EVENT,mediaench and aec load from system failed. load from local path...");
          if (!loadExactPathLib(libName))
          {
            log(5, "EVENT,mediaench and aec load from local failed. load from web...");
            if (!loadFromWeb(libName))
            {
              log(5, "EVENT,mediaench and aec load from web failed");
              setStage(2);
            }
            else
            {
              loadResult = 12;
            }
          }
          else
          {
            loadResult = 13;
          }
        }
        else
        {
          loadResult = 14;
          log(5, "EVENT,mediaench and aec load from system finished");
        }
      }
      step = 6;
      if (loadResult > 0) {
        try
        {
          step = 7;
          // GInit's return value is ignored and stage 3 follows at once; a throwable here is
          // logged and leaves the stage where it had reached.
          GInit(0, this.core.logLevel);
          setStage(3);
          step = 8;
          this.version = GetVersion(0);
          if (this.version >= 2)
          {
            step = 9;
            setStage(4);
            log(5, "EVENT,mediaench vx found " + PhoneCore.intToStr(this.version));
            if (this.version >= 8)
            {
              step = 999;
              setLoglevel();
            }
            step = 97;
            if (PhoneCore.keepCommDevice <= 0)
            {
              step = 98;
              disableCommDevice(0);
            }
            if (this.version >= 5)
            {
              step = 99;
              checkUpnp();
              setStage(5);
            }
          }
        }
        catch (Throwable t)
        {
          this.core.logException(3, "mediaench.initlib " + PhoneCore.intToStr(step), t);
        }
      } else {
        // clearing nativeMediaMode makes needsLoad refuse from now on.
        this.core.nativeMediaMode = 0;
      }
      // stage 1 here means GInit never completed, and stage 2 means every source failed.
      if (this.stage <= 2) {
        return -3;
      }
      return 2;
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.loadlib " + PhoneCore.intToStr(step), t);
      setStage(2);
      this.core.nativeMediaMode = 0;
    }
    return -3;
  }
  
  // tries the cached copies in the temp or work folder first, then downloads the library
  private boolean loadFromWeb(String libName)
  {
    int step = 0;
    String cacheDir = "";
    try
    {
      log(5, "EVENT,mediaench load from web starting...");
      step = 1;
      // uses core.libExtension when set, otherwise the default extension.
      String downloadName;
      if (this.core.libExtension.length() > 0) {
        downloadName = libName + "." + this.core.libExtension;
      } else {
        downloadName = libName + "." + this.core.getDefaultLibExtension();
      }
      String savedBase = libName;
      // "x32" is added when the download name has no "64" past index 0; for example,
      // "mediaench.dll" is saved as "mediaenchx32.dll", while the x64 name keeps its base.
      if (downloadName.indexOf("64") < 1) {
        savedBase = savedBase + "x32";
      }
      String savedName = savedBase + "." + this.core.getDefaultLibExtension();
      // the cache folder is core.tempDir, or the work folder when that is empty, and always ends
      // with a separator.
      cacheDir = this.core.tempDir;
      if (cacheDir.length() < 1) {
        cacheDir = this.core.getWorkDir();
      }
      if (cacheDir.length() > 0) {
        if (cacheDir.charAt(cacheDir.length() - 1) != this.core.fileSep.charAt(0)) {
          cacheDir = cacheDir + this.core.fileSep;
        }
      }
      String copyBase = libName;
      if (downloadName.indexOf("64") < 1) {
        copyBase = copyBase + "x32";
      }
      // the copy name adds the build number and instanceId to the saved name's base; for example,
      // build 512 and instance 0 give "mediaenchx325120.dll" when the default extension is dll.
      String copyName = copyBase + PhoneCore.intToStr(this.core.buildNumber) + PhoneCore.intToStr(this.instanceId) + "." + this.core.getDefaultLibExtension();
      log(5, "EVENT,mediaench load from web checking file cache1 " + cacheDir + copyName);
      if (this.core.fileExists(cacheDir + copyName, 50000)) {
        if (!this.core.isFileOutdated(cacheDir + copyName)) {
          try
          {
            log(5, "EVENT,mediaench load from web load from file cache1 " + cacheDir + copyName);
            System.load(cacheDir + copyName);
            log(5, "EVENT,mediaench loaded1 from " + cacheDir + copyName);
            return true;
          }
          catch (Throwable t)
          {
            this.core.logException(3, "loadlib0 from " + cacheDir + copyName, t);
          }
        }
      }
      log(5, "EVENT,mediaench load from web checking file cache2 " + cacheDir + savedName);
      // a current saved download is first copied to the copy name and loaded from there; if that
      // fails, it is loaded directly.
      if (this.core.fileExists(cacheDir + savedName, 50000)) {
        if (!this.core.isFileOutdated(cacheDir + savedName))
        {
          log(5, "EVENT,mediaench load from web copy file cache2 " + cacheDir + savedName);
          if (this.core.copyFile(cacheDir + savedName, cacheDir + copyName)) {
            try
            {
              log(5, "EVENT,mediaench load from web load file cache2 " + cacheDir + savedName);
              System.load(cacheDir + copyName);
              log(5, "EVENT,mediaench loaded2 from " + cacheDir + copyName);
              return true;
            }
            catch (Throwable t)
            {
              this.core.logException(3, "loadlib1 from " + cacheDir + copyName, t);
            }
          }
          try
          {
            log(5, "EVENT,mediaench load from web load file cache3 " + cacheDir + savedName);
            System.load(cacheDir + savedName);
            log(5, "EVENT,mediaench loaded3 from " + cacheDir + savedName);
            return true;
          }
          catch (Throwable t)
          {
            this.core.logException(3, "loadlib2 from " + cacheDir + savedName, t);
          }
        }
      }
      // checked after the cache attempts, so a stop skips only the download.
      if (this.stopRequested) {
        return false;
      }
      step = 2;
      log(5, "EVENT,mediaench load from web 3");
      step = 510;
      String codeBase = this.core.getCodeBase();
      log(5, "EVENT,mediaench load from web4  " + codeBase + " (" + downloadName + ")");
      // an empty or file-based code base is replaced by webBaseUrl with a trailing slash.
      if (codeBase.length() < 1) {
        codeBase = this.core.webBaseUrl + "/";
      } else if (codeBase.indexOf("file") == 0) {
        codeBase = this.core.webBaseUrl + "/";
      }
      if (codeBase.length() > 0) {
        // a backslash is added only when the base has no "/" and has a backslash past index 0;
        // every other base gets "/".
        if (codeBase.charAt(codeBase.length() - 1) != '/') {
          if (codeBase.indexOf("/") < 0) {
            if (codeBase.indexOf("\\") > 0) {
              codeBase = codeBase + "\\";
            } else {
              codeBase = codeBase + "/";
            }
          } else {
            codeBase = codeBase + "/";
          }
        }
      }
      String downloadUrl = codeBase + downloadName;
      step = 511;
      if ((downloadUrl.indexOf("https") == 0) || (downloadUrl.indexOf("HTTPS") == 0)) {
        this.core.prepareHttps();
      }
      URL url = this.core.toUrl(downloadUrl);
      URLConnection connection = null;
      if (url != null)
      {
        connection = url.openConnection();
        step = 512;
      }
      InputStream inputStream = null;
      if (connection != null)
      {
        connection.setAllowUserInteraction(false);
        // 6-second connect and 14-second read limits also apply to the fallback connection below.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(14000);
        step = 513;
        log(5, "EVENT,mediaench load from web5 " + downloadUrl);
        try
        {
          step = 514;
          inputStream = connection.getInputStream();
        }
        catch (Throwable t)
        {
          this.core.logException(3, "loadlib from " + downloadUrl, t);
        }
      }
      step = 515;
      // the fallback fetches serviceUrl + "/F/" + the download name when the first attempt gave no
      // stream and serviceDownload is positive; its exceptions reach the outer catch, which
      // returns false.
      if ((inputStream == null) && (this.core.serviceDownload > 0) && (!this.stopRequested))
      {
        log(5, "EVENT,mediaench load from web61");
        step = 516;
        downloadUrl = this.core.serviceUrl + "/F/" + downloadName;
        if ((downloadUrl.indexOf("https") == 0) || (downloadUrl.indexOf("HTTPS") == 0)) {
          this.core.prepareHttps();
        }
        URL u = new URL(downloadUrl);
        step = 517;
        URLConnection uc = u.openConnection();
        uc.setConnectTimeout(6000);
        uc.setReadTimeout(14000);
        step = 518;
        inputStream = uc.getInputStream();
      }
      step = 519;
      if (inputStream == null)
      {
        log(3, "WARNING,cannot download " + downloadUrl);
        return false;
      }
      log(5, "EVENT,mediaench download from " + downloadUrl);
      step = 520;
      DataInputStream is = new DataInputStream(new BufferedInputStream(inputStream));
      log(5, "EVENT,mediaench load from web62");
      step = 3;
      // the download overwrites the saved file, and reading stops as soon as read returns 0 or
      // less.
      File file = new File(cacheDir + savedName);
      step = 4;
      OutputStream fos = new FileOutputStream(file);
      step = 5;
      int bytesRead = 0;
      byte[] buffer = new byte[1024];
      try
      {
        while ((bytesRead = is.read(buffer)) > 0) {
          fos.write(buffer, 0, bytesRead);
        }
      }
      finally
      {
        try
        {
          step = 6;
          is.close();
          inputStream.close();
          step = 66;
          fos.close();
        }
        catch (Throwable t) {}
      }
      step = 7;
      log(5, "EVENT,mediaench load from web7 from " + cacheDir + savedName + " to " + cacheDir + copyName);
      // same copy-then-load order as the cache path, falling back to the saved file itself.
      if (this.core.copyFile(cacheDir + savedName, cacheDir + copyName)) {
        try
        {
          log(5, "EVENT,mediaench load from web8");
          System.load(cacheDir + copyName);
          log(5, "EVENT,mediaench loaded5 from " + cacheDir + copyName);
          return true;
        }
        catch (Throwable t)
        {
          this.core.logException(3, "loadlib5 from " + cacheDir + copyName, t);
        }
      }
      try
      {
        log(5, "EVENT,mediaench load from web9");
        System.load(cacheDir + savedName);
        log(5, "EVENT,mediaench loaded6 from " + cacheDir + savedName);
        return true;
      }
      catch (Throwable t)
      {
        this.core.logException(3, "loadlib6 from " + cacheDir + savedName, t);
        log(5, "EVENT,mediaench load from web ready");
        step = 77;
      }
    }
    catch (Throwable t)
    {
      if (this.core.logLevel > 3) {
        this.core.logException(3, "loadlib from " + cacheDir + " (" + PhoneCore.intToStr(step) + ")", t);
      }
    }
    return false;
  }
  
  /**
   * loads the library once, then idles in 100 ms sleeps until shutdown sets stopRequested, so the
   * thread lives until shutdown.
   */
  @Override
  public void run()
  {
    try
    {
      try
      {
        this.core.registerThread("mediaench");
        this.core.traceThread("mediaench1");
        log(5, "EVENT,mediaench thread start");
        ThreadUtil.prepare();
        int ir = loadLibrary();
        if (ir > 0) {
          log(5, "EVENT,mediaench thread stop with succ " + PhoneCore.intToStr(this.version));
        } else {
          log(5, "EVENT,mediaench thread stop with fail " + PhoneCore.intToStr(ir));
        }
      }
      catch (Throwable t)
      {
        this.core.handleException(3, "mediaench.run", t);
      }
      try
      {
        this.core.traceThreadWait("mediaench122");
        while (!this.stopRequested) {
          sleep(100L);
        }
      }
      catch (Throwable t) {}
    }
    catch (Throwable t)
    {
      PhoneCore.printLog("FATALCATCH: gf45t44");
    }
  }
  
  /**
   * synchronized with loadLibrary, so it waits for a load in progress to finish. setStage(1) makes
   * this instance's wrappers refuse from then on; GDestroy runs when any instance reached stage 3,
   * since maxLoadStage never drops. Throwables are swallowed.
   */
  public synchronized void shutdown()
  {
    try
    {
      this.stopRequested = true;
      setStage(1);
      if (maxLoadStage >= 3) {
        GDestroy(0);
      }
    }
    catch (Throwable t) {}
  }
}
