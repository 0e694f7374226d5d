/*
 * Computes an AES CMAC over a message in software with Bouncy Castle and keeps its first 8 bytes.
 * A null argument, or a key length or state error raised by the library, becomes a
 * CryptoDeviceException with NOT_CALC_MAC.
 */
package com.torrovik.cardterminal.crypto;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES CMAC (NIST SP 800-38B) cut to 8 bytes, the MAC length of the messages.
 */
public class MACCalculator {

    /**
     * 64 bits handed to CMac makes getMacSize return 8, so calculateMac always allocates and
     * returns 8 bytes.
     */
    private static final int MAC_SIZE_BITS = 64;

    /**
     * @param message data to authenticate
     * @param key     16, 24 or 32 byte AES key
     * @return the first 8 bytes of the CMAC
     */
    public static byte[] calculateMac(byte[] message, byte[] key) throws CryptoDeviceException {
        if (message == null || key == null) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        try {
            // A key that is not a valid AES length is rejected by init with
            // IllegalArgumentException, which the catch below turns into NOT_CALC_MAC.
            CMac mac = new CMac(AESEngine.newInstance(), MAC_SIZE_BITS);
            mac.init(new KeyParameter(key));
            mac.update(message, 0, message.length);
            byte[] out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
            return out;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
    }
}
