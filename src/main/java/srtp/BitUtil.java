package srtp;

/**
 * set of bit manipulating helpers allows read and write 1-bit fields to byte array
 */
public class BitUtil {
    public static void setBit(byte[] b, int bitIndex)
            throws ArrayIndexOutOfBoundsException {
        // Bits are numbered from the most significant bit of each byte, so bit 0 is 0x80 of b[0]
        // and bit 9 is 0x40 of b[1].
        int i = bitIndex / 8;
        byte mask = (byte) (0x80 >>> (bitIndex % 8));
        // Only ORs the bit in; a bit already set is never cleared, so the target range must start
        // out zeroed.
        b[i] = (byte) (b[i] | mask);

    }

    /**
     * write individual bits to byte array, bit may span across bytes
     *
     * @param value value to write
     * @param bits  number of bits to write
     * @param out   byte array to write to
     * @param bit   write offset in bits
     *
     * @return bit +  bits
     */
    public static int writeBits(int value, int bits, byte[] out, int bit) {
        // Mask starts at the top bit of the field, writing most significant first; e.g. value 5,
        // bits 3 sets bits bit and bit+2.
        int mask = 1 << (bits - 1);
        for (int i = 0; i < bits; i++) {
            if ((value & mask) > 0) {
                setBit(out, bit);
            }
            mask = mask >>> 1;
            bit++;
        }
        return bit;  //return update bit position
    }

    /**
     * get bit from buffer
     *
     * @param b        byte array to get bit from
     * @param bitIndex index to get bit from
     *
     * @return non-zero if the bit is set, otherwise 0
     */
    public static int getBit(byte[] b, int bitIndex)
            throws ArrayIndexOutOfBoundsException {
        int pos = bitIndex / 8;

        int offset = bitIndex % 8;
        byte mask = (byte) (0x80 >>> offset);
        // The mask sign-extends, so testing bit 0 gives a negative result; it is turned into 1 so
        // callers can test > 0.
        int rtn = (mask & b[pos]);
        if (rtn < 0) {
            rtn = 1;
        }
        return rtn;

    }

    /**
     * read bits from byte array to return value
     *
     * @param in     byte array to read bits from
     * @param offset offset to read bits from
     * @param bits   number of bits to read
     *
     * @return value bits read from input
     */
    public static short readBits(byte[] in, int offset, int bits) {
        short value = 0;
        // With bits above 16 the value would not fit the short result; bits of 0 gives a shift by
        // -1, but the loop body never runs.
        int mask = 1 << (bits - 1);
        for (int i = 0; i < bits; i++) {
            // Reads most significant bit first, matching writeBits, so readBits(out, bit, n)
            // returns the low n bits that were written.
            if (getBit(in, offset) > 0) {
                value = (short) (value | mask);
            }
            offset++;
            mask = (short) (mask >>> 1);
        }
        return value;
    }

}
