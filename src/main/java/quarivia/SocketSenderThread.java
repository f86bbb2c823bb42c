/*
 * Sends outgoing DataPackets for one Connection on a dedicated thread. Producers call enqueue,
 * which adds to sendQueue and notifies its monitor; run waits on that monitor, moves the whole
 * batch into pendingQueue while holding the lock, empties sendQueue, then sends each packet
 * through connection.sendRaw outside the lock so producers are not blocked during slow sends. Each
 * handled packet has its length set to zero, which the cache size and count methods use to tell
 * unsent pending packets from handled ones. oldestItemTime tracks the creation time of the packet
 * being sent and drives getLagLevel.
 */
package quarivia;

import java.util.Collections;
import java.util.List;

class SocketSenderThread extends java.lang.Thread
{
  /**
   * Packets waiting for the next batch; its monitor is also the wait/notify object for the sender
   * thread.
   */
  public List sendQueue=null;
  /**
   * The batch currently being sent; run fills it and empties it after each batch.
   */
  public List pendingQueue=null;

  boolean running=false;
  boolean stopRequested=false;
  boolean finished=false;

  Connection connection=null;
  PhoneCore core=null;
  Transport transport=null;
  Settings settings=null;
  long lastSendTime=0L;
  /**
   * Creation time of the last packet taken for sending, or 0 while the queue is idle or after
   * reset.
   */
  long oldestItemTime=0L;
  

