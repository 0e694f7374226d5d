/*
 * Encrypts data read from a HidingArray one AES block at a time with the BouncyCastle engine
 * instead of the platform Cipher, so the clear data is never gathered into one byte array. Key
 * size checks come from keyOf in AES. The random source passed in overwrites the key copy and the
 * block buffer when the work ends.
 */
package com.torrovik.cardterminal.hal.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES/ECB like {@link AES}, for clear data kept in a {@link HidingArray}: each 16 byte block is
 * taken out of the array only while it is encrypted, and the block buffer is overwritten with
 * random bytes after use.
 */
public class HidingAES extends AES {

    private final Random random;

    public HidingAES(int keyBits, Random random) {
        super(keyBits);
        this.random = random;
    }

    /**
     * Encrypts the first length elements of data, a whole number of 16 byte blocks.
     *
     * @param keyLength bytes of key to use; negative for the key size given to the constructor
     */
    public byte[] encryptECB(HidingArray<Byte> data, int length, byte[] key, int keyLength) throws GeneralSecurityException {
        BlockCipher engine = AESEngine.newInstance();
        int blockSize = engine.getBlockSize();
        // Checked before the key is copied, so a bad length leaves nothing to wipe. With 16-byte
        // blocks, a length of 40 fails, and so does any length past the array's end.
        if (length % blockSize != 0 || length > data.size()) {
            throw new GeneralSecurityException("data is not a whole number of blocks: " + length);
        }
        byte[] k = keyOf(key, keyLength);
        byte[] block = new byte[blockSize];
        byte[] out = new byte[length];
        try {
            engine.init(true, new KeyParameter(k));
            for (int off = 0; off < length; off += blockSize) {
                // The buffer holds only one block of clear data at a time, and each pass
                // overwrites the previous one.
                for (int i = 0; i < blockSize; i++) {
                    block[i] = data.get(off + i);
                }
                engine.processBlock(block, 0, out, off);
            }
        } finally {
            // Runs on failure too; otherwise the buffer would still hold the last clear block.
            // Random bytes are used here, not zeros.
            random.nextBytes(block);
            random.nextBytes(k);
        }
        return out;
    }
}
