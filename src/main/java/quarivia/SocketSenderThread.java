package quarivia;

import java.util.Collections;
import java.util.List;

class SocketSenderThread extends java.lang.Thread
{
  public List sendQueue=null;
  public List pendingQueue=null;

  boolean running=false;
  boolean stopRequested=false;
  boolean finished=false;

  Connection session=null;
  PhoneCore core=null;
  Transport packetHandler=null;
  Settings mediaProcessor=null;
  long lastSendTime=0L;
  long oldestItemTime=0L;
  

  public SocketSenderThread(Connection sess) {
    session=sess;
    core=session.core;
    packetHandler=core.transport;
    mediaProcessor=core.settings;
    sendQueue=Collections.synchronizedList(new java.util.LinkedList());
    pendingQueue=Collections.synchronizedList(new java.util.LinkedList());
  }


  /** Signals the thread to stop and tries to wake it up. */
  public void requestStop()
  {
    try{
      stopRequested = true;
      wakeUp();
    } catch(Throwable e) {};
  }

  public void wakeUp()
  {
    try{
      if(sendQueue!=null) {
        synchronized(sendQueue) { sendQueue.notifyAll(); }
      }
    } catch(Throwable eio8) {
    }
  }

  boolean sendData(int type,byte[] data,int datalength) {
    lastSendTime=PhoneCore.nowMillis();
    boolean b=session.sendRaw(session.getHandle(),session.getSlot(),data,0,datalength,type);
    if(core.debugLevel>3) {
      if(PhoneCore.nowMillis()-lastSendTime>900L) {
        core.lastSlowSend=PhoneCore.nowMillis();
        core.log(4,"WARNING, sock sender send took "+core.formatDuration((PhoneCore.nowMillis()-lastSendTime)/1000L)+" sec for "+core.intToString(data.length)+" bytes");
      }
    }
    lastSendTime=PhoneCore.nowMillis();
    return b;
  }

  public boolean enqueue(DataPacket item)
  {
    if(sendQueue==null) {
      return false;
    }
    synchronized(sendQueue) {
      sendQueue.add(item);
      sendQueue.notifyAll();
    }
    return true;
  }
  
  //Remove all items from the queue.
  void reset()
  {
    try{
      oldestItemTime=0L;
      if(!sendQueue.isEmpty()) {
        core.log(5,"EVENT, socksender reset a");
        synchronized(sendQueue) {
          sendQueue.clear();
        }
      }
      if(!pendingQueue.isEmpty()) {
        core.log(5,"EVENT, socksender reset b");
        pendingQueue.clear();
      }
      oldestItemTime=0L;
    } catch(Throwable ex0) {
      core.logThrowable(3,"SockSenderReset",ex0);
    }
  }

  
  
  int getCacheSize() {
    int retval=0;
    try{
      if(pendingQueue!=null&&!pendingQueue.isEmpty()) {
        synchronized(pendingQueue) {
          int num=pendingQueue.size();
          for(int i=0;i<num;i++) {
            DataPacket sendbuff=(DataPacket)pendingQueue.get(i);
            retval+=sendbuff.length;
          }
        }
      }
      if(sendQueue!=null&&!sendQueue.isEmpty()) {
        synchronized(sendQueue) {
          int num=sendQueue.size();
          for(int i=0;i<num;i++) {
            DataPacket sendbuff=(DataPacket)sendQueue.get(i);
            retval+=sendbuff.length;
          }
        }
      }
    } catch(Throwable ex0) {
      core.logThrowable(3,"SockSender.GetCacheSize",ex0);
    }
    return retval;
  }
  
  int getCacheCount() {
    int retval=0;    
    try{ 
      if(sendQueue!=null&&!sendQueue.isEmpty()) {
        retval=sendQueue.size();
      }
      
      if(pendingQueue!=null&&!pendingQueue.isEmpty()) {
        synchronized(pendingQueue) {
          int num=pendingQueue.size();
          for(int i=0;i<num;i++) {
            DataPacket sendbuff=(DataPacket)pendingQueue.get(i);
            if(sendbuff.length>0) {
              retval++;
            }
          }
        }
      }
    } catch(Throwable ex0) {
      core.logThrowable(3,"SockSender.GetCacheCount",ex0);
    }
    return retval;
  }
  
