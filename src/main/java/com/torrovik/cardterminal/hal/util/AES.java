/*
 * Encrypts whole AES blocks in ECB mode with the platform Cipher and checks that the key matches
 * the size fixed at construction. keyOf makes the working copy of the key that both this class and
 * HidingAES use. encryptECB zeroes that copy after use, whether encryption succeeds or fails.
 */
package com.torrovik.cardterminal.hal.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding, with a key of a fixed size (128, 192 or 256 bits).
 */
public class AES {

    protected final int keyBytes;

    /**
     * @param keyBits key size in bits
     */
    public AES(int keyBits) {
        if (keyBits != 128 && keyBits != 192 && keyBits != 256) {
            throw new IllegalArgumentException("AES key size " + keyBits);
        }
        // For example, 256 bits gives 32 key bytes.
        this.keyBytes = keyBits / 8;
    }

    /**
     * Encrypts the first length bytes of data, a whole number of 16 byte blocks.
     *
     * @param key       the key; its first keyLength bytes are used
     * @param keyLength bytes of key to use; negative for the key size given to the constructor
     */
    public byte[] encryptECB(byte[] data, int length, byte[] key, int keyLength) throws GeneralSecurityException {
        byte[] k = keyOf(key, keyLength);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            // With NoPadding, a length that is not a multiple of 16 makes doFinal throw.
            return cipher.doFinal(data, 0, length);
        } finally {
            Arrays.fill(k, (byte) 0);
        }
    }

    protected byte[] keyOf(byte[] key, int keyLength) throws InvalidKeyException {
        int n = keyLength < 0 ? keyBytes : keyLength;
        // Only the exact size passes. For AES(128), keyLength 16 or -1 works with a key of at
        // least 16 bytes, while keyLength 32 fails even with a longer key.
        if (key == null || key.length < n || n != keyBytes) {
            throw new InvalidKeyException("AES key of " + (key == null ? 0 : key.length) + " bytes, need " + keyBytes);
        }
        // Returns a copy, so callers can wipe it without changing the caller's array.
        return Arrays.copyOf(key, n);
    }
}
