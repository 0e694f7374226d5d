/*
 * Converts between ASCII hex digits and packed BCD, in both directions, on top of BCDHelper. An
 * odd count of digits is padded with one '0' nibble, at the front when rightAlign is set and at
 * the end otherwise. Reading back with the same rightAlign drops that nibble again.
 */
package com.tormerix.utils;

/**
 * Conversions between ASCII hex digits and packed BCD.
 */
public class BCDASCII {

    /** Packs len ASCII hex digits of ascii from offset; rightAlign pads an odd count with a leading 0, else a trailing one. */
    public static byte[] fromASCIIToBCD(byte[] ascii, int offset, int len, boolean rightAlign) {
        StringBuilder digits = new StringBuilder(new String(ascii, offset, len));
        // For example, "123" becomes 01 23 with rightAlign and 12 30 without it.
        if (digits.length() % 2 != 0) {
            if (rightAlign) {
                digits.insert(0, '0');
            } else {
                digits.append('0');
            }
        }
        return BCDHelper.StrToBCD(digits.toString());
    }

    /** As fromASCIIToBCD, the bytes written into out at outOffset. */
    public static void fromASCIIToBCD(byte[] ascii, int offset, int len, byte[] out, int outOffset, boolean rightAlign) {
        byte[] bcd = fromASCIIToBCD(ascii, offset, len, rightAlign);
        System.arraycopy(bcd, 0, out, outOffset, bcd.length);
    }

    /** Writes len hex digits of bcd (from bcdOffset) as ASCII into ascii at asciiOffset; rightAlign skips the first digit of an odd count. */
    public static void fromBCDToASCII(byte[] bcd, int bcdOffset, byte[] ascii, int asciiOffset, int len, boolean rightAlign) {
        // Reads enough bytes for len digits. For example, with len 3, the bytes 01 23 give "0123",
        // which is written as "123" with rightAlign and "012" without it. The letters come out in
        // upper case.
        String hex = BCDHelper.bcdToString(bcd, bcdOffset, (len + 1) / 2);
        int start = (len % 2 != 0 && rightAlign) ? 1 : 0;
        for (int i = 0; i < len; i++) {
            ascii[asciiOffset + i] = (byte) hex.charAt(start + i);
        }
    }

    public static String bytesToHexString(byte[] data, int len) {
        return BCDHelper.bcdToString(data, 0, len);
    }
}
