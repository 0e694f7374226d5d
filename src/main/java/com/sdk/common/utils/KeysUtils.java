/*
 * Overwrites the terminal crypto device's KLK, MMAC and MPIN with one freshly allocated 16-byte
 * array and logs any failure.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.util.Log;

import android.os.Handler;
import android.os.Looper;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

public class KeysUtils {

    private static final String TAG = KeysUtils.class.getName();

    public static void clearKeys(Context context) {
        byte[] key = new byte[16];

        try {
            AbstractTerminal.getInstance().getCryptoDevice().saveKLK(key);
        } catch (SaveKLKException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        // This block runs even when saveKLK failed, because that call's error is caught
        // separately. If saveMMAC throws, saveMPIN is skipped and the crypto-device error alert is
        // posted to the main looper.
        try {
            AbstractTerminal.getInstance().getCryptoDevice().saveMMAC(key);
            AbstractTerminal.getInstance().getCryptoDevice().saveMPIN(key);
        } catch (CryptoDeviceException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // The alert is shown on the UI thread; a failure to show it is only logged.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    AlertUtils.errorCryptoDevice(context, e).show();
                } catch (Throwable e1) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e1));
                }
            });
        }
    }
}
