package srtp;

/**
 * Receives what an SrtpTransport takes in: set with setListener, called once per received packet
 * with the same data, sequence number and offset that sendPacket takes on the sending side.
 */
public interface SrtpContext {

    void onPacket(byte[] data, long seq, int off);
}
