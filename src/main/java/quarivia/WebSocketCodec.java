/*
 * Answers an HTTP WebSocket upgrade request and then translates between WebSocket frames and raw
 * payload bytes. parseReceived takes each received chunk: before the handshake it builds the 101
 * response, afterwards it decodes one frame into the caller's buffer, keeping partial input in
 * cacheBuffer until later chunks complete it. Replies the codec needs sent, such as the handshake
 * answer, a pong or a close frame, are left in responseText and flagged for the caller, and the
 * next parseReceived call clears that flag. buildSendFrame wraps outgoing payloads in place, and
 * state tracks the connection from handshake to closed.
 */
package quarivia;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import java.util.Base64;

public class WebSocketCodec
{
  PhoneCore host = null;
  /**
   * Opcodes 0 to 10 are compared against the low four bits of a frame's first byte.
   */
  public static final int OPCODE_CONTINUATION = 0;
  public static final int OPCODE_RESERVED_F0 = 0xf0;
  public static final int OPCODE_RESERVED_F1 = 0xf1;
  public static final int OPCODE_RESERVED_F2 = 0xf2;
  public static final int OPCODE_TEXT = 1;
  public static final int OPCODE_BINARY = 2;
  public static final int OPCODE_PING = 9;
  public static final int OPCODE_PONG = 10;
  public static final int OPCODE_RESERVED_F3 = 0xf3;
  public static final int OPCODE_CLOSE = 8;
  /**
   * Caps one received chunk, the chunk joined with cached bytes, and the cache's usable capacity.
   */
  public static final int MAX_BUFFER_SIZE = 10000;
  public static final int MIN_BUFFER_SIZE = 256;
  /**
   * 0 before the handshake, 1 open, 2 after a close frame, 3 closing, 4 closed; parseReceived
   * returns -1 at 2 and -2 from 3 on.
   */
  public int state = 0;
  /**
   * 0 marks a handshake or caching error, 1 success.
   */
  int handshakeStatus = -1; // handshake not started
  /**
   * Bytes held in cacheBuffer waiting to be joined with the next chunk; bufferCapacity is the
   * usable size, and the array is 256 bytes longer.
   */
  int cachedLength = 0;
  int bufferCapacity = 0;
  byte[] cacheBuffer = null;
  /**
   * Set when responseText holds bytes the caller should send back; cleared at the start of every
   * parseReceived call.
   */
  boolean responseReady = false;
  String responseText = "";
  boolean echoInput = false;
  /**
   * True means incoming frames carry a mask key and outgoing frames go out unmasked; false
   * reverses both.
   */
  boolean expectMasked = true;
  static int instanceCounter = 0;
  /**
   * Taken from the static counter at construction and appended to trace lines to tell connections
   * apart.
   */
  int connectionId = 0;
  boolean receiving = false;
  int lastError = 0;
  /**
   * The same fixed key masks every outgoing masked frame.
   */
  byte[] maskKey = null;
  /**
   * Set by parsePayloadLength: 2 for a 16-bit extended length, otherwise 0; parseReceived uses it
   * to locate the mask key and payload.
   */
  int extLengthBytes = 0;

  public WebSocketCodec(PhoneCore host)
  {
    this.host = host;
    instanceCounter++;
    this.connectionId = instanceCounter;
    maskKey = new byte[4];
    maskKey[0] = 0x12;
    maskKey[1] = 0x34;
    maskKey[2] = 0x56;
    maskKey[3] = 0x78;
  }

  /**
   * Levels 0 and 1 are always logged, higher ones only up to host.traceLevel. Example: with
   * traceLevel 5, level 1 is logged plain, level 4 gets the connection suffix, level 6 is dropped.
   */
  void log(int level, String s)
  {
    if (host == null
      || (level > 1 && level > host.traceLevel))
    {
      return;
    }
    if (level < 2
      && host.traceLevel <= 5)
    {
      host.putLog(level, s);
      return;
    }
    host.putLog(level,
      s + " [websock " + PhoneCore.toStr(connectionId) + "]");
  }

