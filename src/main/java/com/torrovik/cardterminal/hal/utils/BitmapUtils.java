/*
 * Turns Base64 text into an Android Bitmap by decoding it with the default Base64 flags and
 * handing the bytes to BitmapFactory; null input returns null at once.
 */
package com.torrovik.cardterminal.hal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.torrovik.utils.logger.Logger;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getName();

    public static Bitmap initFromBase64(String base64EncodedString) {
        if(base64EncodedString == null) {
            return null;
        }
        byte[] bitmapData = null;

        try {
            bitmapData = Base64.decode(base64EncodedString, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        // A Base64 failure that was only logged leaves bitmapData null, and an empty array has
        // nothing to decode, so both cases return null.
        if(bitmapData != null && bitmapData.length != 0){
            return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        }
        return null;
    }
}
