/*
 * Runs one background thread that sends the DataPackets handed in through enqueue. On each pass,
 * run moves every packet from pendingQueue into sentQueue while holding the pendingQueue lock. It
 * then waits briefly if settings.canSend reports that the tunnel is not ready, copies the packets
 * into workBuffer, and hands the buffer to timedSend, which goes through sendBytes to
 * settings.prepareSend and settings.reallySend. A pass may instead hold its packets for the next
 * pass, may drop type 5 and 6 data once it sees a delay, and may repeat a small type 5 buffer or
 * add a random filler send. requestStop and notifySender wake the thread through the pendingQueue
 * monitor.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Background thread that drains pendingQueue and sends the packets through settings.reallySend. Consecutive
 * packets with the same socket and type are joined into workBuffer, with two separator bytes
 * between them, so they go out in a single send.
 */
public class TunnelSender extends Thread
{
  public List pendingQueue; //has packets that should be sent ASAP
  public List sentQueue; //packets taken for the current send pass
  /**
   * Set by requestStop. run reads it to skip the send block and to leave its wait on pendingQueue.
   */
  boolean stopRequested;
  /**
   * Loop flag for run. It is set once stopRequested is seen, so the thread ends after that pass.
   */
  boolean done;
  PhoneCore phone;
  Transport transport;
  Settings settings;
  /**
   * Time the latest timedSend started, reset to the time it finished; it stays 0 until the first
   * send. run uses it to tell whether a send ended less than 10 ms ago.
   */
  long sendStartTime;
  int baseSize;
  int chunkSize;
  /**
   * True while run executes, and false again after its loop ends or after the outer catch.
   */
  boolean running;
  /**
   * Join buffer for run. Packets and their two-byte separators are copied here, and joinedSize
   * counts the bytes in use.
   */
  byte[] workBuffer;
  byte[] altBuffer;
  byte[] outBuffer;
  /**
   * Counts waits for tunnel readiness. It grows by one per wait and halves on each pass that does
   * not wait, e.g. 8, 4, 2, 1, 0. awaitSendSlot scales its poll count by it, and run stops waiting
   * once it reaches 50.
   */
  int waitCount;
  /**
   * Number of awaitSendSlot calls made. This class only ever increases it, so later calls get
   * fewer polls.
   */
  int attemptCount;


  public TunnelSender(PhoneCore phone)
  {
    sentQueue=null;
    pendingQueue=null;
    stopRequested=false;
    done=false;
    this.phone=null;
    transport=null;
    settings=null;
    sendStartTime=0;
    // With these values, workBuffer and altBuffer hold 2176+3*1024 = 5248 bytes and outBuffer
    // holds 3200. baseSize is also the join limit when callType is 2 or above.
    baseSize=2176;
    chunkSize=1024;
    running=false;

    workBuffer=new byte[baseSize+chunkSize*3];
    altBuffer=new byte[baseSize+chunkSize*3];
    outBuffer=new byte[baseSize+chunkSize];

    waitCount=0;
    attemptCount=0;

    this.phone=phone;
    // phone must be non-null, since its transport and settings are read here and then used by
    // every send.
    transport=this.phone.transport;
    settings=this.phone.settings;

    // Single calls on these lists are synchronized. run and enqueue still lock pendingQueue for
    // compound steps and for wait and notifyAll, which need that monitor.
    pendingQueue=Collections.synchronizedList(new LinkedList());
    sentQueue=Collections.synchronizedList(new LinkedList());
  }


  /**
   * Asks run to stop. The notify wakes run if it is parked in pendingQueue.wait, so it sees the
   * flag. Any error is swallowed.
   */
  public void requestStop()
  {
    try
    {
      stopRequested=true;
      notifySender();
    }
    catch(Throwable e)
    {;}
  }


  /**
   * Wakes every thread waiting on the pendingQueue monitor, which is where run sleeps when nothing
   * is queued.
   */
  public void notifySender()
  {
    try
    {
      if(pendingQueue!=null){synchronized(pendingQueue){pendingQueue.notifyAll();}}
    }
    catch(Throwable e)
    {;}
  }


  //wrapper for send procedure to track stall
  boolean timedSend(SocketSession socket,int type,byte[] buffer,int bufferSize)
  {
    // Wraps sendBytes. It logs at level 4 and updates phone.lastDelayTime when a send takes over
    // 900 ms, debugLevel is above 3 and settings.creating is false. Afterwards sendStartTime is
    // reset to the finish time, which run's caching check reads.
    boolean sent=false;

    //if this send starts to take too long, call it a tunnel stall
    sendStartTime=PhoneCore.now();

    //send the buffer
    sent=sendBytes(socket,type,buffer,bufferSize);

    //if it takes long time, alert
    if(phone.debugLevel>3&&(PhoneCore.now()-sendStartTime)>900L&&!settings.creating)
    {
      phone.lastDelayTime=PhoneCore.now();
      phone.log(4,
          "WARNING, tunnel sender send took "+
          PhoneCore.longToString((PhoneCore.now()-sendStartTime)/1000L)+" sec for "+PhoneCore.intToString(buffer.length)+
          " bytes");
    }

    //mark reset of send state
    sendStartTime=PhoneCore.now();

    //return any error status
    return sent;
  }


