/*
 * Runs a low-priority background thread that hands queued log entries to the owner's writeLog one
 * at a time. Producers call enqueue, which drops entries when the queue grows too long. The thread
 * blocks in take on the queue's monitor until enqueue or wakeUp notifies it. requestStop sets the
 * stop flag and wakes the thread, which then ends its loop.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogWriter extends Thread
{

  /**
   * Shared between producer threads and the writer thread; every wait and notify uses this list as
   * the monitor.
   */
  public List logQueue = null;
  public List backlog = null;
  boolean stopRequested = false; //set this to true from stop
  /**
   * Once true, enqueue ignores new entries and take stops waiting.
   */
  boolean finished = false;
  PhoneCore owner = null;
  int defaultTimeout = 6000;
  boolean running = false;
  long lastOverflowTime = 0;

  public LogWriter(PhoneCore owner)
  {
    this.owner = owner;
    logQueue = Collections.synchronizedList(new LinkedList());
    backlog = Collections.synchronizedList(new LinkedList());
  }

  public void requestStop()
  {
    try
    {
      this.stopRequested = true;
      wakeUp();
    }
    catch (Throwable err)
    {
    }
  }

  public void wakeUp()
  {
    try
    {
      if (this.logQueue != null)
      {
        synchronized (this.logQueue)
        {
          this.logQueue.notifyAll();
        }
      }
    }
    catch (Throwable err)
    {
    }
  }

  /**
   * Called only from run, so owner.writeLog executes on the writer thread, never on the thread
   * that called enqueue.
   */
  void writeEntry(LogEntry item)
  {
    owner.writeLog(item.level, item.message, item.urgent);
  }

  public void enqueue(LogEntry what)
  {
    if (this.logQueue == null
      || what == null
      || this.finished)
    {
      return;
    }

    // Example: compactLog off and logLevel 7 give limitScale 3, so a level 0 entry is dropped only
    // once more than 6000 entries wait.
    int limitScale = 1;

    if (!PhoneCore.compactLog) limitScale++;
    if (owner.logLevel > 5) limitScale++;

    // limitScale (1 to 3) multiplies the limits. At 1: levels 0 and 1 overflow above 2000 queued, levels
    // 2 to 4 above 1500, levels above 5 above 1000. Level 5 never overflows.
    boolean overflow
      = (this.logQueue.size() > (1000))
      && ((what.level <= 1 && this.logQueue.size() > (2000 * limitScale))
      || (what.level > 1
         && what.level < 5
         && this.logQueue.size() > (1500 * limitScale))
      || (what.level > 5
         && this.logQueue.size() > (1000 * limitScale)));

    if (overflow)
    {
      // The caller's entry itself is rewritten into a level 2 warning, so while the queue stays
      // over its limit at most one warning per 60 seconds goes through and every other overflowing
      // entry is dropped.
      long now = PhoneCore.now();
      if (lastOverflowTime == 0
        || now - lastOverflowTime > 60000L)
      {

        lastOverflowTime = now;
        what.level = 2;
        what.message = "WARNING, log queue overflow";
      }
      else
      {
        return;
      }
    }

    // Adding and notifying under the same monitor that take waits on keeps a waiting writer from
    // missing the new entry.
    synchronized (this.logQueue)
    {
      this.logQueue.add(what);
      this.logQueue.notifyAll();
    }
  }

  /**
   * Blocks until an entry is queued or the writer has finished or is asked to stop. Returns null
   * only then or on error.
   */
  public LogEntry take()
  {
    try
    {
      if (this.logQueue == null)
      {
        return null;
      }

      synchronized (this.logQueue)
      {
        // The condition is rechecked after each wakeup, since notifyAll also fires for stop
        // requests.
        while ((this.logQueue.isEmpty())
          && !finished && !stopRequested)
        {
          this.logQueue.wait();
        }

        if (!this.logQueue.isEmpty())
        {
          return (LogEntry) this.logQueue.remove(0);
        }
      }
    }
    catch (Throwable err)
    {
      owner.logError(3, "LoggerGetData", err);
    }
    return null;
  }

  @Override
  public void run()
  {
    int writtenCount = 0;

    try
    {
      this.owner.registerThread("Logger");
      ThreadUtil.initThread();

      writtenCount = 0;
      LogEntry entry = null; //message
      try
      {
        setPriority(MIN_PRIORITY);
      }
      catch (Throwable e)
      {
      }
      running = true;
      while (!finished)
      {
        // After stop is seen, take no longer waits, so at most one more entry is written before
        // the loop ends; anything still queued stays there.
        if (stopRequested)
        {
          finished = true;
        }

        try
        {
          entry = this.take();

          if (entry != null)
          {
            writeEntry(entry);
            writtenCount++;
            // Every 1001 writes the thread pauses about a millisecond so a long backlog does not
            // hold the CPU.
            if (writtenCount > 1000)
            {
              writtenCount = 0;
              Thread.sleep(0);
              // minimal pause to allow scheduler do its work
              Thread.sleep(1);
            }
            continue; // no wait
          }

          // Reached only when take returned null, that is on stop or an error; the short sleep
          // keeps the loop from spinning.
          writtenCount = 0;
          Thread.sleep(10);
        }
        catch (Throwable ex)
        {
          // On any error both queues are emptied, losing every pending entry, after a 20 ms pause
          // unless a stop is pending.
          if (!stopRequested)
          {
            PhoneCore.sleepMs(20);
          }
          // free all allocations
          clearQueues();
        }

      }
      this.requestStop(); //set flags

    }
    catch (Throwable e)
    {
      PhoneCore.printDebug("FATALCATCH: y4f35344r");
    }
    running = false;
  }

  /**
   * Errors are swallowed here because this runs from the writer loop's error path.
   */
  void clearQueues()
  {
    try
    {
      if (!backlog.isEmpty())
      {
        backlog.clear();
      }
      if (!logQueue.isEmpty())
      {
        synchronized (logQueue)
        {
          logQueue.clear();
        }
      }
    }
    catch (Throwable err)
    {
    }
  }
}
