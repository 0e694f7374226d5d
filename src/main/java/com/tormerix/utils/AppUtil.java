/*
 * Provides static helpers for the transaction code. TLVAppend writes one BER-TLV element into a
 * caller's buffer and TLVParse_new reads one back as a tag, a value offset and a length. The other
 * helpers format amounts and card data, compare SP firmware versions, and read or write Android
 * system properties through reflection. TransStart and TransEnd set the transaction mark through
 * setProp.
 */
package com.tormerix.utils;

import java.lang.reflect.Method;

/**
 * Helpers of the transaction code: BER-TLV building and parsing, amounts, system properties
 * and the device's transaction-in-progress mark.
 */
public class AppUtil {
    /** System property that tells the system a card/PIN transaction is in progress. */
    public static final String PROP_TRANS = "sys.pos.transaction";

    /**
     * Appends tag, length and len bytes of value (from valueOff) to out at pos; returns the
     * position after the element.
     */
    public static int TLVAppend(short tag, byte[] value, int valueOff, byte[] out, int pos, int len) {
        // Tags above 0xff take two bytes and smaller tags take one. For example, 0x9F02 is written
        // as 9F 02, and 0x57 as 57.
        int t = tag & 0xffff;
        if (t > 0xff) {
            out[pos++] = (byte) (t >> 8);
        }
        out[pos++] = (byte) t;
        // Lengths use the short or long BER form. For example, 6 is written as 06, 200 as 81 C8,
        // and 300 as 82 01 2C. The caller must pass a len no larger than 0xffff and an out buffer
        // with room for the whole element.
        if (len > 0xff) {
            out[pos++] = (byte) 0x82;
            out[pos++] = (byte) (len >> 8);
        } else if (len > 0x7f) {
            out[pos++] = (byte) 0x81;
        }
        out[pos++] = (byte) len;
        System.arraycopy(value, valueOff, out, pos, len);
        return pos + len;
    }

    /** Parses the element at off: {tag, value offset, value length}, or null when malformed. */
    public static int[] TLVParse_new(byte[] data, int off) {
        if (data == null || off >= data.length) {
            return null;
        }
        // When the low five bits of the first tag byte are all set, one more tag byte follows.
        // Only two-byte tags are read.
        int tag = data[off++] & 0xff;
        if ((tag & 0x1f) == 0x1f) {
            if (off >= data.length) {
                return null;
            }
            tag = (tag << 8) | (data[off++] & 0xff);
        }
        if (off >= data.length) {
            return null;
        }
        // For example, 9F 02 06 at offset 0 gives {0x9F02, 3, 6}; the caller finds the next
        // element at 3 + 6. A long form of 81 C8 gives a length of 200. A long form with more than
        // two length bytes gives null, and so does 0x80, which carries no length.
        int len = data[off++] & 0xff;
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 2 || off + n > data.length) {
                return null;
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (data[off++] & 0xff);
            }
        } else if (len == 0x80) {
            return null;
        }
        return new int[]{tag, off, len};
    }

    /** As TLVParse_new, the values as shorts. */
    public static short[] TLVParse(byte[] data, int off) {
        int[] r = TLVParse_new(data, off);
        // Each value is narrowed to a short.
        return r == null ? null : new short[]{(short) r[0], (short) r[1], (short) r[2]};
    }

    public static byte[] shortToByte2(short value) {
        // Big-endian: 0x1234 gives 12 34.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** s left-padded with '0' to len characters. */
    public static String fillZeroLeft(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        // A string that already has len characters or more is returned as it is.
        while (sb.length() < len) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** s without its trailing 'F' padding. */
    public static String removeTailF(String s) {
        if (s == null) {
            return null;
        }
        int n = s.length();
        // Both cases of 'F' are stripped. For example, "1234FF" gives "1234", and a string of only
        // Fs gives "".
        while (n > 0 && (s.charAt(n - 1) == 'F' || s.charAt(n - 1) == 'f')) {
            n--;
        }
        return s.substring(0, n);
    }

    /** An amount in the minor unit as the 12 digits the EMV kernel takes (null as zero). */
    public static String transAmtFormat2(String amt) {
        // Only the dot is removed, and parseLong drops leading zeros. For example, "12.50" gives
        // 1250, which becomes "000000001250". Any other character that is not a digit throws
        // NumberFormatException.
        String digits = amt == null || amt.isEmpty() ? "0" : amt.replace(".", "");
        return fillZeroLeft(String.valueOf(Long.parseLong(digits)), 12);
    }

    /** True when the SP firmware version (its first three numbers) is below 3.5.6. */
    public static boolean ifSpVersionDown356(String spVersion) {
        if (spVersion == null) {
            return false;
        }
        // Characters other than digits and dots become spaces, then the text is split on dots and
        // spaces. For example, "V3.5.4" gives [3, 5, 4].
        String[] nums = spVersion.replaceAll("[^0-9.]", " ").trim().split("[ .]+");
        int[] want = {3, 5, 6};
        for (int i = 0; i < 3; i++) {
            // A missing or empty part counts as 0, so "3.5" is read as 3.5.0 and is below 3.5.6.
            // The first part that differs decides: "3.10.0" is not below, and exactly 3.5.6 is not
            // below either.
            int v = i < nums.length && !nums[i].isEmpty() ? Integer.parseInt(nums[i]) : 0;
            if (v != want[i]) {
                return v < want[i];
            }
        }
        return false;
    }

    public static String getProp(String key, String def) {
        try {
            // SystemProperties is reached by reflection; any failure gives back def.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static void setProp(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("set", String.class, String.class);
            m.invoke(null, key, value);
        } catch (Exception e) {
            // A failure is only printed, so the caller cannot tell whether the property was set.
            e.printStackTrace();
        }
    }

    /** Marks a card/PIN transaction in progress. */
    public static void TransStart() {
        // The mark stays "1" until TransEnd runs, so every path out of a transaction must call
        // TransEnd.
        setProp(PROP_TRANS, "1");
    }

    public static void TransEnd() {
        setProp(PROP_TRANS, "0");
    }
}
