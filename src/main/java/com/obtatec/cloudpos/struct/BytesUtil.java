package com.obtatec.cloudpos.struct;

/**
 * Byte conversions for the fixed layouts of the device-service structures.
 */
public final class BytesUtil {

    private BytesUtil() {
    }

    /** The four bytes of value, most significant first when bigEndian, else least significant first. */
    public static byte[] int2Bytes(int value, boolean bigEndian) {
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            out[bigEndian ? 3 - i : i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    /** The int held in the first four bytes, read in the same order int2Bytes writes. */
    public static int bytes2Int(byte[] bytes, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (bytes[bigEndian ? 3 - i : i] & 0xff) << (8 * i);
        }
        return value;
    }
}
