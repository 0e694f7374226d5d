/*
 * Static helpers with no state. Hex encoding is upper case. BCD is built by padding the decimal
 * text and hex-decoding it. split and contains share one naive byte search, indexOf, which runs in
 * O(n·m).
 */
package com.torrovik.common.utils;

import java.util.ArrayList;

/**
 * Byte array helpers: hex text (upper case, as the fingerprints it is compared with are written),
 * BCD and delimiter search.
 */
public class ByteUtils
{
    /**
     * Nibble-to-character table; its upper case gives the case of all hex output.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask stops sign extension, so byte -1 becomes 255 and is written as "FF" rather
            // than indexing with a negative value.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String byteToHexString(byte b)
    {
        return bytesToHexString(new byte[]{b});
    }

    /**
     * Two hex digits (either case) per byte; an odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        // Integer division drops a trailing odd digit; for example "ABC" gives only 0xAB.
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++)
        {
            // Character.digit accepts either case, so "ab" and "AB" both give 0xAB.
            data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
                    + Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Packs the decimal digits of a non-negative value two per byte, most significant first; an
     * odd count of digits gets a leading zero nibble (4 gives 0x04, 1234 gives 0x12 0x34).
     */
    public static byte[] decimalToBcd(long num)
    {
        // Even-length decimal text read as hex digits gives the BCD bytes directly; 1234 becomes
        // "1234", then 0x12 0x34.
        String digits = Long.toString(num);
        if (digits.length() % 2 != 0)
            digits = "0" + digits;
        return hexStringToByteArray(digits);
    }

    /**
     * Index of the last zero byte, or -1 when there is none.
     */
    public static int findLastZeroByte(byte[] data)
    {
        // Scans backwards, so it returns the last zero rather than the first; data 01 00 02 00
        // gives 3.
        for (int i = data.length - 1; i >= 0; i--)
        {
            if (data[i] == 0)
                return i;
        }
        return -1;
    }

    public static boolean contains(byte[] data, byte[] pattern)
    {
        return indexOf(data, pattern, 0) >= 0;
    }

    /**
     * The cast keeps the low eight bits of the char, so only single-byte delimiters match as
     * intended.
     */
    public static boolean contains(byte[] data, char delimiter)
    {
        return contains(data, new byte[]{(byte) delimiter});
    }

    /**
     * Parts of data between the delimiters, as String.split gives them: trailing empty parts are
     * dropped.
     */
    public static ArrayList<byte[]> split(byte[] data, byte[] delimiter)
    {
        ArrayList<byte[]> parts = new ArrayList<>();
        int start = 0;
        int index;
        // Searching resumes after each delimiter, so matches never overlap; "a,,b" split on ','
        // gives "a", "", "b".
        while ((index = indexOf(data, delimiter, start)) >= 0)
        {
            parts.add(copy(data, start, index));
            start = index + delimiter.length;
        }
        // The text after the last delimiter, or all of data when no delimiter was found, is always
        // added.
        parts.add(copy(data, start, data.length));
        // Strips trailing empty parts only. "a,,b,," gives "a", "", "b", and empty data gives an
        // empty list.
        while (!parts.isEmpty() && parts.get(parts.size() - 1).length == 0)
            parts.remove(parts.size() - 1);
        return parts;
    }

    public static ArrayList<byte[]> split(byte[] data, char delimiter)
    {
        return split(data, new byte[]{(byte) delimiter});
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        // An empty pattern never matches, so split on an empty delimiter returns data as one part
        // and contains returns false.
        if (pattern.length == 0)
            return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] copy(byte[] data, int from, int to)
    {
        byte[] part = new byte[to - from];
        System.arraycopy(data, from, part, 0, part.length);
        return part;
    }
}
