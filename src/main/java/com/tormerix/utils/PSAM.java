/*
 * Provides byte helpers for the PSAM and MAC code. The hex conversions go through BCDHelper.
 */
package com.tormerix.utils;

/**
 * Byte helpers of the PSAM/MAC computations: hex text, sub-arrays and XOR.
 */
public class PSAM {
    public static String bytes2HexString(byte[] data) {
        return BCDHelper.bcdToString(data, 0, data.length);
    }

    public static byte[] hexString2Bytes(String hex) {
        return BCDHelper.StrToBCD(hex);
    }

    /** data[begin, end). */
    public static byte[] subByte(byte[] data, int begin, int end) {
        // For example, subByte(d, 2, 5) gives d[2], d[3] and d[4]. An end before begin throws.
        byte[] out = new byte[end - begin];
        System.arraycopy(data, begin, out, 0, out.length);
        return out;
    }

    /** a XOR b over the length of a (b read as zeros past its end). */
    public static byte[] XOR(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The result always has the length of a. For example, a 16-byte a XORed with an 8-byte
            // b keeps its last 8 bytes unchanged.
            out[i] = (byte) (a[i] ^ (i < b.length ? b[i] : 0));
        }
        return out;
    }
}
