/*
 * Static C-style helpers over byte arrays; the String overloads convert with ISO-8859-1, one byte
 * per char, and the string functions stop at strlen's zero byte.
 */
package com.ex.utils;

import java.nio.charset.StandardCharsets;

/**
 * C-style helpers on byte buffers: strings in them end at the first zero byte.
 */
public class ByteUtils {

    public static void memcpy(byte[] dest, int destPos, byte[] src, int srcPos, int len) {
        // Arguments come in C order, destination first, the reverse of System.arraycopy;
        // out-of-range positions throw IndexOutOfBoundsException.
        System.arraycopy(src, srcPos, dest, destPos, len);
    }

    public static void memcpy(byte[] dest, byte[] src, int len) {
        memcpy(dest, 0, src, 0, len);
    }

    public static void memcpy(byte[] dest, String src, int len) {
        // ISO-8859-1 encodes any char above 0xFF as '?'.
        memcpy(dest, src.getBytes(StandardCharsets.ISO_8859_1), len);
    }

    /** Copies as much of src as dest holds. */
    public static void memcpy(byte[] dest, byte[] src) {
        memcpy(dest, src, Math.min(dest.length, src.length));
    }

    public static void memset(byte[] buf, int value, int len) {
        java.util.Arrays.fill(buf, 0, len, (byte) value);
    }

    public static int memcmp(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            // Bytes compare as unsigned, so 0x80 ranks above 0x7F; the result is the difference at
            // the first mismatch, not just its sign.
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Length up to the first zero byte, or the whole buffer when it has none. */
    public static int strlen(byte[] s) {
        int i = 0;
        while (i < s.length && s[i] != 0) {
            i++;
        }
        return i;
    }

    public static int strcmp(byte[] a, byte[] b) {
        int la = strlen(a), lb = strlen(b);
        int d = memcmp(a, b, Math.min(la, lb));
        // A shorter string that is a prefix of the other ranks first: AB against ABC gives 2 - 3 =
        // -1.
        return d != 0 ? d : la - lb;
    }

    public static int strcmp(byte[] a, String b) {
        return strcmp(a, b.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Copies the string of src and its terminating zero when dest has room for it. */
    public static void strcpy(byte[] dest, byte[] src) {
        int len = strlen(src);
        // dest needs room for strlen(src) bytes, or arraycopy throws; when the string fills dest
        // exactly, no terminator is written.
        memcpy(dest, src, len);
        if (len < dest.length) {
            dest[len] = 0;
        }
    }

    public static void strcpy(byte[] dest, String src) {
        strcpy(dest, src.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static byte[] subBytes(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        memcpy(out, 0, src, start, len);
        return out;
    }

    public static byte[] subBytes(byte[] src, int start) {
        return subBytes(src, start, src.length - start);
    }

    /** The string held in len bytes from start, ending at a zero byte inside them. */
    public static String subBytesToString(byte[] src, int start, int len) {
        byte[] sub = subBytes(src, start, len);
        // Decodes with the platform default charset, unlike the String overloads, which use
        // ISO-8859-1.
        return new String(sub, 0, strlen(sub));
    }
}