  /**
   * With closeFully false, only the cache and pending reply are reset and the state is marked
   * closing, keeping the array. True also drops the array and moves to 4, after which close does
   * nothing.
   */
  void close(boolean closeFully)
  {
    try
    {
      if (state >= 4)
      {
        return;
      }
      state = 3; // closing
      responseReady = false;
      cachedLength = 0;
      bufferCapacity = 0;
      responseText = "";
      if (!closeFully)
      {
        return;
      }
      if (host.logLevel >= 6)
      {
        log(6, "WARNING, (websocket) closing");
      }
      state = 4; // closed
      cacheBuffer = null;
    }
    catch (Throwable e)
    {
      host.reportError(3, "websocket.Close (" + PhoneCore.toStr(lastError) + ")", e);
    }
  }

  /**
   * ByteBuffer reads big-endian, the network order frame lengths use, and the result is signed.
   */
  short readShort(byte[] data, int offset, int length)
  {
    ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
    return bb.getShort();
  }

  /**
   * Returns the two big-endian bytes of value.
   */
  byte[] shortToBytes(short value)
  {
    ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
    return bb.putShort(value).array();
  }

  /**
   * Writes value big-endian at offset and offset+1; a length such as 40000 cast to short keeps its
   * bytes 0x9C 0x40.
   */
  void writeShort(short value, byte[] out, int offset)
  {
    ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
    bb.putShort(value);
    System.arraycopy(bb.array(), 0, out, offset, 2);
  }

  /**
   * Example: a second byte of 0xFE has the mask bit set and a 7-bit length of 126, so bytes 2 and
   * 3 hold the length; 0x01 0x2C gives 300 with extLengthBytes 2. Values up to 125 are returned as
   * they are.
   */
  int parsePayloadLength(byte[] data, int dataLength)
  {
    int length = (data[1] & 0x7f);
    extLengthBytes = 0;
    // Returns 0 when the extended length bytes have not all arrived yet.
    if ((length == 126 && dataLength < 4)
      || (length == 127 && dataLength < 10))
    {
      if (host.logLevel >= 5)
      {
        log(5, "WARNING, (websocket) payload error a " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(dataLength));
      }
      return 0;
    }
    if (length == 127
      && (data[3] & 0x80) != 0)
    {
      if (host.logLevel >= 5)
      {
        log(5, "WARNING, (websocket) payload error b " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(dataLength));
      }
      return -1;
    }

    if (length == 126)
    {
      extLengthBytes = 2;
      length = readShort(data, 2, extLengthBytes);
    }
    else if (length == 127)
    {
      //dont support 64bit mode
      if (host.logLevel >= 5)
      {
        log(5, "WARNING, (websocket) no 64bit mode");
      }
      return 0;
    }
    return length;
  }

  /**
   * getResponse yields the text only while this flag is set.
   */
  public boolean isResponseReady()
  {
    return responseReady;
  }

  public String getResponse()
  {
    if (!responseReady)
    {
      return "";
    }
    return responseText;
  }

  public void clearResponse()
  {
    responseReady = false;
    responseText = "";
  }

  public void enableEcho()
  {
    this.echoInput = true;
  }

  // skips the handshake and expects unmasked incoming frames
  public void setServerMode()
  {
    // The handshake counts as done, so the next chunks are decoded as frames at once.
    state = 1;
    handshakeStatus = 1;
    expectMasked = false;
  }

