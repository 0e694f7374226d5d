/*
 * Stand-in for the P2000L device SDK's PosUtils: byte helpers.
 */
package com.pos.sdk.utils;

public class PosUtils {
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Waits ms milliseconds. */
    public static void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
