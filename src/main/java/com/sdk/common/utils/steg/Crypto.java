/*
 * Decrypts Base64 text with AES through Bouncy Castle's padded block cipher, keyed from the bytes
 * of the key field. decryptMessage sets the cipher up for decryption and decodes the text, then
 * cipherData runs the cipher and trims the output to the bytes it actually produced.
 */
package com.sdk.common.utils.steg;

import android.util.Base64;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class Crypto {

    private String key = "REPLACE_WITH_KEY";


    byte[] decryptMessage(String encrypted_message) throws Exception {

        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new AESEngine());
        CipherParameters pbeKeySpec = new KeyParameter(key.getBytes());
        aes.init(false, pbeKeySpec);

        // Flag 0 is Base64.DEFAULT, so the input is read as standard Base64.
        byte[] dec_bytes = Base64.decode(encrypted_message.getBytes(), 0);
        return cipherData(aes, dec_bytes);
    }


    private static byte[] cipherData(PaddedBufferedBlockCipher cipher, byte[] data) throws Exception {
        // getOutputSize gives an upper bound that still includes the padding, so the real
        // plaintext length comes from adding the two lengths the cipher returns.
        int minSize = cipher.getOutputSize(data.length);
        byte[] outBuf = new byte[minSize];
        int length1 = cipher.processBytes(data, 0, data.length, outBuf, 0);
        int length2 = cipher.doFinal(outBuf, length1);
        int actualLength = length1 + length2;
        byte[] result = new byte[actualLength];
        System.arraycopy(outBuf, 0, result, 0, result.length);
        return result;
    }
}
