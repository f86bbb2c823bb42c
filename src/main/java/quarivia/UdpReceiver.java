package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives UDP datagrams on owner.localPort on its own thread and passes each non-empty one, as a
 * string, to handleMessage.
 */
public class UdpReceiver extends Thread
{

  boolean stopped = false;
  byte[] buffer = null;
  DatagramSocket socket = null;
  DatagramPacket packet = null;
  PhoneCore owner = null;

  public UdpReceiver(PhoneCore owner)
  {
    this.owner = owner;
  }

  public boolean open()
  {
    try
    {
      this.socket = new DatagramSocket(owner.localPort);
      this.buffer = new byte[3800];
      this.packet = new DatagramPacket(this.buffer, this.buffer.length - 100);

      start();
      return true;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public void close()
  {
    this.stopped = true;
    if (this.socket != null)
    {
      this.socket.close();
    }
  }

  @Override
  public void run()
  {
    try
    {
      ThreadUtil.initThread();

      while (!stopped)
      {
        // Each read takes at most 3600 bytes of the 3800-byte buffer. close() ends the loop by
        // closing the socket, which makes receive throw; any other error is reported and the
        // next datagram is read.
        try
        {
          this.packet.setData(this.buffer, 0, this.buffer.length - 200);
          this.packet.setLength(this.buffer.length - 200);
          this.socket.receive(this.packet);
          if ((this.packet != null)
            && (this.packet.getLength() > 0))
          {
            handleMessage(PhoneCore.bytesToString(this.packet.getData(), 0, this.packet.getLength()));
          }
        }
        catch (Throwable e)
        {
          if (this.socket.isClosed())
          {
            break;
          }
          owner.logError(3, "udp receiver", e);
        }
      }

    }
    catch (Throwable e)
    {
    }
  }

  // override to process the received datagrams
  public void handleMessage(String mess)
  {

  }
}
