/*
 * Converts between bytes and hex text, two digits per byte, and holds small byte-array helpers.
 * The conversions all go through bcdToString and stringToBcd, which the other utility classes
 * call.
 */
package com.tormerix.utils;

/**
 * Hex text and packed BCD conversions (two hex digits a byte).
 */
public class BCDHelper {

    /** Hex text of len bytes of bcd from offset. */
    public static String bcdToString(byte[] bcd, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        // The loop stops at the end of the array, so a len that is too long gives a shorter string
        // instead of an exception.
        for (int i = offset; i < offset + len && i < bcd.length; i++) {
            sb.append(Character.forDigit((bcd[i] >> 4) & 0x0f, 16)).append(Character.forDigit(bcd[i] & 0x0f, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static String bcdToString(byte[] bcd, int offset, byte len) {
        // The byte length is read as unsigned, so 0xC8 means 200, not -56.
        return bcdToString(bcd, offset, len & 0xff);
    }

    /** Packs the first len hex digits of str (an odd count is padded with a trailing 0). */
    public static byte[] stringToBcd(String str, int len) {
        if (len % 2 != 0) {
            // For example, "123" with len 3 becomes "1230", which packs as 12 30. str must hold at
            // least len hex digits.
            str = str.substring(0, len) + "0";
            len++;
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4) | Character.digit(str.charAt(2 * i + 1), 16));
        }
        return out;
    }

    /** Packs the first len hex digits of str. */
    public static byte[] StrToBCD(String str, int len) {
        return stringToBcd(str, len);
    }

    public static byte[] StrToBCD(String str) {
        return stringToBcd(str, str.length());
    }

    /** Hex text of len bytes, the bytes separated by spaces, for logs. */
    public static String hex2DebugHexString(byte[] data, int len) {
        if (data == null) {
            // A null array gives the text "null", so log lines never throw on it.
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static boolean ifContain(byte[] data, byte value) {
        for (byte b : data) {
            if (b == value) {
                return true;
            }
        }
        return false;
    }

    public static void memset(byte[] data, byte value, int len) {
        // The fill stops at the end of the array.
        for (int i = 0; i < len && i < data.length; i++) {
            data[i] = value;
        }
    }

    /** The low two bytes of value, big-endian. */
    public static byte[] intToBytes2(int value) {
        // Bytes above the low two are dropped. For example, 0x12345 gives 23 45.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** data without its trailing zero bytes (a fixed-size name field). */
    public static byte[] trim(byte[] data) {
        int n = data.length;
        // An array of only zero bytes gives an empty array.
        while (n > 0 && data[n - 1] == 0) {
            n--;
        }
        byte[] out = new byte[n];
        System.arraycopy(data, 0, out, 0, n);
        return out;
    }
}