  /**
   * Appends length bytes of input to cacheBuffer and grows it as needed. Returns false on empty
   * input or when the total would exceed MAX_BUFFER_SIZE. The array is always 256 bytes longer
   * than bufferCapacity.
   */
  boolean cacheInput(byte[] input, int length)
  {
    int newsize = 0;
    if (length < 1
      || input == null)
    {
      if (host.logLevel >= 5)
      {
        log(5, "WARNING, (websocket) cache no input");
      }
      return false;
    }
    if (length + cachedLength > MAX_BUFFER_SIZE)
    {
      if (host.logLevel >= 5)
      {
        log(5, "WARNING, (websocket) cache buff overflow1");
      }
      return false;
    }

    // bufferCapacity is 0 whenever cacheBuffer is null in this class, so the first array has 512
    // usable bytes plus 256 slack; length 100 gives newsize 228, raised to 512.
    if (cacheBuffer == null)
    {
      newsize = length + 128;
      if (bufferCapacity < MIN_BUFFER_SIZE)
      {
        newsize = MIN_BUFFER_SIZE * 2;
      }
      if (newsize > MAX_BUFFER_SIZE)
      {
        newsize = MAX_BUFFER_SIZE;
      }
      cacheBuffer = new byte[newsize + 256]; //null safe
      bufferCapacity = newsize;
    }

    // Grows when fewer than 64 spare bytes would remain; 500 cached plus 100 new exceeds 512, so
    // newsize becomes 856 and the array 1112.
    if (length + cachedLength + 64 > bufferCapacity)
    {
      newsize = length + cachedLength + 256;
      if (newsize < MIN_BUFFER_SIZE * 2)
      {
        newsize = MIN_BUFFER_SIZE * 4;
      }
      if (newsize > MAX_BUFFER_SIZE)
      {
        newsize = MAX_BUFFER_SIZE;
      }

      // backup old buffer
      byte[] cached = new byte[cachedLength];
      if (cachedLength > 0)
      {
        System.arraycopy(cacheBuffer, 0, cached, 0, cachedLength);
      }

      // When parseReceived re-caches cacheBuffer itself, input would vanish with the old array, so
      // it is copied before reallocating.
      byte[] inputCopy = null;
      // backup the input
      if (input == cacheBuffer)
      {
        inputCopy = new byte[length];
        if (length > 0)
        {
          System.arraycopy(input, 0, inputCopy, 0, length);
        }
      }
      // null the old
      cacheBuffer = null;

      cacheBuffer = new byte[newsize + 256]; //null safe
      bufferCapacity = newsize;
      if (cachedLength > 0)
      {
        System.arraycopy(cached, 0, cacheBuffer, 0, cachedLength);
      }

      // restore the input
      if (inputCopy != null)
      {
        if (length > 0)
        {
          System.arraycopy(inputCopy, 0, cacheBuffer, cachedLength, length);
        }
      }
      else
      {
        if (length > 0)
        {
          System.arraycopy(input, 0, cacheBuffer, cachedLength, length);
        }
      }
    }
    else if (length > 0)
    {
      System.arraycopy(input, 0, cacheBuffer, cachedLength, length);
    }
    cachedLength += length;
    return true;
  }