  /**
   * Lets settings.prepareSend rework the buffer and report how many bytes to send, then sends that
   * many through settings.reallySend. It returns false for a null buffer, for a prepared size
   * under 1, or when an exception is logged and not rethrown; otherwise it returns what reallySend
   * returned.
   */
  boolean sendBytes(SocketSession socket,int type,byte[] buffer,int bufferSize)
  {
    boolean sent=false;
    int sendBufferSize;
    long startTime=0;

    try
    {
      //if there is nothing to send, return no error
      if(buffer==null)
      {
        return false;
      }

      //reset send length
      sendBufferSize=0;

      //remember start of send
      startTime=PhoneCore.now();

      //prepare the buffer for send
      settings.creating=false;
      // creating is cleared before preparing, so the slow-send log below is skipped only if
      // prepareSend or reallySend sets it again.
      sendBufferSize=settings.prepareSend(buffer,bufferSize,0);

      //if there is nothing to send, return no error
      if(sendBufferSize<1)
      {
        return false;
      }

      //send it
      sent=settings.reallySend(socket,type,buffer,sendBufferSize);

      //check if send took too long; this could indicate stalled streaming
      if(((PhoneCore.now()-startTime)>400L)&&!settings.creating)
      {
        phone.lastDelayTime=PhoneCore.now();
        phone.log(5,
            "WARNING,delayed oop SendEx "+PhoneCore.longToString((PhoneCore.now()-startTime)));
      }
    }
    catch(Throwable e)
    {
      phone.logError(2,"senderSend",e);
    }
    return sent;
  }


  /**
   * Adds a packet for run and wakes it. The add and the notifyAll happen under the same
   * pendingQueue lock that run's wait uses. Returns false only when pendingQueue is null.
   */
  public boolean enqueue(DataPacket item)
  {
    if(pendingQueue==null)
    {
      return false;
    }
    synchronized(pendingQueue)
    {
      pendingQueue.add(item);
      pendingQueue.notifyAll();
    }
    return true;
  }


  /**
   * Drops every pending and held packet without sending it. run calls this after an exception, so
   * a failing batch is not retried.
   */
  void clearQueues()
  {
    try
    {
      if(!pendingQueue.isEmpty())
      {
        phone.log(5,"EVENT, tunnelsender reset a");
        //clear send queue items
        synchronized(pendingQueue)
        {
          pendingQueue.clear();
        }
      }
      if(!sentQueue.isEmpty())
      {
        phone.log(5,"EVENT, tunnelsender reset b");
        sentQueue.clear();
      }
    }
    catch(Throwable e)
    {
      phone.logException(3,"SenderReset",e);
    }
  }


  /**
   * Sums length over sentQueue and then over pendingQueue, so held packets and new pending ones
   * both count. For example, two held 160-byte packets plus one pending 160-byte packet give 480.
   * run compares the total with cacheLimit before holding packets again.
   */
  int getCachedBytes()
  {
    int i=0;
    int j=0;
    int total=0;
    DataPacket packet=null;

    try
    {
      if(sentQueue!=null&&!sentQueue.isEmpty())
      {
        j=sentQueue.size();
        for(i=0;i<j;i=i+1)
        {
          packet=(DataPacket)sentQueue.get(i);
          total=total+packet.length;
        }
      }
      if(pendingQueue!=null&&!pendingQueue.isEmpty())
      {
        j=pendingQueue.size();
        for(i=0;i<j;i=i+1)
        {
          packet=(DataPacket)pendingQueue.get(i);
          total=total+packet.length;
        }
      }
    }
    catch(Throwable e)
    {
      phone.logException(3,"Sender.GetCacheSize",e);
    }
    return total;
  }


  /**
   * The 9000-poll cap is above the 100 polls awaitSendSlot can compute, so the count comes from
   * attemptCount and waitCount alone.
   */
  boolean waitSendReady()
  {
    return awaitSendSlot(9000);
  }


