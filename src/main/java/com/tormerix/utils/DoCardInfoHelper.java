/*
 * Splits a magnetic track 2 into card number, expiry date and service code, all found by their
 * position after the first separator. formatCardNum masks the card number for display.
 */
package com.tormerix.utils;

/**
 * Card data read from a magnetic track 2 ("PAN=YYMMSSS..." or with 'D' as separator).
 */
public class DoCardInfoHelper {

    private static String track(byte[] data, int len) {
        String t = new String(data, 0, Math.min(len, data.length));
        // Every 'D' or 'd' becomes '=', so both separators are found the same way. Only the first
        // '=' is used.
        return t.replace('D', '=').replace('d', '=');
    }

    /** The card number: the digits before the separator. */
    public static String GetCardNumber(byte[] track2, int len) {
        String t = track(track2, len);
        int sep = t.indexOf('=');
        String pan = sep >= 0 ? t.substring(0, sep) : t;
        // For example, ";1234567890123456=2612101" gives "1234567890123456". A track without a
        // separator is returned whole.
        return pan.startsWith(";") ? pan.substring(1) : pan;
    }

    /** The expiry date YYMM after the separator, or null. */
    public static String getMagCardExtDate(byte[] track2) {
        String t = track(track2, track2.length);
        int sep = t.indexOf('=');
        // With the same track, the expiry date is "2612" and the service code is "101". A track
        // too short after the separator gives null.
        return sep >= 0 && t.length() >= sep + 5 ? t.substring(sep + 1, sep + 5) : null;
    }

    /** The service code after the expiry date, or null. */
    public static String getMagCardServerCode(byte[] track2) {
        String t = track(track2, track2.length);
        int sep = t.indexOf('=');
        return sep >= 0 && t.length() >= sep + 8 ? t.substring(sep + 5, sep + 8) : null;
    }

    /** With mask, all but the first 6 and last 4 digits of the card number become '*'. */
    public static String formatCardNum(String cardNo, boolean mask) {
        // A number of 10 digits or fewer has nothing to hide between the first 6 and the last 4,
        // so it is returned unmasked.
        if (cardNo == null || !mask || cardNo.length() <= 10) {
            return cardNo;
        }
        StringBuilder sb = new StringBuilder(cardNo.substring(0, 6));
        // For example, a 16-digit number keeps 6 digits, gets 6 stars, and keeps the last 4.
        for (int i = 6; i < cardNo.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(cardNo.substring(cardNo.length() - 4)).toString();
    }
}
