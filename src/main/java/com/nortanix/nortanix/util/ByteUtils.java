package com.nortanix.nortanix.util;

/**
 * The band sends its multi-byte fields little-endian; Guava's fromByteArray reads big-endian.
 */
public class ByteUtils {

    /**
     * A new array with the bytes in the opposite order; the given array is left as it is.
     */
    public static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }

    /**
     * A little-endian field in big-endian order, e.g. 3C 00 00 00 becomes 00 00 00 3C.
     */
    public static byte[] toBigEndian(byte[] littleEndian) {
        return reverse(littleEndian);
    }

    /**
     * The four bytes of value, most significant first, so index 3 holds the lowest byte.
     */
    public static byte[] toByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