  /**
   * Polls canSend every 10 ms. Returns true as soon as it can send. Returns false early once
   * pendingQueue exceeds sentQueue by more than 50, or when the polls run out. maxPolls caps the
   * number of polls, not milliseconds.
   */
  boolean awaitSendSlot(int maxPolls)
  {
    int polls=0;
    int i=0;
    try
    {
      attemptCount=attemptCount+1;
      // The poll count depends on attemptCount after the increment: 1 gives 30, 2 or 3 give 10, 4
      // to 10 give 2, and above 10 gives 1.
      polls=2;
      if(attemptCount<2)
      {
        polls=30;
      }
      else if(attemptCount<4)
      {
        polls=10;
      }
      else if(attemptCount>10)
      {
        polls=1;
      }
      // Few recent waits triple the count, up to 100, and many recent waits halve it. A first call
      // with waitCount 0 gives 30*3=90 polls, about 900 ms. attemptCount 11 with waitCount 12
      // gives 1/2=0, which is raised to 1 below.
      if(waitCount<2)
      {
        polls=polls*3;
        if(polls>100)
        {
          polls=100;
        }
      }
      else if(waitCount>10)
      {
        polls=polls/2;
      }

      if(polls<1)
      {
        polls=1;
      }
      // A positive maxPolls can only lower the count; a value of 0 or less leaves it as computed.
      if(maxPolls>0&&polls>maxPolls)
      {
        polls=maxPolls;
      }
      for(i=0;i<polls;i=i+1)
      {
        // Each poll sleeps 10 ms first, so i above 60 means more than 600 ms have passed.
        sleep(10);
        if(settings.canSend())
        {
          if(i>60) //if it took too long
          {
            phone.log(5,"EVENT,wait for send a took more then 600 msec "+
                PhoneCore.intToString(i));
            phone.lastDelayTime=PhoneCore.now();
          }
          return true;
        }
        // Gives up once pendingQueue holds more than 50 packets beyond the sentQueue size,
        // returning false. run then goes on with the send instead of waiting longer.
        if(pendingQueue.size()>(50+sentQueue.size()))
        {
          if(i>60) //if it took too long
          {
            phone.log(5,"WARNING,wait for send b took more then 600 msec "+
                PhoneCore.intToString(i));
            phone.lastDelayTime=PhoneCore.now();
          }
          return false;
        }
      }
      // Reached when the polls run out; i then equals polls.
      if(i>60) //if it took too long
      {
        phone.log(5,"WARNING,wait for send c took more then 600 msec "+
            PhoneCore.intToString(i));
        phone.lastDelayTime=PhoneCore.now();
      }
    }
    catch(Throwable e)
    {;}
    return false;
  }