  /**
   * Decodes one received chunk in place. Returns the payload length, with a zero byte after it in
   * buffer; length unchanged for an HTTP response; 0 when more input is needed or nothing is meant
   * for the caller; -1 on error; -2 once closed. Partial headers and frames, and the bytes after a
   * frame, are cached and joined with the next call.
   */
  public int parseReceived(byte[] buffer, int length)
  {
    try
    {
      if (host.logLevel >= 9)
      {
        log(9, "EVENT, (websocket) processing recv " + PhoneCore.toStr(length));
      }
      byte[] dataIn = null;

      int inputLength = length;
      String version = "";
      byte[] tmpbuff = null;
      int i = 0;
      int pos = 0;
      int opcode = 0;
      int payloadLength = 0;

      if (receiving)
      {
        receiving = false;
      }

      if (state >= 3 /*closed or err*/)
      {
        return -2;
      }

      // A reply from the previous call stays in responseText but is no longer flagged, so the
      // caller must fetch it before calling again.
      responseReady = false;
      if (state >= 2) // websocket conn closed
      {
        if (host.logLevel >= 5)
        {
          log(5, "WARNING, (websocket) recv on closed");
        }
        return -1;
      }

      if (length < 1
        || buffer == null)
      {
        if (host.logLevel >= 5)
        {
          log(5, "WARNING, (websocket) no input");
        }
        return 0;
      }
      // A single chunk of 10000 bytes or more is refused before any caching.
      if (length >= MAX_BUFFER_SIZE)
      {
        if (host.logLevel >= 5)
        {
          log(5, "WARNING, (websocket) too big input");
        }
        return -1;
      }

      dataIn = buffer;
      // Earlier partial data is joined with the new chunk and parsing runs on cacheBuffer;
      // cachedLength drops to 0 because the joined bytes are consumed now, and any remainder is
      // cached again below.
      if (this.cachedLength > 0
        && this.cacheBuffer != null)
      {
        // If the join would be too large, the old cached bytes are discarded and the new chunk is
        // parsed alone.
        if (length + cachedLength >= MAX_BUFFER_SIZE)
        {
          if (host.logLevel >= 5)
          {
            log(5, "WARNING, (websocket) recv buffer overflow " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength) + " " + PhoneCore.toStr(MAX_BUFFER_SIZE) + " ");
          }
          cachedLength = 0;
        }
        else
        {
          if (host.logLevel >= 6)
          {
            log(6, "EVENT, (websocket) load cache " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength));
          }

          if (!this.cacheInput(dataIn, length))
          {
            this.cachedLength = 0;
            return -1;
          }
          length = this.cachedLength;
          dataIn = cacheBuffer;
          this.cachedLength = 0; // will use it
        }
      }

      if (length > 9
        && dataIn[0] == 72
        && dataIn[1] == 84
        && dataIn[2] == 84
        && dataIn[3] == 80 // "HTTP" RESPONSE
        && dataIn[4] == 47
        && dataIn[8] == 32)
      {
        return length; // pass the http response through unprocessed
      }


      // The chunk must begin with GET and contain the blank line ending the headers; shorter or
      // unfinished requests are cached until more arrives.
      if (state <= 0)
      {
        if (length < 4)
        {
          if (host.logLevel >= 6)
          {
            log(6, "EVENT, (websocket) caching a " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength));
          }
          if (!cacheInput(dataIn, length))
          {
            cachedLength = 0;

            handshakeStatus = 0; // handshake error
            return -1;
          }
          return 0;
        }
        if (dataIn[0] != 71
          || dataIn[1] != 69
          || dataIn[2] != 84
          || dataIn[3] != 32) // "GET "
        {
          if (host.logLevel >= 5)
          {
            log(5, "WARNING, (websocket) not http get");
          }
          handshakeStatus = 0;
          return -1;
        }
        String request = PhoneCore.bytesToString(dataIn, 0, length);
        if (request.indexOf("\r\n\r\n") < 0)
        {
          log(5, "WARNING, (websocket) no http header end");
          if (!cacheInput(dataIn, length))
          {
            cachedLength = 0;

            handshakeStatus = 0;
            return -1;
          }
          return 0; // wait for more input        
        }

        // Either header lookup must give websocket after trimming and lowercasing; otherwise -1 is
        // returned without touching handshakeStatus.
        if (!host.getValueBetween(request, "pgrade:", "\r", false).trim().toLowerCase().equals("websocket")
          && !host.getValueBetween(request, "\nUpgrade:", "\r", false).trim().toLowerCase().equals("websocket"))
        {
          if (host.logLevel >= 5)
          {
            log(5, "WARNING, (websocket) not websocket upgrade: \r\n " + request);
          }
          return -1;
        }

        // The version is read and compared only for logging; a mismatch does not stop the
        // handshake.
        if (host.logLevel >= 5)
        {
          version = host.getValueBetween(request, "WebSocket-Version:", "\r", false).trim();
          if (!version.equals("13")) //rfc 6455
          {
            if (host.logLevel >= 5)
            {
              log(5, "WARNING, (websocket) version mismatch " + version);
            }
          }
        }


