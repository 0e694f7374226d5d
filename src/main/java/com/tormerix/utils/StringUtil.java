/*
 * Formats bytes as hex for logging; null gives an empty string, and the spaced form is the
 * default.
 */
package com.tormerix.utils;

/**
 * Hex text of byte arrays for logs.
 */
public class StringUtil {
    public static String toHexString(byte[] data) {
        return toHexString(data, true);
    }

    /** Hex text of data; with spaces, the bytes are separated by a space. */
    public static String toHexString(byte[] data, boolean spaces) {
        if (data == null) {
            return "";
        }
        // Both forms cover the whole array.
        return spaces ? BCDHelper.hex2DebugHexString(data, data.length) : BCDHelper.bcdToString(data, 0, data.length);
    }
}
