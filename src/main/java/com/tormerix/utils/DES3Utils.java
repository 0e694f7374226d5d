/*
 * Does Triple DES in ECB mode with no padding through the platform Cipher. Keys of other lengths
 * are expanded to 24 bytes first. Any failure gives null, including data that is not a multiple of
 * 8 bytes and a key of an unsupported length.
 */
package com.tormerix.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (ECB, no padding) with a key held in memory: 16-byte keys are used as K1 K2 K1.
 */
public class DES3Utils {
    public static byte[] encryptMode(byte[] key, byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decryptMode(byte[] key, byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            byte[] k = key;
            if (key.length == 16) {
                // Bytes 0 to 7 are copied again into positions 16 to 23, which gives the 24-byte
                // key K1 K2 K1.
                k = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, k, 16, 8);
            } else if (key.length == 8) {
                // An 8-byte key is repeated three times, so the result equals single DES with that
                // key.
                k = new byte[24];
                for (int i = 0; i < 3; i++) {
                    System.arraycopy(key, 0, k, 8 * i, 8);
                }
            }
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