        String key = "";
        String protocol = "";
        String answer = "";
        String secPrefix = "";

        // get client key
        key = host.getValueBetween(request, "WebSocket-Key:", "\r", false).trim();
        // A missing key still produces a 101 response, with an empty accept value.
        if (key.length() < 1)
        {
          if (host.logLevel >= 5)
          {
            log(5, "WARNING, (websocket) no key request");
          }
        }
        else
        {
          answer = this.computeAcceptKey(key);
          if (answer.length() < 1)
          {
            if (host.logLevel >= 5)
            {
              log(5, "WARNING, (websocket) no key answer");
            }
          }
        }

        if (request.indexOf("\nSec-") >= 0)
        {
          // the client sent Sec- prefixed headers, answer the same way
          secPrefix = "Sec-";
        }

        protocol = host.getValueBetween(request, "WebSocket-Protocol:", "\r", false).trim(); //comma separated

        // send response header
        responseText = "";
        responseText += "HTTP/1.1 101 Switching Protocols\r\n";
        responseText += "Upgrade: websocket\r\n";
        responseText += "Connection: Upgrade\r\n";
        responseText += secPrefix;
        responseText += "WebSocket-Accept: ";
        responseText += answer;
        responseText += "\r\n";
        // Example: protocol chat is echoed back; chat, superchat has a comma at index 4 and is not
        // echoed.
        if (protocol.length() > 0
          && protocol.indexOf(",") < 1) // only one supported protocol is allowed
        {
          responseText += secPrefix;
          responseText += "WebSocket-Protocol: ";
          responseText += protocol;
          responseText += "\r\n";
        }
        responseText += "Server: " + PhoneCore.serverName + "\r\n";
        responseText += "Access-Control-Allow-Origin: *\r\n";
        responseText += "Access-Control-Allow-Credentials: true\r\n";
        responseText += "Cache-Control: no-cache\r\n";
        responseText += "Pragma: no-cache\r\n";
        responseText += "Content-Length: 0\r\n";
        responseText += "\r\n";
        responseReady = true;


