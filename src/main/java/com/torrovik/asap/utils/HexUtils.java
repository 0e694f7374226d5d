/*
 * Converts between bytes and two-digit hex text; null input yields an empty string or array
 * instead of throwing.
 */
package com.torrovik.asap.utils;

/**
 * Hex text of bytes and back. The text is written in upper case, as X509Utils compares it with
 * the pinned SHA-1 fingerprint; either case is read.
 */
public class HexUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xFF is -1, -1 >> 4 is still -1, and & 0x0F
            // turns it into 15, the digit F.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Two hex digits per byte; a trailing odd digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Non-hex characters do not throw: Character.digit returns -1, so "G1" becomes the
            // byte 0xF1.
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }
}
