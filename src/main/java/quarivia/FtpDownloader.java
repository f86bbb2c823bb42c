/*
 * Runs on its own thread to fetch one file over an FTP URL, either into a local file or, when
 * memoryMode is nonzero, into the string memoryBuffer. run first fills in any missing names: the
 * file name from the URL's last path segment, the target path from the file name, and the URL from
 * core.defaultUrl or a built server URL. It then substitutes or appends the file name, forces
 * binary transfer, copies the stream in 1 KB blocks and logs the byte count. A zero byte count,
 * from any cause, ends with core.showError; a positive one may open the file.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.net.URL;

public class FtpDownloader extends java.lang.Thread 
{

  public static final int TYPE_UNSPECIFIED=0;
  public static final int TYPE_DEFAULT=0;

  PhoneCore core=null;
  String url="";
  String fileName="";
  String targetPath="";
  /**
   * Nonzero opens targetPath through core.openFile after a download that yielded at least one
   * byte.
   */
  int openOnFinish=0;
  /**
   * Nonzero routes the received bytes into memoryBuffer and creates no output file; zero writes to
   * targetPath.
   */
  int memoryMode=0;
  String memoryBuffer="";


  public FtpDownloader(PhoneCore core,String aurl,String afileName,String atargetPath,int aopenOnFinish) {
      this.core=core;
      url=aurl;
      fileName=afileName;
      targetPath=atargetPath;
      openOnFinish=aopenOnFinish;
  }

  /**
   * Leaves url empty, so run takes core.defaultUrl or the built server URL.
   */
  public FtpDownloader(String afileName,String atargetPath) {
      core=PhoneCore.current();
      fileName=afileName;
      targetPath=atargetPath;
  }

  public void run() { 
    // step records how far run got and is included in each exception log.
    int step=0;
    try {
      int filelen=0;
      try {
        step=1;
        core.markThread("FTPDownload");
        ThreadUtil.prepare();
        setName("FTPDown");
        core.setStatus("ftp8");


        step=2;
        boolean urlNamesFile=false; // a full url given without a file name ends with the file
        if(fileName.length()<1) {
          urlNamesFile=url.length()>0;
          if(url.length()>0&&url.lastIndexOf("/")>=0) {
            fileName=url.substring(url.lastIndexOf("/")+1);
          } else {
            fileName=url;
          }
        }
        if(targetPath.length()<1) {
          if(fileName.length()>0&&fileName.lastIndexOf(core.fileSeparator)>=0) {
            targetPath=fileName.substring(fileName.lastIndexOf(core.fileSeparator)+1);
          } else {
            targetPath=fileName;
          }
        }
        if(url.length()<1) {
          url=core.defaultUrl;
        }
        if(url.length()<1)if(core.accountLevel>=2) {
          String ftpUsername=core.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
          url=core.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+ftpUsername+"@"+core.serverHost+":27/FILENAME";
        }

        int fileNamePos=url.indexOf("FILENAME");
        if(fileNamePos>0) {
          step=5;
          url=url.substring(0,fileNamePos)+fileName+url.substring(fileNamePos+8);
        } else if(url.length()>0) {
          if(!urlNamesFile) {
            url=url+"/"+fileName;
          }
        } else {
          url=fileName;
        }

        // Appends the FTP URL type code i (binary image transfer) unless "type=" already appears
        // after the first character.
        if(url.indexOf("type=")<1) {
          url=url+";type=i";
        } 
            
        core.log(core.infoLevel,"EVENT, ftp download from: "+url+" to file: "+targetPath);  
        step=6;
        BufferedInputStream in=null;
        java.io.OutputStream out=null;
        try {
          step=7;
          URL download=new URL(url);
          step=8;
          java.net.URLConnection urlc =  download.openConnection();
          step=9;
          // Connect and read each give up after 10 seconds; a timeout lands in the catch below and
          // counts as a failed download.
          urlc.setConnectTimeout(10000);
          urlc.setReadTimeout(10000);
          urlc.setAllowUserInteraction(false);
          step=10;
          in = new BufferedInputStream(urlc.getInputStream());
          step=11;
          if(memoryMode==0) {
            out = new java.io.FileOutputStream(targetPath);
          }
          step=12;
          byte[] buffer=new byte[1024];
          int count=0;
          // read returns -1 only at end of stream, so a 0-byte read keeps looping.
          while ((count = in.read(buffer)) >= 0) {
            if(memoryMode!=0) {
              memoryBuffer=memoryBuffer+core.bytesToString(buffer,0,count);
            } else {
              if(out!=null) {
                out.write(buffer,0,count);
              }
            }
            filelen+=count;
          }
          step=13;
        } catch(Throwable e9) {
          core.logException(2,"ftp dowload error A "+"("+core.intToString(step)+")",e9);
          filelen=0; // what came before the error is not the whole file
          memoryBuffer="";
        }
        // Streams are closed after the copy whether or not it failed; close errors are ignored.
        try{
          if(out!=null) {
            out.close();
          }
          if(in!=null) {
            in.close();
          }
        } catch(Throwable e8) {
        }
        if(filelen>0) {
          core.log(core.infoLevel,"EVENT, ftp download finished successfully "+core.intToString(filelen)+" bytes from "+url+" to file: "+targetPath);  
        } else {
          core.log(2,"WARNING, ftp download failed from "+url+" to file: "+targetPath);  
        }

        if(filelen>0&&openOnFinish!=0) {
          core.openFile(false,targetPath);
        }

      } catch(Throwable e2) {
        core.logException(2,"ftp dowload error B "+"("+core.intToString(step)+")",e2);
      }
      try{
        // Runs even when the inner block threw, so a download that received no bytes is reported
        // to the user, including an empty file.
        if(filelen<1) {
          core.showError("ERROR: download failed",targetPath);
        }
      } catch(Throwable e1a) {
        core.logException(2,"ftp dowload error B "+"("+core.intToString(step)+")",e1a);
      }
    } catch(Throwable erx) {
      PhoneCore.logFatal("FATALCATCH: hv99955aadsd");
    }
  }
  
  
  
}
