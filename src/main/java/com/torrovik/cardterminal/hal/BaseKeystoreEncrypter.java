package com.torrovik.cardterminal.hal;

import android.content.Context;

import java.io.IOException;

import org.bouncycastle.crypto.BufferedBlockCipher;

/**
 * Interface for a keystore based encryption provider.
 */
public interface BaseKeystoreEncrypter {
    /**
     * Encrypt incoming data
     * @param dataCallback - callback for encrypted data
     * @throws Exception
     */
    public void encrypt(DataCallback dataCallback) throws Exception;

    /**
     * Decrypt incoming data
     * @param dataCallback - callback for decrypted data
     * @throws Exception
     */
    public void decrypt(DataCallback dataCallback) throws Exception;

    /**
     * Byte-array variants work on the whole buffer in one call, unlike the callback variants
     * above.
     */
    public byte[] encrypt(byte[] data) throws Exception;

    public byte[] decrypt(byte[] data) throws Exception;

    /**
     * Decrypt with a key, IV and tag given by the caller instead of a stored key.
     */
    public byte[] decrypt(byte[] encryptedData,
                          byte[] key,
                          final byte[] iv,
                          final byte[] tag,
                          Context context) throws Exception;

    /**
     * Pull-based data source: dataForPrepare supplies input, preparedData receives output, and
     * cancelled lets the caller stop the work.
     */
    public interface DataCallback{
        public byte[] dataForPrepare() throws IOException;

        public void preparedData(byte[] encodedData);

        public boolean cancelled();
    }

    /**
     * Exposes the underlying cipher objects so callers can process data themselves.
     */
    public BufferedBlockCipher decryptCipher() throws Exception;

    public BufferedBlockCipher encryptCipher() throws Exception;

}
