/*
 * Builds ISO 8583 length prefixes as BCD or ASCII digits, and gives hex and bit-string forms of
 * bytes for traces.
 */
package com.tormerix.utils;

/**
 * Encodings of ISO 8583 length prefixes and traces.
 */
public class EncodeUtil {
    /** Hex text of data. */
    public static String hex(byte[] data) {
        return BCDHelper.bcdToString(data, 0, data.length);
    }

    /** value as packed BCD in bytes bytes (right-aligned, zero-filled). */
    public static byte[] bcd(int value, int bytes) {
        String s = String.format("%0" + (bytes * 2) + "d", value);
        // For example, 123 in 2 bytes gives 01 23. A value with more digits keeps only the low
        // ones: 12345 in 2 bytes gives 23 45.
        return BCDHelper.StrToBCD(s.substring(s.length() - bytes * 2));
    }

    /** value as digits ASCII digits (zero-filled). */
    public static byte[] ascii(int value, int digits) {
        String s = String.format("%0" + digits + "d", value);
        // For example, 7 with 3 digits gives "007". Extra high digits are cut the same way as in
        // bcd.
        return s.substring(s.length() - digits).getBytes();
    }

    /** The bits of data as '0'/'1' text, most significant first. */
    public static String binary(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 8);
        for (byte b : data) {
            // For example, 0xA5 gives "10100101".
            for (int i = 7; i >= 0; i--) {
                sb.append((b >> i) & 1);
            }
        }
        return sb.toString();
    }
}
