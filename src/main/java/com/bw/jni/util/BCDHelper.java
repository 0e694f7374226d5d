package com.bw.jni.util;

/**
 * Packs hex-digit text two digits a byte and back, as the kernel's parameter records are kept.
 */
public class BCDHelper {

    /** "9F02" gives {0x9F, 0x02}; an odd count of digits is padded with a leading '0'. */
    public static byte[] StrToBCD(String str) {
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] bcd = new byte[str.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bcd;
    }

    /** Upper-case hex digits of len bytes from offset. */
    public static String bcdToString(byte[] bcd, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((bcd[i] >> 4) & 0x0f, 16)))
                    .append(Character.toUpperCase(Character.forDigit(bcd[i] & 0x0f, 16)));
        }
        return sb.toString();
    }
}