  int getLagLevel() {
    if(oldestItemTime==0||oldestItemTime>PhoneCore.nowMillis()) {
      return 0;
    }
    if(PhoneCore.nowMillis()-oldestItemTime>60L) {
      if(PhoneCore.nowMillis()-oldestItemTime>600L) {
        if(PhoneCore.nowMillis()-oldestItemTime>6000L) {
          return 3;
        }
        return 2;
      }
      return 1;
    }
    return 0;
  }
  
  public void run() {
    try {
      ThreadUtil.prepare();
      setName("socksender");
      int diaga=0,getdiag=1;
      running=true;
      byte[] buffbytes=null;
      int tt=0;
      long lastTypeSwitch=0;
      oldestItemTime=0L;
      while(!finished) {
        try {
          if(stopRequested) {
            finished=true;
            if(sendQueue.isEmpty()) {
              break;
            }
          }
          getdiag=2;
          //general status display 
          if(tt!=1&&core.isActive()&&!core.isReady()) {
            tt=1;
            core.setPhase("tss1");
          } else if(tt!=3&&core.isReady()) {
            tt=3;
            core.resetPhase("tss2");
          } else if(tt!=2&&!core.isActive()&&!core.isReady()) {
            tt=2;
            core.setStatus("tss3");
          }
          
          if (!stopRequested) {
            long starttime=PhoneCore.nowMillis();
            DataPacket sendbuff=null;
            synchronized(sendQueue) {
              getdiag=6;
              while(sendQueue.isEmpty()&&!stopRequested) {
                oldestItemTime=0;
                sendQueue.wait();//Wait until there is something in the queue.
              }

              getdiag=2501;
              starttime=PhoneCore.nowMillis(); 
              pendingQueue.clear();
              for(int i=0;i<sendQueue.size();i++) {
                sendbuff=(DataPacket)sendQueue.get(i);
                pendingQueue.add(sendbuff);
              }

              getdiag=2502;
              sendQueue.clear();
            }
              
            if (PhoneCore.nowMillis() - starttime > 400L) {
              core.lastSlowSend = PhoneCore.nowMillis();
              if (core.verboseLevel >= 5) {
                core.log(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.formatDuration(PhoneCore.nowMillis() - starttime));
              }
            }
            
            boolean skip=false;
            int szq=pendingQueue.size();
            getdiag=2503;
            for(int i1=0;i1<szq;i1++) {
              getdiag=8;
              sendbuff=(DataPacket)pendingQueue.get(i1);
              getdiag=8001;
              if(sendbuff==null) {
                getdiag=9;
                if(core.verboseLevel>=4) {
                  core.log(4, "WARNING, socksender buff null");
                }
              } else {
                getdiag=8002;
                if(skip==false&&szq>15&&PhoneCore.nowMillis()-sendbuff.createdTime>2000L) {
                  getdiag=8019;
                  core.lastSlowSend=PhoneCore.nowMillis();
                  skip=true;
                  if(core.verboseLevel>=5) {
                    core.log(5, "WARNING,delayed oop for socksender buff item r "+PhoneCore.formatDuration(PhoneCore.nowMillis()-sendbuff.createdTime)+" "+core.intToString(szq)+". drop all rtp");
                  }
                }
                oldestItemTime=sendbuff.createdTime;
                // while lagging, type 5 (rtp) packets are dropped
                if(skip==false||sendbuff.type!=5) { 
                  sendData(sendbuff.type,sendbuff.data,sendbuff.length);
                }
                sendbuff.length=0;
    
                
                if(PhoneCore.nowMillis()-sendbuff.createdTime>900L) {
                  getdiag=8011;
                  core.lastSlowSend=PhoneCore.nowMillis();
                  if(core.verboseLevel>=5) {
                    core.log(5, "WARNING,delayed oop for socksender buff item a "+PhoneCore.formatDuration(PhoneCore.nowMillis()-sendbuff.createdTime)+" "+core.intToString(szq));
                  }
                }
                  
              }
            }
            getdiag=8018;
            pendingQueue.clear();
            getdiag=16;
          } else {
            break;
          }

        } catch(Throwable ex2) {
          core.logThrowable(3,"tsocksenderthread "+core.intToString(getdiag),ex2);
          if(!stopRequested) {
            PhoneCore.pause(20L);
          }
          reset();
          try{
            pendingQueue.clear();
          } catch(Throwable ei2) {
          }
        }
      } 
      requestStop();
    } catch(Throwable erx) {
      PhoneCore.logFatal("FATALCATCH: jhf5fdssd56gf");
    }
    running=false;
  }

}
