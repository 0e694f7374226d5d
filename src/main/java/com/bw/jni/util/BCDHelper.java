/*
 * Adds only StrToBCD to the inherited helpers, as a two-argument alias for stringToBcd.
 */
package com.bw.jni.util;

/**
 * The hex/BCD helpers of com.tormerix.utils.BCDHelper under the name the kernel classes use.
 */
public class BCDHelper extends com.tormerix.utils.BCDHelper {

    /** Packs the first len hex digits of str: ("010203", 6) gives {1, 2, 3}. */
    public static byte[] StrToBCD(String str, int len) {
        return stringToBcd(str, len);
    }
}