  /**
   * Main loop. Each pass reports connection changes, takes the pending packets, waits for the
   * tunnel, and then either holds the packets or joins and sends them. step records the current
   * stage and is logged with any exception so the log shows where the pass failed.
   */
  @Override
  public void run()
  {
    int step=0;
    int j=0;
    int k=0;
    int delayedSend=0;
    int lastType=0;
    int joinSend=0;
    SocketSession lastSocket=null;
    int joinedSize=0;
    int freshStart=0;
    int fillerPasses=0;
    int connState=0;
    int cacheLimit=0;
    int fillerInterval=0;
    int fillerSize=0;
    int mixStart=0;
    int mixStep=0;
    long queueTime=0;
    long sendTime=0;
    byte[] fillerData=null;
    DataPacket packet=null;

    try
    {
      ThreadUtil.initThread();

      this.setName("tunnelsender");
      running=true;
      joinedSize=0;
      lastSocket=null;
      // 15 is also the type that filler sends use.
      lastType=15;
      fillerPasses=0;
      connState=0;
      // Byte limit for holding packets, chosen once per thread between 800 and 1300.
      cacheLimit=phone.randomBetween(800,1300);
      // Passes counted before the first filler send, chosen once between 1 and 300. A new interval
      // is picked after each filler.
      fillerInterval=phone.randomBetween(1,300);
      // Filler payload of 3200 bytes. Only the first 1500 get random data, which covers the
      // largest filler send of 1450+5=1455 bytes.
      fillerData=new byte[baseSize+chunkSize];
      for(j=0;j<1500;++j)
      {
        fillerData[j]=(byte)phone.random.nextInt();
      }
      // The first five bytes are fixed. The mixing step starts at index 6 or later, so it does not
      // touch them.
      fillerData[0]=2;
      fillerData[1]=31;
      fillerData[2]=67;
      fillerData[3]=81;
      fillerData[4]=70;

      j=0;
      k=0;
      freshStart=1;
      packet=null;
      while(!done)
      {
        try
        {
          // After a stop request the loop ends with this pass either way, since the send block
          // below is skipped once stopRequested is set. The break only skips the connection check
          // when nothing is pending.
          if(stopRequested)
          {
            done=true;
            if(pendingQueue.isEmpty())
            {
              break;
            }
          }
          step=2;

          //if they just connected, let others know
          if(connState!=1&&phone.isConnected()&&!phone.isClosing())
          {
            // connState holds the last state reported (1 connected, 2 disconnected, 3 closing), so
            // each notify goes out once per change. Closing is checked before disconnected.
            connState=1;
            phone.notifyConnected("ts1");
          }
          else if(connState!=3&&phone.isClosing())
          {
            connState=3;
            phone.notifyClosing("ts2");
          }
          else if(connState!=2&&!phone.isConnected()&&!phone.isClosing())
          {
            connState=2;
            phone.notifyDisconnected("ts3");
          }

          // Per-pass state. delayedSend turns on when taking the packets, sending, or a packet's
          // age shows a delay; from then on, type 5 and 6 data is dropped for the rest of the
          // pass.
          packet=null;
          k=0;
          delayedSend=0;

          //if it is not time to stop
          if(!stopRequested)
          {
            //get data to send
            queueTime=PhoneCore.now();
            //do a synced send check
            synchronized(pendingQueue)
            {
              // Measures how long getting the pendingQueue lock took; the result is only logged.
              if((PhoneCore.now()-queueTime)>400L&&!settings.creating)
              {
                if((phone.logLevel>=5))
                {
                  phone.log(5,
                      "WARNING,delayed oop synchronized list get1 "+
                      PhoneCore.longToString((PhoneCore.now()-queueTime)));
                }
              }

              //wait for buffs to fill sent items
              step=6;
              // wait releases the monitor, so enqueue can add packets and call notifyAll.
              // packets kept back by caching (freshStart 0) go out without waiting for more.
              while(pendingQueue.isEmpty()&&!stopRequested&&freshStart!=0)
              {
                // requestStop's notify also ends this wait, because the condition rechecks
                // stopRequested.
                pendingQueue.wait();
              }

              //note when the queued data was taken
              queueTime=PhoneCore.now();

              step=2501;
              //possibly dont use sentbuffer
              if(freshStart!=0)
              {
                // A fresh pass starts with an empty sentQueue. After a hold, sentQueue keeps the
                // held packets and the new ones are appended after them.
                sentQueue.clear();
              }
              //set urgent to none
              j=-1;
              //copy buffs to send
              for(k=0;k<pendingQueue.size();k=k+1)
              {
                // j classifies only the packets taken now: -1 none yet, 2 all type 5, 0 no type 5,
                // 1 mixed. For example, types 5,5 give 2; types 5,7 go 2 then 1; types 7,5 go 0
                // then 1.
                packet=(DataPacket)pendingQueue.get(k);
                //if it is urgent note it
                if(packet.type==5)
                {
                  if(j==-1)
                  {
                    j=2;
                  }
                  else if(j==0)
                  {
                    j=1;
                  }
                }
                //not urgent
                else
                {
                  if(j==-1)
                  {
                    j=0;
                  }
                  else if(j==2)
                  {
                    j=1;
                  }
                }
                sentQueue.add(packet);
              }

              step=2502;
              //clear input data
              pendingQueue.clear();
            }

            //note if taking the data took too long
            if(((PhoneCore.now()-queueTime)>400L)&&!settings.creating)
            {
              if(delayedSend==0&&(PhoneCore.now()-queueTime)>800L)
              {
                // Taking the packets for longer than 800 ms marks the pass as delayed, so its type
                // 5 and 6 packets are dropped below.
                delayedSend=1;
              }
              phone.lastDelayTime=PhoneCore.now();
              if((phone.logLevel>=5))
              {
                phone.log(5,
                    "WARNING,delayed oop synchronized list get2 "+
                    PhoneCore.longToString((PhoneCore.now()-queueTime)));
              }
            }

            //note data to send
            k=sentQueue.size();
            // k counts the whole batch, held packets included. With nothing taken, j moves from -1
            // to 0.
            if(k<1)
            {
              j=0;
            }

            //wait if the tunnel is not ready to send
            step=2503;
            // Waits only while waitCount is below 50 and fewer than 30 packets are in sentQueue.
            // An all-type-5 batch passes a cap of 200 polls, a mixed one 400, and any other batch
            // goes through waitSendReady. The send below proceeds whatever the wait returns.
            if(waitCount<50&&!settings.canSend()&&sentQueue.size()<30)
            {
              step=2504;
              if((phone.logLevel>=5))
              {
                phone.log(5,"WARNING, waiting for tunnel send state");
              }
              waitCount=waitCount+1;
              if(j==2)
              {
                awaitSendSlot(200);
              }
              else if(j==1)
              {
                awaitSendSlot(400);
              }
              else
              {
                waitSendReady();
              }
            }
            else if(waitCount>0)
            {
              // No wait was needed this pass, so waitCount decays by half.
              waitCount=waitCount/2;
            }

            step=2505;
            //if it might be time for caching
            if(phone.activityLevel()>=phone.cachingThreshold&&
                j>=2&&
                k<=20&&
                sendStartTime!=0&&
                (PhoneCore.now()-sendStartTime)<10L&&
                (PhoneCore.now()-sendStartTime)>=0L)
            {
              // Holds the batch when activity is at or above cachingThreshold, all new packets are
              // type 5 (j is 2), there are at most 20 packets, and the last send ended 0 to 9 ms
              // ago. Also needed: fewer than cacheLimit bytes queued and no delay in the last 60 s
              // (or the clock went back). For example, with cacheLimit 1000, five 160-byte packets
              // (800) are held, but seven (1120) are sent.
              if(getCachedBytes()<cacheLimit&&
                  (phone.lastDelayTime==0L||
                      (PhoneCore.now()-phone.lastDelayTime)>=60000L||
                      (PhoneCore.now()-phone.lastDelayTime)<0L)&&
                  true)
              {
                step=2506;
                // freshStart 0 makes the next pass skip both the empty-queue wait and the
                // sentQueue clear, so after a 3 ms pause it appends to the held packets.
                freshStart=0;
                if(phone.logLevel>=9)
                {
                  phone.log(9,
                      "EVENT, kkkkkk caching on send "+PhoneCore.intToString(getCachedBytes()));
                }
                phone.pause(3L);
                continue;
              }
            }

            step=7;
            //send outgoing buffers as needed
            joinedSize=0;
            freshStart=1;
            joinSend=0;
            for(j=0;j<k;j=j+1)
            {
              step=8;
              packet=(DataPacket)sentQueue.get(j);
              step=8001;

              //skip empty entries
              if(packet==null)
              {
                // A null entry is only logged; it leaves the buffer and the last socket and type
                // unchanged.
                step=9;
                if((phone.logLevel>=4))
                {
                  phone.log(4,"WARNING, sender buff null");
                }
              }
              else
              {
                step=8002;
                //skip rtp if overdelay
                if(delayedSend!=0&&
                    (packet.type==5||packet.type==6))
                {
                  // The skipped packet is not copied; it is discarded when sentQueue is cleared at
                  // the end of the pass.
                  if((phone.logLevel>=9))
                  {
                    phone.log(9,"WARNING, skip rtp on bigdelay");
                  }
                }
                else
                {
                  step=8003;
                  //if it cant join this send
                  if(joinedSize>0&&
                      (lastSocket!=packet.socket||
                          lastType!=packet.type||
                          (phone.doubleSendMode>0&&lastType==5)||
                          (settings.callType<2&&(packet.length+joinedSize+8)>phone.maxPacketSize)||
                          (settings.callType>=2&&(packet.length+joinedSize+12)>baseSize)) &&
                          true)
                  {
                    // Flushes workBuffer before adding this packet when the socket or type
                    // changes, when doubleSendMode sends type 5 packets one per buffer, or when
                    // the packet would pass the size limit. The limit is phone.maxPacketSize with
                    // 8 bytes spare for callType below 2, otherwise baseSize with 12. At callType
                    // 2 with 2000 bytes joined, a 170-byte packet gives 2182 > 2176, so the buffer
                    // is flushed first.
                    step=8004;
                    sendTime=PhoneCore.now();

                    //send what is there
                    joinSend=1;
                    timedSend(lastSocket,lastType,workBuffer,joinedSize);

                    //note if it took too long
                    if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
                    {
                      if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                      {
                        delayedSend=1;
                      }
                      phone.lastDelayTime=PhoneCore.now();
                      if((phone.logLevel>=5))
                      {
                        phone.log(5,
                            "WARNING,delayed oop sender Send1 "+
                            PhoneCore.longToString((PhoneCore.now()-sendTime)));
                      }
                    }
                    // Only the first send of a buffer counts in bytesSent; repeat and filler sends
                    // are not added.
                    PhoneCore.bytesSent=
                        PhoneCore.bytesSent+joinedSize;

                    step=8005;
                    //if double send is enabled
                    if(phone.doubleSendMode>0&&lastType==5&&
                        joinedSize>20&&joinedSize<611&&
                        (phone.lastDelayTime==0L||
                            (PhoneCore.now()-phone.lastDelayTime)>60000L||
                            (PhoneCore.now()-phone.lastDelayTime)<0L)&&
                        true)
                    {
                      // Sends the same type 5 buffer a second time when doubleSendMode is on, the
                      // buffer is 21 to 610 bytes, and no delay was recorded in the last 60 s.
                      step=8006;
                      //send it again
                      sendTime=PhoneCore.now();
                      if((phone.debugLevel>=10))
                      {
                        phone.log(9,"EVENT,tttttuuuuu double send b");
                      }
                      timedSend(lastSocket,lastType,workBuffer,joinedSize);
                      if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
                      {
                        if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                        {
                          delayedSend=1;
                        }
                        phone.lastDelayTime=PhoneCore.now();
                        if((phone.logLevel>=5))
                        {
                          phone.log(5,
                              "WARNING,delayed oop sender Send2 "+
                              PhoneCore.longToString((PhoneCore.now()-sendTime)));
                        }
                      }
                    }
                    else if(

                        phone.doubleSendMode<1&&
                            settings.quality>=100&&
                            phone.redundancyMode<1&&
                            lastType==5&&
                            joinedSize>20&&
                            joinedSize<611&&
                            settings.callType<=5&&
                            settings.connectivity>0&&
                            settings.scaledDelay()>1400&&
                            (phone.randomBetween(0,100)>93||
                                (settings.connectivity>1&&phone.randomBetween(0,100)>85))&&
                            (phone.lastDelayTime==0L||
                                (PhoneCore.now()-phone.lastDelayTime)>60000L||
                                (PhoneCore.now()-phone.lastDelayTime)<0L)&&
                            pendingQueue.isEmpty()&&
                            true)
                    {
                      // Without doubleSendMode, a 21 to 610 byte type 5 buffer may be repeated at
                      // random. This needs quality at least 100, redundancy off, callType 5 or
                      // less, positive connectivity, scaledDelay above 1400, nothing pending and
                      // no recent delay. The random test passes more often when connectivity is
                      // above 1.
                      step=8007;
                      //send it again
                      sendTime=PhoneCore.now();
                      if((phone.debugLevel>=10))
                      {
                        phone.log(9,"EVENT,tttttuuuuu double send c");
                      }
                      timedSend(lastSocket,lastType,workBuffer,joinedSize);
                      if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
                      {
                        if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                        {
                          delayedSend=1;
                        }
                        phone.lastDelayTime=PhoneCore.now();
                        if((phone.logLevel>=5))
                        {
                          phone.log(5,
                              "WARNING,delayed oop sender Send2 "+
                              PhoneCore.longToString((PhoneCore.now()-sendTime)));
                        }
                      }
                    }
                    //start a new buffer
                    joinedSize=0;
                  }

                  step=8008;
                  //update remember vars
                  lastSocket=packet.socket;
                  // The first packet of a new buffer sets the socket and type that the whole
                  // buffer is sent with.
                  lastType=packet.type;

                  //add a separator before this packet
                  if(joinedSize>0)
                  {
                    step=8009;
                    // Two separator bytes go between joined packets but not before the first one,
                    // which is why the join limits keep spare bytes.
                    workBuffer[joinedSize]=2;
                    joinedSize=joinedSize+1;
                    workBuffer[joinedSize]=30;
                    joinedSize=joinedSize+1;
                  }

                  step=8010;
                  // Copies exactly packet.length bytes. The length is then zeroed to mark the
                  // packet as consumed.
                  System.
                      arraycopy(
                          packet.data,
                          0,
                          workBuffer,
                          joinedSize,
                          packet.length);

                  //note sending more bytes now
                  joinedSize=
                      joinedSize+packet.length;

                  //mark the packet as consumed
                  packet.length=0;

                  //check if packet seems too old to send
                  if(delayedSend==0&&(PhoneCore.now()-packet.timestamp)>900L)
                  {
                    // A packet queued more than 900 ms ago marks the pass as delayed. Later type 5
                    // and 6 packets are then dropped, and a final type 5 or 6 buffer is not sent.
                    step=8011;
                    delayedSend=1;
                    phone.lastDelayTime=PhoneCore.now();
                    if((phone.logLevel>=5))
                    {
                      phone.log(5,
                          "WARNING,delayed oop for buff item a "+
                          PhoneCore.longToString((PhoneCore.now()-packet.timestamp))+
                          " "+PhoneCore.intToString(k));
                    }
                  }
                }
              }
            }
            // From here lastSocket and lastType describe the buffer still in workBuffer, if
            // joinedSize is above 0.
            packet=null;

            step=8012;
            //if it needs to be sent, send it
            if(joinedSize>0&&
                (delayedSend==0||(lastType!=5&&lastType!=6)))
            {
              // Sends what is left, unless the pass is delayed and the buffer holds type 5 or 6
              // data; such a buffer is dropped.
              step=8013;
              sendTime=PhoneCore.now();

              //send what is there
              timedSend(lastSocket,lastType,workBuffer,joinedSize);

              //note if it took too long
              if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
              {
                if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                {
                  delayedSend=1;
                }
                phone.lastDelayTime=PhoneCore.now();
                if((phone.logLevel>=5))
                {
                  phone.log(5,
                      "WARNING,delayed oop sender Send3 "+
                      PhoneCore.longToString((PhoneCore.now()-sendTime)));
                }
              }
              // As with the mid-batch flush, only this first send is counted.
              PhoneCore.bytesSent=
                  PhoneCore.bytesSent+joinedSize;

              //if double send is enabled
              if(joinSend==0&&phone.doubleSendMode>0&&lastType==5&&
                  joinedSize>20&&joinedSize<611&&
                  (phone.lastDelayTime==0L||
                      (PhoneCore.now()-phone.lastDelayTime)>60000L||
                      (PhoneCore.now()-phone.lastDelayTime)<0L)&&
                  true)
              {
                // Same repeat rules as after a mid-batch flush, but only when joinSend is 0, so
                // the whole batch went out in this one buffer.
                step=8014;
                //send it again
                sendTime=PhoneCore.now();
                if((phone.debugLevel>=10))
                {
                  phone.log(9,"EVENT,tttttuuuuu double send e");
                }
                timedSend(lastSocket,lastType,workBuffer,joinedSize);
                if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
                {
                  if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                  {
                    delayedSend=1;
                  }
                  phone.lastDelayTime=PhoneCore.now();
                  if((phone.logLevel>=5))
                  {
                    phone.log(5,
                        "WARNING,delayed oop sender Send2 "+
                        PhoneCore.longToString((PhoneCore.now()-sendTime)));
                  }
                }
              }
              else if(

                  joinSend==0&&
                      phone.doubleSendMode<1&&
                      settings.quality>=100&&
                      phone.redundancyMode<1&&
                      lastType==5&&
                      joinedSize>20&&
                      joinedSize<611&&
                      settings.callType<=5&&
                      settings.connectivity>0&&
                      settings.scaledDelay()>1400&&
                      (phone.randomBetween(0,100)>93||
                          (settings.connectivity>1&&phone.randomBetween(0,100)>85))&&
                      (phone.lastDelayTime==0L||
                          (PhoneCore.now()-phone.lastDelayTime)>60000L||
                          (PhoneCore.now()-phone.lastDelayTime)<0L)&&
                      pendingQueue.isEmpty()&&
                      true)
              {
                // Same random repeat rules as after a mid-batch flush, again limited to a batch
                // sent as one buffer.
                step=8015;
                //send it again
                sendTime=PhoneCore.now();
                if((phone.debugLevel>=10))
                {
                  phone.log(10,"EVENT,tttttuuuuu double send f");
                }
                timedSend(lastSocket,lastType,workBuffer,joinedSize);
                if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
                {
                  if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                  {
                    delayedSend=1;
                  }
                  phone.lastDelayTime=PhoneCore.now();
                  if((phone.logLevel>=5))
                  {
                    phone.log(5,
                        "WARNING,delayed oop sender Send2 "+
                        PhoneCore.longToString((PhoneCore.now()-sendTime)));
                  }
                }
              }
              else if(
                  lastType==5&&
                      delayedSend==0&&
                      settings.quality>=70&&
                      (phone.lastDelayTime==0L||
                          (PhoneCore.now()-phone.lastDelayTime)>60000L||
                          (PhoneCore.now()-phone.lastDelayTime)<0L)&&
                      pendingQueue.isEmpty()&&
                      true)
              {
                // Otherwise counts passes toward the next filler send. A pass counts only for an
                // undelayed type 5 send with quality at least 70, nothing pending and no delay in
                // the last 60 s.
                step=8016;
                //periodically send a filler packet
                fillerPasses=fillerPasses+1;
                // This is an equality test. When fillerPasses reaches fillerInterval, a filler
                // goes out and the counter restarts at 0.
                if(fillerPasses==fillerInterval)
                {
                  step=8400;
                  fillerPasses=0;
                  if(settings.quality>=110)
                  {
                    // Higher quality picks a shorter interval and low connectivity stretches it.
                    // For example, quality 100 and connectivity 0 with a draw of 10 give 60
                    // passes.
                    fillerInterval=phone.randomBetween(1,8);
                  }
                  else if(settings.quality>=100)
                  {
                    fillerInterval=phone.randomBetween(1,14);
                  }
                  else if(settings.quality>=85)
                  {
                    fillerInterval=phone.randomBetween(1,20);
                  }
                  else
                  {
                    fillerInterval=phone.randomBetween(1,30);
                  }
                  if(settings.connectivity<1)
                  {
                    fillerInterval=
                        fillerInterval*6;
                  }
                  else if(settings.connectivity<2)
                  {
                    fillerInterval=
                        fillerInterval*3;
                  }
                  //pick the filler packet size
                  step=8401;
                  // The first draw picks the size range: above 95 gives 1 to 1450 bytes, 79 to 95
                  // gives 690 to 1450, below 4 gives 1 to 100, and anything else gives 1 to 14.
                  fillerSize=phone.randomBetween(1,100);
                  if(fillerSize>95)
                  {
                    fillerSize=phone.randomBetween(1,1450);
                  }
                  else if(fillerSize>78)
                  {
                    fillerSize=phone.randomBetween(690,1450);
                  }
                  else if(fillerSize<4)
                  {
                    fillerSize=phone.randomBetween(1,100);
                  }
                  else
                  {
                    fillerSize=phone.randomBetween(1,14);
                  }

                  step=8402;
                  // Any non-zero callType overrides both choices: size 1 to 14 and interval 1 to
                  // 80, with no connectivity multiplier.
                  if(settings.callType!=0)
                  {
                    fillerSize=phone.randomBetween(1,14);
                    fillerInterval=phone.randomBetween(1,80);
                  }

                  // With backoffLevel above 1, callType below 2, nothing pending and a random draw
                  // above 84, the filler waits for a sleep of 1 or 0 ms. Otherwise the filler is
                  // only logged before it goes out.
                  if(settings.backoffLevel>1&&
                      phone.randomBetween(0,100)>84&&
                      settings.callType<2&&
                      pendingQueue.isEmpty()&&
                      true)
                  {
                    step=8403;
                    //short pause before the filler packet
                    if(phone.randomBetween(0,100)>50)
                    {
                      if((phone.debugLevel>=9))
                      {
                        phone.log(10,
                            "EVENT,tttttuuuuu send fk packet delayed 1 "+PhoneCore.intToString(
                                fillerSize));
                      }
                      sleep(1);
                    }
                    else
                    {
                      if((phone.debugLevel>=9))
                      {
                        phone.log(10,
                            "EVENT,tttttuuuuu send fk packet delayed 0 "+PhoneCore.intToString(
                                fillerSize));
                      }
                      sleep(0);
                    }
                  }
                  else
                  {
                    if((phone.debugLevel>=9))
                    {
                      phone.log(10,
                          "EVENT,tttttuuuuu send fk packet "+PhoneCore.intToString(
                              fillerSize));
                    }
                  }

                  step=807;
                  sendTime=PhoneCore.now();
                  //mix payload with some changing data
                  mixStart=phone.randomBetween(6,10);
                  mixStep=phone.randomBetween(1,20);
                  for(j=mixStart;j<fillerSize;j=j+mixStep)
                  {
                    fillerData[j]=(byte)phone.random.nextInt();
                  }

                  //send the filler packet
                  fillerSize=fillerSize+5;
                  // Sends fillerSize+5 bytes from index 0, fixed header included, as type 15 on
                  // the last socket used; a drawn size of 10 sends 15 bytes.
                  timedSend(lastSocket,15,
                      fillerData,fillerSize);

                  //note if it took too long
                  step=8405;
                  if(((PhoneCore.now()-sendTime)>400)&&!settings.creating)
                  {
                    step=8407;
                    if(delayedSend==0&&(PhoneCore.now()-sendTime)>800)
                    {
                      delayedSend=1;
                    }
                    phone.lastDelayTime=PhoneCore.now();
                    if((phone.logLevel>=5))
                    {
                      phone.log(5,
                          "WARNING,delayed oop sender Send5 "+
                          PhoneCore.longToString((PhoneCore.now()-sendTime)));
                    }
                  }
                }
              }
            }

            // sentQueue is emptied after every completed pass. Only the caching branch's continue
            // skips this step.
            step=8018;
            //clear sent
            sentQueue.clear();

            step=16;

          }
        }
        catch(Throwable e)
        {
          // Logs the failing step. The short sleep keeps a repeating failure from spinning, and
          // then all queued and held packets are dropped.
          phone.logException(3,"tsenderthread "+PhoneCore.intToString(step),e);
          if(!stopRequested)
          {
            PhoneCore.sleepMillis(20L);
          }

          //clear buffs
          clearQueues();
          try
          {
            sentQueue.clear();
          }
          catch(Throwable e1)
          {;}
        }
      }
      // Once the loop ends, sets stopRequested and wakes anything still waiting on pendingQueue.
      requestStop();
    }
    catch(Throwable e)
    {
      PhoneCore.logFatal("FATALCATCH: jhfsd56gf");
    }
    // Reached after the loop and also after the outer catch, so running is cleared either way.
    running=false;
  }


}
