/*
 * Static helpers: BCD conversions done in Java, ASCII expansion through Itwell, and SM4 passed
 * through to JFun.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;

/**
 * Arithmetic helpers of the PIN pad protocol: BCD numbers, XOR check bytes and SM4.
 */
public class MathsApi {

    /**
     * Writes value as len bytes of BCD, most significant digits first: (73, 2) gives {0x00, 0x73}.
     * Returns 0.
     */
    public static int LongToBcd_Api(byte[] bcd, long value, int len) {
        for (int i = len - 1; i >= 0; i--) {
            // Each byte takes the two lowest decimal digits left and then drops them, so digits
            // beyond len bytes are lost: (12345, 2) gives {0x23, 0x45}.
            bcd[i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return 0;
    }

    /**
     * Reads nibbles as digits without checking them: {0x12, 0x34} gives 1234.
     */
    public static long BcdToLong_Api(byte[] bcd, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            value = value * 100 + ((bcd[i] >> 4) & 0x0f) * 10 + (bcd[i] & 0x0f);
        }
        return value;
    }

    /** Expands BCD into ascLen ASCII digits. */
    public static void BcdToAsc_Api(byte[] asc, byte[] bcd, int ascLen) {
        Itwell.FormBcdToAsc(asc, bcd, ascLen);
    }

    /** XOR of the bytes from start to end, both included. */
    public static int XorCalc_Api(byte[] data, int start, int end) {
        int x = 0;
        for (int i = start; i <= end; i++) {
            x ^= data[i];
        }
        // Bytes are sign-extended into x, so the mask keeps only the low eight bits of the result.
        return x & 0xff;
    }

    public static int Sm4Calc_Api(byte[] in, int len, byte[] key, byte[] out, int mode) {
        return JFun.Sm4Calc_jni(in, len, key, out, mode);
    }
}
