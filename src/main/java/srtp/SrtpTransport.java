package srtp;

import java.io.IOException;
import java.net.SocketException;

public interface SrtpTransport {

    void setListener(SrtpContext srtpHandler);

    void close();

    void start();

    boolean isRunning();

    /**
     * Description: send packet of SRTP data
     *
     * @param seq  - RTP packet sequence number
     * @param off  - starting offset within buffer array
     * @param data - buffer to send the packet from
     */
    void sendPacket(byte[] data, long seq, int off) throws SocketException, IOException;

    /**
     * Description: set stream payload type
     *
     * @param pt - value indicating codec/payload
     */
    void setPayloadType(int pt);

    /**
     * The opcode is a long although payload values elsewhere are ints.
     */
    void sendFile(String file, long opcode, int chunkSize, int opDataLen)
            throws SocketException, IOException;

    void setEnabled(boolean enableStream);

}
