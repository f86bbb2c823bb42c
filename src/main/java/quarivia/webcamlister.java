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


  public native int getdevices(byte[]bcama);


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

            if(phone.webcamLoadStart==0L) {
              phone.webcamLoadStart=phone.nowMillis();
            }

            synchronized(phone.webcamLock) {   
              if(loadWebcamLibrary()) {
                state=3;
                phone.webcamStatus=2;
                int slen=0;
                byte[]bcama=new byte[4500];
                slen=getdevices(bcama);
                phone.log(5,"EVENT,webcam count found "+phone.intToString(slen));
                if(slen>=0) {
                  if(slen==0) {        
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
                    String srcst=phone.bytesToString(bcama,0,slen);              
                    String snc="";
                    for(int i2=0;i2<srcst.length();i2++) {
                      if(srcst.charAt(i2)==(char)13||srcst.charAt(i2)=='\n') {
                        if(snc.length()>0) {
                          snc=snc.trim();
                          phone.log(5,"EVENT,webcam name "+snc);
                          phone.webcamNames.add(snc);
                          snc="";
                        }
                      } else {  
                        snc+=srcst.charAt(i2);
                      }
                    }
                  }
                }
                state=4;
                
              } else {
                state=-1;
              }
            }

            if(phone.webcamLoadStart!=0L&&phone.webcamLoadStart!=1L) {
              phone.webcamLoadStart=0L;   
            }
          }
        } catch(Throwable e) {
          phone.initFailed=true;
          phone.logException(3,"webcam.runinner",e);
        }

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

  public void destroy() {
    try{
      phone.log(5,"EVENT,webcam destroy");
      state=5;
      finished=true;
    } catch(Throwable e) {
      phone.logException(5,"webcam.Destroy",e);
    }

  }




  boolean loadFromWeb(String wcamLibName) {
    int diad=0;
    String filename="";
    try{
      phone.log(5,"EVENT,webcam load from web starting...");    
      diad=1;                      
      String srcameralib=wcamLibName;
      // the file name on the web server differs from the local file name
      String webLibName=wcamLibName+"."+phone.libSuffix();
      wcamLibName=srcameralib+"."+phone.libExtension();    
      filename=phone.tempDir;
      if(filename.length()<1) {
        filename=phone.getWorkDir()+phone.fileSeparator;
      }
      if(filename.length()>0&&filename.charAt(filename.length()-1)!=phone.fileSeparator.charAt(0)) {
        filename=filename+phone.fileSeparator;
      } 

      
      phone.webcamIndex++;
      if(phone.webcamIndex>8) {
        phone.webcamIndex=1;
      }
      String filename1=srcameralib+phone.intToString(phone.webcamIndex)+"."+phone.libExtension();
      phone.log(5,"EVENT,webcam load from web checking file cache1 "+filename+filename1);    
      
      if(phone.cacheValid(filename+filename1,50000)&&!phone.isBadFile(filename+filename1)) {
        try{
          phone.log(5,"EVENT,webcam load from web load from file cache1 "+filename+filename1);
          System.load(filename+filename1);
          phone.log(5,"EVENT,webcam loaded1 from "+filename+filename1);
          return true;
        } catch(Throwable e1a) {  
          phone.logThrowable(3,"webcamloadlib0 from "+filename+filename1,e1a);              
        }
      }

      phone.log(5,"EVENT,webcam load from web checking file cache2 "+filename+wcamLibName);    
      if(phone.cacheValid(filename+wcamLibName,50000)&&!phone.isBadFile(filename+wcamLibName)) {
        phone.log(5,"EVENT,webcam load from web copy file cache2 "+filename+wcamLibName);    
        if(phone.copyFile(filename+wcamLibName,filename+filename1)) {
          try{
            phone.log(5,"EVENT,webcam load from web load file cache2 "+filename+wcamLibName);
            System.load(filename+filename1);
            phone.log(5,"EVENT,webcam loaded2 from "+filename+filename1);
            return true;
          } catch(Throwable e1aa) {
            phone.logThrowable(3,"loadlib1 from "+filename+filename1,e1aa);
          }        
        }

        try{
          phone.log(5,"EVENT,webcam load from web load file cache3 "+filename+wcamLibName);
          System.load(filename+wcamLibName);
          phone.log(5,"EVENT,webcam loaded3 from "+filename+wcamLibName);
          return true;
        } catch(Throwable e1abb) {
          phone.logThrowable(3,"loadlib2 from "+filename+wcamLibName,e1abb);
        }        
      }
          

      diad=2;



      phone.log(5,"EVENT,webcam load from web 3");

      diad=510;
      String url = phone.downloadBaseUrl();
      
      phone.log(5,"EVENT,webcam load from web4  "+url);
      if(url.length()<1||url.indexOf("file")==0) {
        url=phone.webRoot+"/";
      }        
      if(url.length()>0 &&url.charAt(url.length()-1)!='/') {
        url=url+"/";
      }        
      url=url+webLibName;
      diad=511;
      URL url_ = phone.toUrl(url);
      URLConnection yc =(URLConnection) url_.openConnection();
      diad=512;
      yc.setConnectTimeout(6000);
      yc.setReadTimeout(14000);
      diad=513;

      phone.log(5,"EVENT,webcam load from web5");
      InputStream raw = null;
      try{
        diad=514;
        raw =yc.getInputStream();
      } catch(Throwable e2) {
        phone.logThrowable(3,"loadlib from "+url,e2);
      }
      diad=515;
      if(raw==null&&url.indexOf("vendor-site.example")<1) {
        phone.log(5,"EVENT,webcam load from web6");
        diad=516;
        //fall back to the web root
        URL url2=null;
        URLConnection yc2=null;
        InputStream ig=null;
        String burl2=phone.webRoot;
        url=burl2+"/"+webLibName;
        url_ = phone.toUrl(url);
        diad=517;
        yc =(URLConnection) url_.openConnection();
        yc.setConnectTimeout(6000);
        yc.setReadTimeout(14000);
        diad=518;
        raw =yc.getInputStream();
      }
      diad=519;
      if(raw==null) {
        phone.log(3,"WARNING,webcam cannot download "+url);
        return false;
      }
      phone.log(5,"EVENT,webcam download from "+url);
     
      diad=520;
      DataInputStream dis=new DataInputStream(new java.io.BufferedInputStream(raw));


      phone.log(5,"EVENT,webcam load from web6");
      diad=3;
      java.io.File fx=new java.io.File(filename+wcamLibName);
      diad=4;
      java.io.OutputStream jo= new java.io.FileOutputStream(fx);
      diad=5;
      byte[] ba=new byte[1024];
      int anz=0;
      try{
        while ((anz = dis.read(ba)) > 0) {
          if(anz>0) {
            jo.write(ba,0,anz);
          }
        }
      } finally {
        try{
          diad=6;
          dis.close();
          raw.close();
          diad=66;
          jo.close();
        } catch(Throwable e6) {
        }
      }
    
      diad=7;
      phone.log(5,"EVENT,webcam load from web7 from "+filename+wcamLibName+" to "+filename+filename1);
      if(phone.copyFile(filename+wcamLibName,filename+filename1)) {
        try{
          phone.log(5,"EVENT,webcam load from web8");
          System.load(filename+filename1);
          phone.log(5,"EVENT,webcam loaded5 from "+filename+filename1);
          return true;
        } catch(Throwable e5) {
          phone.logThrowable(3,"loadlib5 from "+filename+filename1,e5);
        }        
      }
      try{
        phone.log(5,"EVENT,webcam load from web9");
        System.load(filename+wcamLibName);
        phone.log(5,"EVENT,webcam loaded6 from "+filename+wcamLibName);
        return true;
      } catch(Throwable e6) {
        phone.logThrowable(3,"webcamloadlib6 from "+filename+wcamLibName,e6);
      }        


      phone.log(5,"EVENT,webcam load from web ready");

      diad=77;
      return false;


    } catch(Throwable e) {
      if(phone.debugLevel>3) {
        phone.logException(3,"loadlib from "+filename+" ("+phone.intToString(diad)+")",e);
      }
    }
    return false;

  }

   
  boolean loadWebcamLibrary() {
    int diad=0;
    try {
      phone.log(5,"EVENT,webcam instance initx");
      diad=1;      
      if(phone.initFailed) {
        return false;
      }
      String wcamLibName="webcamenum";

      diad=2;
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
      if(phone.nowMillis()-starttime>10000L) {
        diad=3456;
        phone.log(5,"WARNING,webcam download took too much time to complete "+phone.formatDuration(phone.nowMillis()-starttime));
        return false;
      }
      

      diad=3;
      phone.log(5,"EVENT,webcam load ready");

    } catch(Throwable e) {
      if(phone.debugLevel>3) {
        phone.logException(3,"webcam Load "+phone.intToString(diad),e);
      }
      return false;
    }

    return true;
  }

  
  
}