  public SocketSenderThread(Connection connection) {
    this.connection=connection;
    core=connection.core;
    transport=core.transport;
    settings=core.settings;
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
    } catch(Throwable e) {
    }
  }

  /**
   * Returns sendRaw's result; lastSendTime is set before the call to time it and again afterwards.
   * With debugLevel above 3, a send longer than 900 ms updates core.lastSlowSend and logs the
   * duration.
   */
  boolean sendData(int type,byte[] data,int datalength) {
    lastSendTime=PhoneCore.nowMillis();
    boolean sent=connection.sendRaw(connection.getHandle(),connection.getSlot(),data,0,datalength,type);
    if(core.debugLevel>3) {
      if(PhoneCore.nowMillis()-lastSendTime>900L) {
        core.lastSlowSend=PhoneCore.nowMillis();
        core.log(4,"WARNING, sock sender send took "+core.formatDuration((PhoneCore.nowMillis()-lastSendTime)/1000L)+" sec for "+core.intToString(data.length)+" bytes");
      }
    }
    lastSendTime=PhoneCore.nowMillis();
    return sent;
  }

  /**
   * Returns false only when sendQueue is null; notifyAll wakes run if it is waiting for data.
   */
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
      // Both queues are emptied, so packets not yet sent are discarded; run also calls this after
      // an error.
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
    } catch(Throwable e) {
      core.logThrowable(3,"SockSenderReset",e);
    }
  }

  
  
  int getCacheSize() {
    int retval=0;
    try{
      // The explicit lock keeps the size/get sequence consistent while other threads add or clear.
      // Handled pending packets already have length 0, so only unsent bytes are summed.
      if(pendingQueue!=null&&!pendingQueue.isEmpty()) {
        synchronized(pendingQueue) {
          int num=pendingQueue.size();
          for(int i=0;i<num;i++) {
            DataPacket packet=(DataPacket)pendingQueue.get(i);
            retval+=packet.length;
          }
        }
      }
      if(sendQueue!=null&&!sendQueue.isEmpty()) {
        synchronized(sendQueue) {
          int num=sendQueue.size();
          for(int i=0;i<num;i++) {
            DataPacket packet=(DataPacket)sendQueue.get(i);
            retval+=packet.length;
          }
        }
      }
    } catch(Throwable e) {
      core.logThrowable(3,"SockSender.GetCacheSize",e);
    }
    return retval;
  }
  
  int getCacheCount() {
    int retval=0;    
    try{ 
      if(sendQueue!=null&&!sendQueue.isEmpty()) {
        retval=sendQueue.size();
      }
      
      // Every packet in sendQueue counts, but pending packets only while their length is nonzero,
      // that is, not yet handled.
      if(pendingQueue!=null&&!pendingQueue.isEmpty()) {
        synchronized(pendingQueue) {
          int num=pendingQueue.size();
          for(int i=0;i<num;i++) {
            DataPacket packet=(DataPacket)pendingQueue.get(i);
            if(packet.length>0) {
              retval++;
            }
          }
        }
      }
    } catch(Throwable e) {
      core.logThrowable(3,"SockSender.GetCacheCount",e);
    }
    return retval;
  }
  
  /**
   * Ages are measured from oldestItemTime in milliseconds: over 60 gives 1, over 600 gives 2, over
   * 6000 gives 3. Example: a packet created 700 ms ago returns 2. An unset or future time returns
   * 0.
   */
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
      int step=1;
      running=true;
      int readyState=0;
      oldestItemTime=0L;
      // Once a stop is requested, finished is set and the pass breaks out, either here when
      // sendQueue is empty or at the else branch below; no further batch is taken.
      while(!finished) {
        try {
          if(stopRequested) {
            finished=true;
            if(sendQueue.isEmpty()) {
              break;
            }
          }
          step=2;
          //general status display 
          if(readyState!=1&&core.isActive()&&!core.isReady()) {
            readyState=1;
            core.setPhase("tss1");
          } else if(readyState!=3&&core.isReady()) {
            readyState=3;
            core.resetPhase("tss2");
          } else if(readyState!=2&&!core.isActive()&&!core.isReady()) {
            readyState=2;
            core.setStatus("tss3");
          }
          
          if (!stopRequested) {
            long starttime=PhoneCore.nowMillis();
            DataPacket packet=null;
            synchronized(sendQueue) {
              step=6;
              // Looping guards against waking with an empty queue; stopRequested, set by
              // requestStop together with notifyAll, ends the wait.
              while(sendQueue.isEmpty()&&!stopRequested) {
                oldestItemTime=0;
                sendQueue.wait();//Wait until there is something in the queue.
              }

              step=2501;
              starttime=PhoneCore.nowMillis(); 
              // The batch is copied and sendQueue cleared under the same lock, so no packet added
              // by enqueue is lost between the two steps.
              pendingQueue.clear();
              for(int i=0;i<sendQueue.size();i++) {
                packet=(DataPacket)sendQueue.get(i);
                pendingQueue.add(packet);
              }

              step=2502;
              sendQueue.clear();
            }
              
            // starttime was reset after the wait, so this measures only the time spent copying the
            // batch.
            if (PhoneCore.nowMillis() - starttime > 400L) {
              core.lastSlowSend = PhoneCore.nowMillis();
              if (core.verboseLevel >= 5) {
                core.log(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.formatDuration(PhoneCore.nowMillis() - starttime));
              }
            }
            
            boolean dropRtp=false;
            int count=pendingQueue.size();
            step=2503;
            for(int i1=0;i1<count;i1++) {
              step=8;
              packet=(DataPacket)pendingQueue.get(i1);
              step=8001;
              if(packet==null) {
                step=9;
                if(core.verboseLevel>=4) {
                  core.log(4, "WARNING, socksender buff null");
                }
              } else {
                step=8002;
                // Lag mode starts at the first packet of a batch larger than 15 that is more than
                // 2000 ms old, and stays on for the rest of that batch. Example: with 20 packets
                // where the fifth is 2.5 s old, type 5 packets are skipped from the fifth onward.
                if(dropRtp==false&&count>15&&PhoneCore.nowMillis()-packet.createdTime>2000L) {
                  step=8019;
                  core.lastSlowSend=PhoneCore.nowMillis();
                  dropRtp=true;
                  if(core.verboseLevel>=5) {
                    core.log(5, "WARNING,delayed oop for socksender buff item r "+PhoneCore.formatDuration(PhoneCore.nowMillis()-packet.createdTime)+" "+core.intToString(count)+". drop all rtp");
                  }
                }
                oldestItemTime=packet.createdTime;
                // while lagging, type 5 (rtp) packets are dropped
                if(dropRtp==false||packet.type!=5) { 
                  sendData(packet.type,packet.data,packet.length);
                }
                // Zeroed whether sent or dropped, marking the packet as handled for getCacheCount
                // and getCacheSize.
                packet.length=0;
    
                
                if(PhoneCore.nowMillis()-packet.createdTime>900L) {
                  step=8011;
                  core.lastSlowSend=PhoneCore.nowMillis();
                  if(core.verboseLevel>=5) {
                    core.log(5, "WARNING,delayed oop for socksender buff item a "+PhoneCore.formatDuration(PhoneCore.nowMillis()-packet.createdTime)+" "+core.intToString(count));
                  }
                }
                  
              }
            }
            step=8018;
            pendingQueue.clear();
            step=16;
          } else {
            break;
          }

        } catch(Throwable e) {
          // After any error the thread waits 20 ms unless stopping, then discards both queues and
          // keeps looping.
          core.logThrowable(3,"tsocksenderthread "+core.intToString(step),e);
          if(!stopRequested) {
            PhoneCore.pause(20L);
          }
          reset();
          try{
            pendingQueue.clear();
          } catch(Throwable e2) {
          }
        }
      } 
      // Leaves stopRequested set whichever way the loop ended.
      requestStop();
    } catch(Throwable e) {
      PhoneCore.logFatal("FATALCATCH: jhf5fdssd56gf");
    }
    // running is cleared only after the loop has ended, including after the fatal catch.
    running=false;
  }

}
