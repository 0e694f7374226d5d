/*
 * Builds, but does not show, a cancelable alert for a crypto-device exception. The message is the
 * exception text passed through Translator, and a single OK button cancels the dialog.
 */
package com.sdk.common.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.sdk.common.Translator;

public class AlertUtils {

    public static AlertDialog errorCryptoDevice(Context context, CryptoDeviceException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("CardReaderException")
                .setMessage(Translator.getInstance().get(e.getMessage()))
                .setNegativeButton("OK", (dialog, id) -> dialog.cancel())
                .setCancelable(true);
        return builder.create();
    }
}
