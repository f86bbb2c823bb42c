/*
 * Loads a native webcam-enumeration library on a worker thread and stores the device names it
 * reports in phone.webcamNames. run holds phone.webcamLock while loadWebcamLibrary brings the
 * library in, either from the system library path or, through loadFromWeb, from a local cache or a
 * download, and while the native getdevices fills a byte buffer with names separated by CR or LF.
 * An exception, a failed load, or any end state other than 4 sets phone.initFailed, which makes
 * later runs and loads skip the work. The thread ends itself through destroy, which only sets
 * state and finished.
 */
package quarivia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class webcamlister extends java.lang.Thread {

  PhoneCore phone=null;
  private int state=0;  //1 created  //2 running  //3 library loaded  //4 devices listed  //5 destroyed  //-1 library load failed
  public boolean finished=false;


  public webcamlister(PhoneCore phoneobj) {
    if(phoneobj!=null) {
      phone=phoneobj;
    }
    state=1;
  }


  /**
   * Native method supplied by the loaded library; it fills nameBytes and returns a length, with 0
   * meaning no devices and a negative value leaving the name list untouched.
   */
  public native int getdevices(byte[]nameBytes);


  public void run() {
    try {
      try {
        try {
          state=2;
          phone.markThread("webcamlister");
          ThreadUtil.prepare();
          phone.log(5,"EVENT,webcam thread started");
          if(phone.initFailed) {
            phone.log(5,"WARNING,skip webcam because init failed before");
          } else {

            // The start time is only recorded when no earlier value is present.
            if(phone.webcamLoadStart==0L) {
              phone.webcamLoadStart=phone.nowMillis();
            }

            // Serializes the library load and the list rewrite with other code synchronizing on
            // phone.webcamLock.
            synchronized(phone.webcamLock) {   
              if(loadWebcamLibrary()) {
                state=3;
                phone.webcamStatus=2;
                int listLength=0;
                // The native call writes into this 4500-byte buffer; listLength is then used as
                // the number of bytes to convert.
                byte[]nameBytes=new byte[4500];
                listLength=getdevices(nameBytes);
                phone.log(5,"EVENT,webcam count found "+phone.intToString(listLength));
                if(listLength>=0) {
                  // A zero result stores the single placeholder entry NoWebcamFound, so the list
                  // still has one entry.
                  if(listLength==0) {        
                    if(phone.webcamNames==null) {
                      phone.webcamNames=new java.util.LinkedList();
                    }
                    phone.webcamNames.clear();
                    phone.webcamNames.add("NoWebcamFound");                  
                  } else {
                    if(phone.webcamNames==null) {
                      phone.webcamNames=new java.util.LinkedList();
                    }
                    phone.webcamNames.clear();
                    String names=phone.bytesToString(nameBytes,0,listLength);              
                    String name="";
                    // Names end at CR or LF; empty segments such as the LF after a CR are skipped,
                    // and text after the last line break is not added. Example: "Cam A\r\nCam
                    // B\r\n" yields "Cam A" and "Cam B".
                    for(int i=0;i<names.length();i++) {
                      if(names.charAt(i)==(char)13||names.charAt(i)=='\n') {
                        if(name.length()>0) {
                          name=name.trim();
                          phone.log(5,"EVENT,webcam name "+name);
                          phone.webcamNames.add(name);
                          name="";
                        }
                      } else {  
                        name+=names.charAt(i);
                      }
                    }
                  }
                }
                // Reached for any count once the library loaded, negative ones included; only this
                // state counts as success below.
                state=4;
                
              } else {
                state=-1;
              }
            }

            // A value of 1 is kept; any other nonzero start time is cleared once loading is done.
            if(phone.webcamLoadStart!=0L&&phone.webcamLoadStart!=1L) {
              phone.webcamLoadStart=0L;   
            }
          }
        } catch(Throwable e) {
          phone.initFailed=true;
          phone.logException(3,"webcam.runinner",e);
        }

        // Any state other than 4, including -1 from a failed load, marks init as failed for the
        // phone.
        if(state!=4) {
          phone.initFailed=true;
        }

        phone.log(5,"EVENT,webcam thread init finished");
        try{
          setPriority(MIN_PRIORITY);
        } catch(Throwable e) {
        }
      
        phone.log(5,"EVENT,webcam thread autoterminated");

        destroy();
        finished=true;


        while(!finished) {
          phone.pause(1000);
        }
        
      
      } catch(Throwable e) {
        phone.initFailed=true;
        phone.logException(3,"webcam.run",e);
      };

      // Runs after both the normal and the exception path and sets finished again.
      try{
        phone.log(5,"EVENT,webcam thread terminated");
        destroy();
        finished=true;
      } catch(Throwable e2) {
      } 
    } catch(Throwable e) {
      PhoneCore.logFatal("FATALCATCH: h5vg3e4rcwrfq");
    }

  }

  /**
   * Overrides Thread.destroy; it stops nothing itself, only records state 5 and sets finished,
   * logging instead of throwing on error.
   */
  public void destroy() {
    try{
      phone.log(5,"EVENT,webcam destroy");
      state=5;
      finished=true;
    } catch(Throwable e) {
      phone.logException(5,"webcam.Destroy",e);
    }

  }




  /**
   * Tries, in order: the numbered copy in the cache, the cached library file (first copied to the
   * numbered name, then directly), and finally a download saved to the cache and loaded the same
   * two ways. Returns true after the first System.load that succeeds and false when every attempt
   * fails or an exception escapes.
   */
  boolean loadFromWeb(String wcamLibName) {
    int step=0;
    String cacheDir="";
    try{
      phone.log(5,"EVENT,webcam load from web starting...");    
      step=1;                      
      String baseName=wcamLibName;
      // the file name on the web server differs from the local file name
      String webLibName=wcamLibName+"."+phone.libSuffix();
      // Example: base "webcamenum" becomes webLibName with libSuffix for the download and
      // wcamLibName with libExtension for the local file.
      wcamLibName=baseName+"."+phone.libExtension();    
      // The cache directory is tempDir, or the work directory when tempDir is empty, and ends with
      // a separator after the next check.
      cacheDir=phone.tempDir;
      if(cacheDir.length()<1) {
        cacheDir=phone.getWorkDir()+phone.fileSeparator;
      }
      if(cacheDir.length()>0&&cacheDir.charAt(cacheDir.length()-1)!=phone.fileSeparator.charAt(0)) {
        cacheDir=cacheDir+phone.fileSeparator;
      } 

      
      // webcamIndex cycles 1 to 8, so each call picks the next of eight numbered copies, wrapping
      // from 8 to 1. Example: index 3 becomes 4 and gives webcamenum4 with the library extension.
      phone.webcamIndex++;
      if(phone.webcamIndex>8) {
        phone.webcamIndex=1;
      }
      String copyName=baseName+phone.intToString(phone.webcamIndex)+"."+phone.libExtension();
      phone.log(5,"EVENT,webcam load from web checking file cache1 "+cacheDir+copyName);    
      
      // The numbered copy is used only if cacheValid accepts it with 50000 and isBadFile does not
      // flag it; a load failure falls through to the next source.
      if(phone.cacheValid(cacheDir+copyName,50000)&&!phone.isBadFile(cacheDir+copyName)) {
        try{
          phone.log(5,"EVENT,webcam load from web load from file cache1 "+cacheDir+copyName);
          System.load(cacheDir+copyName);
          phone.log(5,"EVENT,webcam loaded1 from "+cacheDir+copyName);
          return true;
        } catch(Throwable e) {  
          phone.logThrowable(3,"webcamloadlib0 from "+cacheDir+copyName,e);              
        }
      }

      phone.log(5,"EVENT,webcam load from web checking file cache2 "+cacheDir+wcamLibName);    
      // If copying fails or loading the copy throws, the cached file itself is loaded under its
      // own name.
      if(phone.cacheValid(cacheDir+wcamLibName,50000)&&!phone.isBadFile(cacheDir+wcamLibName)) {
        phone.log(5,"EVENT,webcam load from web copy file cache2 "+cacheDir+wcamLibName);    
        if(phone.copyFile(cacheDir+wcamLibName,cacheDir+copyName)) {
          try{
            phone.log(5,"EVENT,webcam load from web load file cache2 "+cacheDir+wcamLibName);
            System.load(cacheDir+copyName);
            phone.log(5,"EVENT,webcam loaded2 from "+cacheDir+copyName);
            return true;
          } catch(Throwable e) {
            phone.logThrowable(3,"loadlib1 from "+cacheDir+copyName,e);
          }        
        }

        try{
          phone.log(5,"EVENT,webcam load from web load file cache3 "+cacheDir+wcamLibName);
          System.load(cacheDir+wcamLibName);
          phone.log(5,"EVENT,webcam loaded3 from "+cacheDir+wcamLibName);
          return true;
        } catch(Throwable e) {
          phone.logThrowable(3,"loadlib2 from "+cacheDir+wcamLibName,e);
        }        
      }
          

      step=2;



      phone.log(5,"EVENT,webcam load from web 3");

      step=510;
      String url = phone.downloadBaseUrl();
      
      phone.log(5,"EVENT,webcam load from web4  "+url);
      // An empty base URL or one starting with "file" is replaced by phone.webRoot; a trailing
      // slash is added before the library name.
      if(url.length()<1||url.indexOf("file")==0) {
        url=phone.webRoot+"/";
      }        
      if(url.length()>0 &&url.charAt(url.length()-1)!='/') {
        url=url+"/";
      }        
      url=url+webLibName;
      step=511;
      URL libraryUrl = phone.toUrl(url);
      URLConnection connection =libraryUrl.openConnection();
      step=512;
      // Connect gives up after 6 seconds and reads after 14; a failure to open the stream is
      // logged and leaves raw null.
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(14000);
      step=513;

      phone.log(5,"EVENT,webcam load from web5");
      InputStream raw = null;
      try{
        step=514;
        raw =connection.getInputStream();
      } catch(Throwable e2) {
        phone.logThrowable(3,"loadlib from "+url,e2);
      }
      step=515;
      // With no stream, one retry goes to phone.webRoot unless the URL contains the host string
      // tested here; an exception in this retry reaches the outer catch and returns false.
      if(raw==null&&url.indexOf("vendor-site.example")<1) {
        phone.log(5,"EVENT,webcam load from web6");
        step=516;
        //fall back to the web root
        url=phone.webRoot+"/"+webLibName;
        libraryUrl = phone.toUrl(url);
        step=517;
        connection =libraryUrl.openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(14000);
        step=518;
        raw =connection.getInputStream();
      }
      step=519;
      if(raw==null) {
        phone.log(3,"WARNING,webcam cannot download "+url);
        return false;
      }
      phone.log(5,"EVENT,webcam download from "+url);
     
      step=520;
      DataInputStream dis=new DataInputStream(new java.io.BufferedInputStream(raw));


      phone.log(5,"EVENT,webcam load from web6");
      step=3;
      java.io.File file=new java.io.File(cacheDir+wcamLibName);
      step=4;
      java.io.OutputStream out= new java.io.FileOutputStream(file);
      step=5;
      byte[] bytes=new byte[1024];
      int count=0;
      try{
        // A read of 0 also ends the copy here, as does end of stream.
        while ((count = dis.read(bytes)) > 0) {
          if(count>0) {
            out.write(bytes,0,count);
          }
        }
      } finally {
        // Streams close even when the copy throws; close errors are ignored.
        try{
          step=6;
          dis.close();
          raw.close();
          step=66;
          out.close();
        } catch(Throwable e6) {
        }
      }
    
      step=7;
      phone.log(5,"EVENT,webcam load from web7 from "+cacheDir+wcamLibName+" to "+cacheDir+copyName);
      // The fresh download is loaded the same way as the cache: through the numbered copy first,
      // then under its own name.
      if(phone.copyFile(cacheDir+wcamLibName,cacheDir+copyName)) {
        try{
          phone.log(5,"EVENT,webcam load from web8");
          System.load(cacheDir+copyName);
          phone.log(5,"EVENT,webcam loaded5 from "+cacheDir+copyName);
          return true;
        } catch(Throwable e5) {
          phone.logThrowable(3,"loadlib5 from "+cacheDir+copyName,e5);
        }        
      }
      try{
        phone.log(5,"EVENT,webcam load from web9");
        System.load(cacheDir+wcamLibName);
        phone.log(5,"EVENT,webcam loaded6 from "+cacheDir+wcamLibName);
        return true;
      } catch(Throwable e6) {
        phone.logThrowable(3,"webcamloadlib6 from "+cacheDir+wcamLibName,e6);
      }        


      phone.log(5,"EVENT,webcam load from web ready");

      step=77;
      return false;


    } catch(Throwable e) {
      if(phone.debugLevel>3) {
        phone.logException(3,"loadlib from "+cacheDir+" ("+phone.intToString(step)+")",e);
      }
    }
    return false;

  }

   
  /**
   * Returns false at once if phone.initFailed is set. Otherwise phone.shouldLoadFromWeb for
   * webcamSource picks the source: loadFromWeb for the web, System.loadLibrary for the system
   * path.
   */
  boolean loadWebcamLibrary() {
    int step=0;
    try {
      phone.log(5,"EVENT,webcam instance initx");
      step=1;      
      if(phone.initFailed) {
        return false;
      }
      String wcamLibName="webcamenum";

      step=2;
      long starttime=phone.nowMillis();
      if(phone.shouldLoadFromWeb(phone.webcamSource)) {
        phone.log(5,"EVENT,webcam load from web "+phone.webcamSource);
        if(!loadFromWeb(wcamLibName)) {
          phone.log(5,"EVENT,webcam  load from web failed");
          return false;
        }
      } else {

        phone.log(5,"EVENT,webcam load from system "+wcamLibName);
        System.loadLibrary(wcamLibName);
        phone.log(5,"EVENT,webcam load from system finished");
      }
      // A load taking more than 10 seconds is reported as failure although the library may already
      // be loaded; run then treats it as a failed init.
      if(phone.nowMillis()-starttime>10000L) {
        step=3456;
        phone.log(5,"WARNING,webcam download took too much time to complete "+phone.formatDuration(phone.nowMillis()-starttime));
        return false;
      }
      

      step=3;
      phone.log(5,"EVENT,webcam load ready");

    } catch(Throwable e) {
      // Any exception returns false; it is logged only with debugLevel above 3.
      if(phone.debugLevel>3) {
        phone.logException(3,"webcam Load "+phone.intToString(step),e);
      }
      return false;
    }

    return true;
  }

  
  
}
