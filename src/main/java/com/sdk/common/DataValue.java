/*
 * Wraps a byte buffer that is built from a string and changed in place by chained calls: padding
 * to a block multiple, encryption on the terminal crypto device, and Base64 encoding. Every method
 * returns this, so the order of calls fixes the result; for example, encrypt then base64 yields
 * text of the ciphertext.
 */
package com.sdk.common;

import android.util.Base64;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DataValue {
    private static final String TAG = DataValue.class.getName();
    private byte[] data;

    public DataValue(String str) {
        // Uses the platform default charset.
        data = str.getBytes();
    }

    public boolean isEmpty() {
        return data == null || data.length == 0;
    }

    public DataValue addPaddingForBase64() {
        return addPadding(8, (byte)0);
    }

    public DataValue addPaddingForBase64(byte paddingValue) {
        return addPadding(8, paddingValue);
    }

    /**
     * Example with 13 bytes and allign 8: 13 % 8 = 5, so 3 pad bytes give 16. A length that is
     * already a multiple is left unchanged, and an allign of 0 throws ArithmeticException.
     */
    public DataValue addPadding(final int allign, byte paddingValue) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(data);
            if (byteArrayOutputStream.size() % allign != 0) {
                byte[] padding = new byte[allign - (byteArrayOutputStream.size() % allign)];
                Arrays.fill(padding, paddingValue);
                byteArrayOutputStream.write(padding);
            }

            data = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        return this;
    }

    /**
     * Always zero-pads to a multiple of 8 before handing the bytes to the crypto device, then
     * keeps the device's output.
     */
    public DataValue encrypt() throws CryptoDeviceException {
        byte[] dataEncrypted = addPadding(8, (byte)0).data;
        data = AbstractTerminal.getInstance().getCryptoDevice().encryptData(dataEncrypted);

        return this;
    }

    public DataValue base64() {
        // NO_WRAP leaves no line breaks in the output.
        data = Base64.encode(data, Base64.NO_WRAP);
        return this;
    }

    public byte[] getValue() {
        return data;
    }
}
