/*
 * Decrypts SM4 in ECB mode with the Bouncy Castle engine, one 16-byte block at a time.
 */
package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (SMS4) ECB with a key held in memory.
 */
public class SMS4 {
    /** Decrypts data (a multiple of 16 bytes) with the 16-byte key. */
    public static byte[] decodeSMS4(byte[] data, byte[] key) {
        SM4Engine engine = new SM4Engine();
        // false selects decryption; the engine throws when the key is not 16 bytes.
        engine.init(false, new KeyParameter(key));
        byte[] out = new byte[data.length];
        // Bytes after the last full block are not processed and stay zero in the result.
        for (int i = 0; i + 16 <= data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }
}
