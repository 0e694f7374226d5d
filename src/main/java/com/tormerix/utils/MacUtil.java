/*
 * Supplies the XOR step that starts a CBC chain.
 */
package com.tormerix.utils;

/**
 * Block helpers of the CBC computations.
 */
public class MacUtil {
    /** A copy of data whose first len bytes are XORed with iv (the IV of a CBC chain). */
    public static byte[] XorBcd(byte[] data, byte[] iv, int len) {
        // The input is cloned, so data is never changed. The XOR stops at len or at the end of
        // either array.
        byte[] out = data.clone();
        for (int i = 0; i < len && i < out.length && i < iv.length; i++) {
            out[i] ^= iv[i];
        }
        return out;
    }
}
