/*
 * Runs hex text through DES3Utils and returns the result as upper-case hex. Any mode other than 1
 * encrypts. The data must be a whole number of 8-byte blocks, and any failure in DES3Utils comes
 * back as null.
 */
package com.tormerix.utils;

/**
 * Triple DES ECB over hex text.
 */
public class DES {
    /** data (hex) through key (hex): mode 0 encrypts, 1 decrypts; the result in hex. */
    public static String DES_3_ECB(String data, String key, int mode) {
        byte[] d = BCDHelper.StrToBCD(data);
        byte[] k = BCDHelper.StrToBCD(key);
        byte[] r = mode == 1 ? DES3Utils.decryptMode(k, d) : DES3Utils.encryptMode(k, d);
        return r == null ? null : BCDHelper.bcdToString(r, 0, r.length);
    }
}
