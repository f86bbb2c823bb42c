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
  PhoneCore core = null;
  
  volatile boolean stopRequested = false;
  
  public static int maxLoadStage = 0;
  
  int stage = 0;
  
  int instanceId = 0;
  
  public Object lock = null;
  
  public int version = 0;
  public static int upnpStatus = -1;
  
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
  
  public int disableCommDevice(int is)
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
        return GDisableCommDevice(is);
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.DisableCommDevice", t);
    }
    return 0;
  }
  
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
      if (port < 7) {
        return -1;
      }
      upnpStatus = 0;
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
      String extIp = getUpnpExtIp(0);
      if (extIp == null) {
        return upnpStatus;
      }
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
  
  public int mapUpnpPort(int is, int i, int mode)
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
        return GUPNP(is, i, mode);
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.GUPNP", t);
    }
    return 0;
  }
  
  public String getUpnpExtIp(int is)
  {
    try
    {
      if (this.stage < 4) {
        return "";
      }
      if (this.version < 5) {
        return "";
      }
      byte[] by = new byte[90];
      synchronized (this.lock)
      {
        int ir = GGetUPNPExtIp(is, by);
        if (ir <= 0) {
          return "";
        }
        String str = PhoneCore.decodeAscii(by, 0, ir);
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
  
  public int speexInit(int is, int i, int i1, int i2, int i3, int i4, float f, int i5, int i6)
  {
    if (this.stage < 3) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GMizuSpeexInit(is, i, i1, i2, i3, i4, f, i5, i6);
    }
  }
  
  public int speexDestroy(int is)
  {
    if (this.stage < 3) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GMizuSpeexDestroy(is);
    }
  }
  
  public int speexProcess(int is, byte[] ba, int i1, byte[] ba1, int i2)
  {
    if (this.stage < 3) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GMizuSpeexProcess(is, ba, i1, ba1, i2);
    }
  }
  
  public int audioRecInit(int is, String str, int i1, int i2)
  {
    if (this.stage < 4) {
      return -7;
    }
    byte[] ba = PhoneCore.strToBytes(str, true);
    synchronized (this.lock)
    {
      int ir = GAudioRecInit(is, ba, ba.length, i1, i2);
      if (PhoneCore.keepCommDevice <= 0) {
        if ((ir > 0) && (this.version >= 5)) {
          GDisableCommDevice(is);
        }
      }
      if (ir <= 0)
      {
        this.core.recFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioRecOpen(int is)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      int ir = GAudioRecOpen(is);
      if (ir <= 0)
      {
        this.core.recFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioRecClose(int is)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GAudioRecClose(is);
    }
  }
  
  public int audioRecRead(int is, byte[] ba, int i1, int i2)
  {
    try
    {
      if (this.stage < 4) {
        return 0;
      }
      if (ba == null) {
        return 0;
      }
      synchronized (this.lock)
      {
        int ir = GAudioRecRead(is, ba, i1, i2);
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
  
  public String audioRecDevList(int is)
  {
    try
    {
      if (this.stage < 4) {
        return "";
      }
      if (this.version < 5) {
        return "";
      }
      byte[] by = new byte[9000];
      synchronized (this.lock)
      {
        int ir = GAudioRecDevList(is, by, 8192);
        if (ir <= 0) {
          return "";
        }
        String str = PhoneCore.decodeBytes(by, 0, ir);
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
  
  public int audioPlayInit(int is, String str, int i1, int i2)
  {
    if (this.stage < 4) {
      return 0;
    }
    byte[] ba = PhoneCore.strToBytes(str, true);
    synchronized (this.lock)
    {
      int ir = GAudioPlayInit(is, ba, ba.length, i1, i2);
      if (ir <= 0)
      {
        this.core.playFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioPlayOpen(int is)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      int ir = GAudioPlayOpen(is);
      if (ir <= 0)
      {
        this.core.playFailCount += 100;
      }
      return ir;
    }
  }
  
  public int audioPlayClose(int is)
  {
    if (this.stage < 4) {
      return 0;
    }
    synchronized (this.lock)
    {
      return GAudioPlayClose(is);
    }
  }
  
  public int audioPlayWrite(int is, byte[] ba, int i1)
  {
    try
    {
      if (this.stage < 4) {
        return 0;
      }
      if ((i1 < 1) || (i1 > 3840) || ((i1 >= 3000) && (this.version < 10)))
      {
        log(5, "ERROR, audio write buffer size is " + PhoneCore.intToStr(i1)); return 0;
      }
      synchronized (this.lock)
      {
        int ir = GAudioPlayWrite(is, ba, i1);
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
  
  public int audioPlayGetQueue(int is)
  {
    try
    {
      if (this.stage < 4) {
        return -1;
      }
      synchronized (this.lock)
      {
        return GAudioPlayGetQueue(is);
      }
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.AudioPlay_GetQueue", t);
    }
    return -1;
  }
  
  public String audioPlayDevList(int is)
  {
    try
    {
      if (this.stage < 4) {
        return "";
      }
      if (this.version < 5) {
        return "";
      }
      byte[] by = new byte[9000];
      synchronized (this.lock)
      {
        int ir = GAudioPlayDevList(is, by, 8192);
        if (ir <= 0) {
          return "";
        }
        String str = PhoneCore.decodeBytes(by, 0, ir);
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
  
  private void log(int i, String str)
  {
    if (this.core == null) {
      return;
    }
    if (i > 1)
    {
      if (i > this.core.logLevel) {
        return;
      }
    }
    if ((i < 2) && (this.core.logLevel <= 5)) {
      this.core.writeLog(i, str);
    } else {
      this.core.writeLog(i, str + " [mediaench]");
    }
  }
  
  static long loadStartTime = 0L;
  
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
  
  void setStage(int i)
  {
    this.stage = i;
    if (this.stage > maxLoadStage) {
      maxLoadStage = this.stage;
    }
  }
  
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
    if (core.nativeMediaMode > 1) {
      return true;
    }
    if (maxLoadStage >= 4) {
      return true;
    }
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
  
  boolean loadLocalLib(String str)
  {
    try
    {
      System.loadLibrary(str);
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
  
  boolean loadExactPathLib(String str)
  {
    try
    {
      String str1 = this.core.getCodeBase();
      if (str1.length() <= 1) {
        str1 = "";
      } else if (str1.indexOf("file:") == 0) {
        str1 = str1.substring(6);
        for (int i = 0; (i < 6) && (str1.length() > 0) && (
          (str1.charAt(0) == '/') || (str1.charAt(0) == '\\')); i++) {
          str1 = str1.substring(1);
        }
      }
      else if (str1.indexOf("http") == 0)
      {
        str1 = "";
      }
      else if (str1.charAt(1) != ':')
      {
        if (PhoneCore.isWindows()) {
          str1 = "";
        }
      }
      if (str1.length() > 0)
      {
        String str2 = this.core.replaceText(str1, "/", this.core.fileSep, true);
        log(5, "EVENT,checking exact file path " + str2);
        String str4 = str2 + str + ".dll";
        if (this.core.fileExists(str4, 50000))
        {
          try
          {
            System.load(str4);
            return true;
          }
          catch (Throwable t) {}
        }
        String str5 = str2 + "native" + this.core.fileSep + str + ".dll";
        if (this.core.fileExists(str5, 50000))
        {
          try
          {
            System.load(str5);
            return true;
          }
          catch (Throwable t) {}
        }
      }
      String str6 = PhoneCore.getSystemProperty("user.dir");
      if (str6.length() > 0)
      {
        char c = str6.charAt(str6.length() - 1);
        if (c != this.core.fileSep.charAt(0)) {
          str6 = str6 + this.core.fileSep;
        }
      }
      String str7 = str6 + str + ".dll";
      if (str6.length() > 0) {
        if (this.core.fileExists(str7, 50000))
        {
          log(6, "EVENT,checking exact file path b " + str7);
          try
          {
            System.load(str7);
            return true;
          }
          catch (Throwable t) {}
        }
      }
      log(6, "EVENT,checking exact system file path b");
      try
      {
        System.load(str + ".dll");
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
  
  public synchronized int loadLibrary()
  {
    int i = 0;
    try
    {
      i = 1;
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
        i = 2;
        setStage(2);
        this.core.nativeMediaMode = 0;
        return -2;
      }
      i = 3;
      String str = "mediaench";
      if (!PhoneCore.isJvm32()) {
        str = "mediaench2x64";
      }
      int ir = 0;
      if (this.core.parseBool(this.core.webLoadSetting))
      {
        i = 4;
        log(5, "EVENT,mediaench and aec load from web " + this.core.webLoadSetting);
        if (!loadFromWeb(str))
        {
          log(5, "EVENT,mediaench and aec load from web failed. load from local...");
          if (!loadLocalLib(str))
          {
            log(5, "EVENT,mediaench and aec load from local failed");
            setStage(2);
          }
          else
          {
            ir = 10;
          }
        }
        else
        {
          ir = 11;
        }
      }
      else
      {
        i = 5;
        log(5, "EVENT,mediaench and aec load from system " + str);
        if (!loadLocalLib(str))
        {
          log(5, "EVENT,mediaench and aec load from system failed. load from local path...");
          if (!loadExactPathLib(str))
          {
            log(5, "EVENT,mediaench and aec load from local failed. load from web...");
            if (!loadFromWeb(str))
            {
              log(5, "EVENT,mediaench and aec load from web failed");
              setStage(2);
            }
            else
            {
              ir = 12;
            }
          }
          else
          {
            ir = 13;
          }
        }
        else
        {
          ir = 14;
          log(5, "EVENT,mediaench and aec load from system finished");
        }
      }
      i = 6;
      if (ir > 0) {
        try
        {
          i = 7;
          GInit(0, this.core.logLevel);
          setStage(3);
          i = 8;
          this.version = GetVersion(0);
          if (this.version >= 2)
          {
            i = 9;
            setStage(4);
            log(5, "EVENT,mediaench vx found " + PhoneCore.intToStr(this.version));
            if (this.version >= 8)
            {
              i = 999;
              setLoglevel();
            }
            i = 97;
            if (PhoneCore.keepCommDevice <= 0)
            {
              i = 98;
              disableCommDevice(0);
            }
            if (this.version >= 5)
            {
              i = 99;
              checkUpnp();
              setStage(5);
            }
          }
        }
        catch (Throwable t)
        {
          this.core.logException(3, "mediaench.initlib " + PhoneCore.intToStr(i), t);
        }
      } else {
        this.core.nativeMediaMode = 0;
      }
      if (this.stage <= 2) {
        return -3;
      }
      return 2;
    }
    catch (Throwable t)
    {
      this.core.handleException(3, "mediaench.loadlib " + PhoneCore.intToStr(i), t);
      setStage(2);
      this.core.nativeMediaMode = 0;
    }
    return -3;
  }
  
  // tries the cached copies in the temp or work folder first, then downloads the library
  private boolean loadFromWeb(String str)
  {
    int i = 0;
    String str1 = "";
    try
    {
      log(5, "EVENT,mediaench load from web starting...");
      i = 1;
      String str2 = str;
      String str3;
      if (this.core.libExtension.length() > 0) {
        str3 = str2 + "." + this.core.libExtension;
      } else {
        str3 = str2 + "." + this.core.getDefaultLibExtension();
      }
      String str4 = str2;
      if (str3.indexOf("64") < 1) {
        str4 = str4 + "x32";
      }
      String str5 = str4 + "." + this.core.getDefaultLibExtension();
      str1 = this.core.tempDir;
      if (str1.length() < 1) {
        str1 = this.core.getWorkDir();
      }
      if (str1.length() > 0) {
        if (str1.charAt(str1.length() - 1) != this.core.fileSep.charAt(0)) {
          str1 = str1 + this.core.fileSep;
        }
      }
      String str6 = str2;
      if (str3.indexOf("64") < 1) {
        str6 = str6 + "x32";
      }
      String str7 = str6 + PhoneCore.intToStr(this.core.buildNumber) + PhoneCore.intToStr(this.instanceId) + "." + this.core.getDefaultLibExtension();
      log(5, "EVENT,mediaench load from web checking file cache1 " + str1 + str7);
      if (this.core.fileExists(str1 + str7, 50000)) {
        if (!this.core.isFileOutdated(str1 + str7)) {
          try
          {
            log(5, "EVENT,mediaench load from web load from file cache1 " + str1 + str7);
            System.load(str1 + str7);
            log(5, "EVENT,mediaench loaded1 from " + str1 + str7);
            return true;
          }
          catch (Throwable t)
          {
            this.core.logException(3, "loadlib0 from " + str1 + str7, t);
          }
        }
      }
      log(5, "EVENT,mediaench load from web checking file cache2 " + str1 + str5);
      if (this.core.fileExists(str1 + str5, 50000)) {
        if (!this.core.isFileOutdated(str1 + str5))
        {
          log(5, "EVENT,mediaench load from web copy file cache2 " + str1 + str5);
          if (this.core.copyFile(str1 + str5, str1 + str7)) {
            try
            {
              log(5, "EVENT,mediaench load from web load file cache2 " + str1 + str5);
              System.load(str1 + str7);
              log(5, "EVENT,mediaench loaded2 from " + str1 + str7);
              return true;
            }
            catch (Throwable t)
            {
              this.core.logException(3, "loadlib1 from " + str1 + str7, t);
            }
          }
          try
          {
            log(5, "EVENT,mediaench load from web load file cache3 " + str1 + str5);
            System.load(str1 + str5);
            log(5, "EVENT,mediaench loaded3 from " + str1 + str5);
            return true;
          }
          catch (Throwable t)
          {
            this.core.logException(3, "loadlib2 from " + str1 + str5, t);
          }
        }
      }
      if (this.stopRequested) {
        return false;
      }
      i = 2;
      log(5, "EVENT,mediaench load from web 3");
      i = 510;
      String str8 = this.core.getCodeBase();
      log(5, "EVENT,mediaench load from web4  " + str8 + " (" + str3 + ")");
      if (str8.length() < 1) {
        str8 = this.core.webBaseUrl + "/";
      } else if (str8.indexOf("file") == 0) {
        str8 = this.core.webBaseUrl + "/";
      }
      if (str8.length() > 0) {
        if (str8.charAt(str8.length() - 1) != '/') {
          if (str8.indexOf("/") < 0) {
            if (str8.indexOf("\\") > 0) {
              str8 = str8 + "\\";
            } else {
              str8 = str8 + "/";
            }
          } else {
            str8 = str8 + "/";
          }
        }
      }
      String str9 = str8 + str3;
      i = 511;
      if ((str9.indexOf("https") == 0) || (str9.indexOf("HTTPS") == 0)) {
        this.core.prepareHttps();
      }
      URL url = this.core.toUrl(str9);
      URLConnection para = null;
      if (url != null)
      {
        para = url.openConnection();
        i = 512;
      }
      InputStream inputStream = null;
      if (para != null)
      {
        para.setAllowUserInteraction(false);
        para.setConnectTimeout(6000);
        para.setReadTimeout(14000);
        i = 513;
        log(5, "EVENT,mediaench load from web5 " + str9);
        try
        {
          i = 514;
          inputStream = para.getInputStream();
        }
        catch (Throwable t)
        {
          this.core.logException(3, "loadlib from " + str9, t);
        }
      }
      i = 515;
      if ((inputStream == null) && (this.core.serviceDownload > 0) && (!this.stopRequested))
      {
        log(5, "EVENT,mediaench load from web61");
        i = 516;
        String str10 = this.core.serviceUrl + "/F";
        str9 = str10 + "/" + str3;
        if ((str9.indexOf("https") == 0) || (str9.indexOf("HTTPS") == 0)) {
          this.core.prepareHttps();
        }
        URL u = new URL(str9);
        i = 517;
        URLConnection uc = u.openConnection();
        uc.setConnectTimeout(6000);
        uc.setReadTimeout(14000);
        i = 518;
        inputStream = uc.getInputStream();
      }
      i = 519;
      if (inputStream == null)
      {
        log(3, "WARNING,cannot download " + str9);
        return false;
      }
      log(5, "EVENT,mediaench download from " + str9);
      i = 520;
      DataInputStream is = new DataInputStream(new BufferedInputStream(inputStream));
      log(5, "EVENT,mediaench load from web62");
      i = 3;
      File file = new File(str1 + str5);
      i = 4;
      OutputStream fos = new FileOutputStream(file);
      i = 5;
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
          i = 6;
          is.close();
          inputStream.close();
          i = 66;
          fos.close();
        }
        catch (Throwable t) {}
      }
      i = 7;
      log(5, "EVENT,mediaench load from web7 from " + str1 + str5 + " to " + str1 + str7);
      if (this.core.copyFile(str1 + str5, str1 + str7)) {
        try
        {
          log(5, "EVENT,mediaench load from web8");
          System.load(str1 + str7);
          log(5, "EVENT,mediaench loaded5 from " + str1 + str7);
          return true;
        }
        catch (Throwable t)
        {
          this.core.logException(3, "loadlib5 from " + str1 + str7, t);
        }
      }
      try
      {
        log(5, "EVENT,mediaench load from web9");
        System.load(str1 + str5);
        log(5, "EVENT,mediaench loaded6 from " + str1 + str5);
        return true;
      }
      catch (Throwable t)
      {
        this.core.logException(3, "loadlib6 from " + str1 + str5, t);
        log(5, "EVENT,mediaench load from web ready");
        i = 77;
      }
    }
    catch (Throwable t)
    {
      if (this.core.logLevel > 3) {
        this.core.logException(3, "loadlib from " + str1 + " (" + PhoneCore.intToStr(i) + ")", t);
      }
    }
    return false;
  }
  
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
