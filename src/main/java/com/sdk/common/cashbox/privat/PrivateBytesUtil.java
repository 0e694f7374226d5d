/*
 * Serializes a response to JSON with Gson and returns its bytes for sending.
 */
package com.sdk.common.cashbox.privat;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.GsonBuilder;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;

import java.util.Objects;

public class PrivateBytesUtil {

    private static final String TAG = PrivateBytesUtil.class.getName();

    /**
     * A null response gives null. A failed serialization is logged by toJSON, after which
     * requireNonNull throws NullPointerException. getBytes uses the platform default charset.
     */
    public static byte[] getBytesFromPrivateResponse(PrivateResponse data) {

        if (data == null) return null;

        String json = toJSON(data);
        Objects.requireNonNull(json);
        return json.getBytes();
    }

    private static String toJSON(PrivateResponse data) {
        try {
            // Only fields marked @Expose are written, and ServiceMessageResponseParams goes
            // through MapToObjectSerializer.
            return new GsonBuilder().
                    registerTypeAdapter(ServiceMessagePrivateResponse.ServiceMessageResponseParams.class, new MapToObjectSerializer()).
                    excludeFieldsWithoutExposeAnnotation().create().toJson(
                    data, PrivateResponse.class);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

}
