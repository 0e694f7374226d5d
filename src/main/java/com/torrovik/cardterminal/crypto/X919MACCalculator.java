/*
 * Computes an X9.19 retail MAC in software with Bouncy Castle's ISO9797Alg3Mac over DES. A null
 * argument, or any argument or state error from the library, becomes a CryptoDeviceException with
 * NOT_CALC_MAC.
 */
package com.torrovik.cardterminal.crypto;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ANSI X9.19 (ISO 9797-1 algorithm 3, "retail") MAC with a double or triple length DES key:
 * single DES CBC over the zero-padded message, the last block finished with 3DES.
 */
public class X919MACCalculator {

    /**
     * @param message data to authenticate
     * @param key     16 or 24 byte DES key
     * @return the 8 byte MAC
     */
    public static byte[] calculateMAC(byte[] message, byte[] key) throws CryptoDeviceException {
        if (message == null || key == null) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        try {
            // With no padding given, ISO9797Alg3Mac zero-pads the last block, and its MAC size is
            // the full 8-byte DES block.
            ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
            // A 16-byte key reuses its first half as the third DES key; any length other than 16
            // or 24 makes init throw IllegalArgumentException.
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