        // From here chunks are decoded as frames; the 101 text waits in responseText for the
        // caller.
        state = 1;
        handshakeStatus = 1; //ok
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) set up");
        }

        // When part of the request came from the cache, it is copied back so buffer holds the
        // whole request. buffer must be large enough for it.
        if (echoInput)
        {
          if (inputLength != length)
          {
            System.arraycopy(dataIn, 0, buffer, 0, length);
          }
          return length;
        }

        return 0; // skip echo

      }


      // Two header bytes are needed before the frame can be read.
      if (length < 2)
      {
        if (host.logLevel >= 6)
        {
          log(6, "EVENT, (websocket) caching b " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength));
        }
        if (!cacheInput(dataIn, length))
        {
          cachedLength = 0;

          handshakeStatus = 0; // handshake error
          return -1;
        }
        return 0;

      }

      // Reserved bits, a missing FIN or a missing mask bit are only logged; the frame is still
      // decoded as one complete message.
      if ((dataIn[0] & 0x70) != 0)
      {
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) proto extenstions are on " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength));
        }
      }
      if ((dataIn[0] & 0x80) != 0x80)
      {
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) proto fin flag is not set " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength));
        }
      }
      if (expectMasked && (dataIn[1] & 0x80) != 0x80)
      {
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) proto masking bit error " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength));
        }
      }
      opcode = dataIn[0] & 0x0f;
      // Unknown opcodes are only logged and then handled like data frames.
      if (opcode != OPCODE_TEXT
        && opcode != OPCODE_BINARY
        && opcode != OPCODE_CLOSE
        && opcode != OPCODE_PING
        && opcode != OPCODE_PONG)
      {
        if (host.logLevel >= 5)
        {
          log(5, "WARNING, (websocket) unknown opcode " + PhoneCore.toStr(opcode));
        }
      }

      if (opcode == OPCODE_CLOSE)
      {
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) closing");
        }
        // An open connection moves to 2 and gets a close frame as its response. -2 is returned
        // either way.
        if (this.state == 1) // opened
        {
          this.state = 2;
          // The close reply has an empty payload and no mask.
          tmpbuff = new byte[2];
          tmpbuff[0] = (byte) (128 /*fin*/ | OPCODE_CLOSE);
          tmpbuff[1] = 0;

          responseText = PhoneCore.rawBytesToString(tmpbuff, 0, 2);
          responseReady = true;
          return -2;
        }
        else if (state <= 0)
        {
          state = 2;
        }
        return -2;
      }

      // For length code 126 with fewer than 4 bytes, parsePayloadLength returned 0 and the header
      // is cached here; other zero or negative results end at the no payload return below.
      payloadLength = parsePayloadLength(dataIn, length);
      // a 16-bit length not all here yet: the header waits for the rest
      if ((dataIn[1] & 0x7f) == 126
        && length < 4)
      {
        if (!cacheInput(dataIn, length))
        {
          cachedLength = 0;
          return -1;
        }
        return 0;
      }
      // A ping is answered with a pong carrying its payload (appended below); nothing goes on to
      // the caller.
      if (opcode == OPCODE_PING)
      {
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) ping");
        }
        tmpbuff = new byte[2];
        tmpbuff[0] = (byte) (128 /*fin*/ | OPCODE_PONG);
        // The pong header reuses the ping's payload length as its 7-bit length byte; an empty ping
        // is ready to answer now, otherwise only once the payload is appended.
        tmpbuff[1] = (byte) (payloadLength > 0 ? payloadLength : 0);
        responseText = PhoneCore.rawBytesToString(tmpbuff, 0, 2);
        responseReady = payloadLength <= 0;
      }
      if (payloadLength <= 0)
      {
        if (host.logLevel >= 5)
        {
          log(5, "EVENT, (websocket) no payload");
        }
        return 0;
      }

      // Example: a masked frame with 5 payload bytes has offset 2 + 0 + 4 = 6 and end 11; with a
      // 16-bit length of 300 the offset is 8 and the end 308.
      int baseHeaderLength = 2 + (expectMasked ? 4 : 0);
      int payloadOffset = baseHeaderLength + extLengthBytes;
      int payloadEnd = payloadLength + payloadOffset;

      // wait for the rest of the frame
      if (length < payloadEnd)
      {
        if (host.logLevel >= 6)
        {
          log(6, "EVENT, (websocket) caching c " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(cachedLength) + " (need more data)");
        }
        // When dataIn is cacheBuffer, cachedLength is 0 again here, so the frame is copied onto
        // itself and kept whole for the next call.
        if (!cacheInput(dataIn, length))
        {
          cachedLength = 0;

          handshakeStatus = 0; // handshake error
          return -1;
        }
        return 0;
      }

      // the payload and its terminating zero must fit into the caller's buffer
      if (payloadLength >= buffer.length)
      {
        if (host.logLevel >= 5)
        {
          log(5, "WARNING, (websocket) payload too big for buffer " + PhoneCore.toStr(payloadLength) + " " + PhoneCore.toStr(buffer.length));
        }
        return -1;
      }


      // The mask key follows the length bytes. pos starts at the first payload byte, the same
      // offset as payloadOffset.
      if (expectMasked)
      {
        // mask key of the received frame
        tmpbuff = new byte[4];
        tmpbuff[0] = dataIn[2 + extLengthBytes + 0];
        tmpbuff[1] = dataIn[2 + extLengthBytes + 1];
        tmpbuff[2] = dataIn[2 + extLengthBytes + 2];
        tmpbuff[3] = dataIn[2 + extLengthBytes + 3];
        pos = extLengthBytes + 6;

        // This works in place when dataIn and buffer are the same array, since pos stays 6 or 8
        // bytes ahead of i and each byte is read before it is overwritten.
        for (i = 0; i < payloadLength; i++)
        {
          buffer[i] = (byte) (dataIn[pos] ^ tmpbuff[i % 4]);
          pos++;
        }
      }
      else
      {
        System.arraycopy(dataIn, payloadOffset, buffer, 0, payloadLength);
      }


      if (length > payloadEnd
        && host.logLevel >= 6)
      {
        log(6, "EVENT, (websocket) length is more then payload " + PhoneCore.toStr(payloadLength) + " " + PhoneCore.toStr(length) + " " + PhoneCore.toStr(extLengthBytes) + ". will cache.");
      }
      // the bytes after the frame start the next one
      if (length > payloadEnd)
      {
        // copyOfRange gives a separate array, so the remainder survives when dataIn is cacheBuffer
        // and cacheInput writes from offset 0. Only one frame is decoded per call, so a complete
        // following frame waits here until the next chunk arrives.
        cacheInput(java.util.Arrays.copyOfRange(dataIn, payloadEnd, length), length - payloadEnd);
      }

      if (opcode == OPCODE_PING)
      {
        // The unmasked ping payload follows the two pong header bytes.
        responseText += PhoneCore.rawBytesToString(buffer, 0, payloadLength);
        responseReady = true;
        return 0;
      }

      // This ten-byte text payload is answered with mrtcpong and CRLF as plain text in
      // responseText, without a frame header.
      if (payloadLength == 10
        && buffer[0] == 109 //'m'
        && buffer[1] == 114 //'r'
        && buffer[2] == 116 //'t'
        && buffer[3] == 99 //'c'
        && buffer[4] == 112 //'p'
        && buffer[5] == 105 //'i'
        && buffer[6] == 110 //'n'
        && buffer[7] == 103 //'g'
        && buffer[8] == 13 //'\r'
        && buffer[9] == 10) //'\n'
      {
        responseText = "mrtcpong\r\n";
        responseReady = true;
        return 0;
      }

      // The buffer.length check above leaves room for this zero.
      buffer[payloadLength] = 0;
      return payloadLength;
    }
    catch (Throwable e)
    {
      host.reportError(3, "websocket.ParseReceived (" + PhoneCore.toStr(lastError) + ")", e);
    }
    return -1;
  } //ParseReceived

  private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  /**
   * Builds the accept value: SHA-1 over the client key with the fixed RFC 6455 GUID appended, then
   * Base64 encoded. Returns an empty string on empty input or failure.
   */
  String computeAcceptKey(String clientKey)
  {
    try
    {
      if (clientKey == null
        || clientKey.length() < 1)
      {
        return "";
      }

      clientKey += WEBSOCKET_GUID;

      java.security.MessageDigest digester = MessageDigest.getInstance("SHA-1");
      digester.reset();
      digester.update(PhoneCore.stringToBytes(clientKey, "UTF-8"));
      byte[] digest = digester.digest();

      Base64.Encoder enc = Base64.getEncoder();
      return enc.encodeToString(digest);
    }
    catch (Throwable e)
    {
      host.reportError(3, "websocket.ParseReceived (" + PhoneCore.toStr(lastError) + ")", e);
    }
    return "";
  }

  /**
   * Wraps length bytes of buffer into one frame in place by shifting the payload right. buffer needs
   * room for length plus up to 8 header bytes. Returns the frame length; returns length unchanged
   * before the handshake or for HTTP data; returns 0 when closed or on error.
   */
  public int buildSendFrame(byte[] buffer, int length, int opcode)
  {
    try
    {
      int i = 0;
      if (host.logLevel >= 9)
      {
        log(9, "EVENT, (websocket) processing send " + PhoneCore.toStr(length));
      }
      // state  <= 0 handshake not initialized
      // state  == 1 opened
      // state  >= 2,3 closed
      if (state < 1)
      {
        return length;
      }
      if (length > 9  //skip short packets
        && buffer != null
        && (buffer[0] == 72
        && buffer[1] == 84
        && buffer[2] == 84
        && buffer[3] == 80 // "HTTP" RESPONSE or REQUEST
        && buffer[4] == 47
        && buffer[8] == 32
        || buffer[0] == 71
        && buffer[1] == 69
        && buffer[2] == 84
        && buffer[3] == 32))
      {
        return length;
      }
      // State 2 still frames data, so a reply can go out after the peer's close frame.
      if (state >= 3 /*close,err*/
        || length > 0
        && buffer == null)
      {
        return 0;
      }

      // missing or invalid opcode: binary, or text when the text mode is set
      if (opcode == 0 || opcode > 16)
      {
        // Example: opcode 0 becomes text (1) when wsTextMode is 1, and binary (2) when it is 0.
        opcode = OPCODE_BINARY;
        if (this.host.wsTextMode >= 1)
        {
          opcode = OPCODE_TEXT;
        }
      }
      // An empty payload becomes a bare two-byte frame with length 0.
      if (length <= 0)
      {
        buffer[0] = (byte) (0x80 | opcode);
        buffer[1] = 0;
        return 2;
      }

      // Max length is 125
      if (length <= 125)
      {
        // When incoming frames are masked, outgoing ones are not, so the payload is only shifted
        // two bytes; 5 text bytes get header 0x81 0x05 and 7 is returned.
        if (expectMasked)
        {
          System.arraycopy(buffer, 0, buffer, 2, length);
          buffer[0] = (byte) (0x80 | opcode);
          buffer[1] = (byte) length;
          return length + 2;
        }
        else
        {
          // The payload is XORed in place first, then shifted six bytes to make room for the
          // header and key; arraycopy handles the overlapping ranges.
          for (i = 0; i < length; i++)
          {
            // always use the same key, for performance
            buffer[i] = (byte) (buffer[i] ^ maskKey[i & 0x3]);
          }
          System.arraycopy(buffer, 0, buffer, 6, length);
          buffer[0] = (byte) (0x80 | opcode); // fin known
          buffer[1] = (byte) ((length & 0xFF) | 0x80); //mask bit set
          buffer[2] = maskKey[0];
          buffer[3] = maskKey[1];
          buffer[4] = maskKey[2];
          buffer[5] = maskKey[3];
          return length + 6;
        }
      } // Max length is 65535
      else if (length <= 65535)
      {
        // Example: 300 unmasked binary bytes get header 0x82 0x7E 0x01 0x2C and 304 is returned.
        if (expectMasked)
        {
          System.arraycopy(buffer, 0, buffer, 4, length);
          buffer[0] = (byte) (0x80 | opcode);
          buffer[1] = (byte) 126;
          writeShort((short) length, buffer, 2);
          return length + 4;
        }
        else
        {
          for (i = 0; i < length; i++)
          {
            // always use the same key, for performance
            buffer[i] = (byte) (buffer[i] ^ maskKey[i & 0x3]);
          }
          System.arraycopy(buffer, 0, buffer, 8, length);
          buffer[0] = (byte) (0x80 | opcode); // fin known          
          // 0xFE is length code 126 with the mask bit set.
          buffer[1] = (byte) 0xFE;
          writeShort((short) length, buffer, 2);
          buffer[4] = maskKey[0];
          buffer[5] = maskKey[1];
          buffer[6] = maskKey[2];
          buffer[7] = maskKey[3];
          return length + 8;
        }
      }
      // Lengths over 65535 would need the 64-bit length form, which is not built, so 0 is
      // returned.
      if (host.logLevel >= 5)
      {
        log(5, "WARNING, (websocket) invalid send length " + PhoneCore.toStr(length));
      }
    }
    catch (Throwable e)
    {
      host.reportError(3, "websocket.ParseSendData (" + PhoneCore.toStr(lastError) + ")", e);
    }
    return 0;
  }
}
