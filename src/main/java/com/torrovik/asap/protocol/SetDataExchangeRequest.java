/*
 * Carries an HTTP body as Base64 under field 3004, the code GetDataExchangeResponse uses for its
 * body, and an integer error under field 3005.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import androidx.annotation.Nullable;

public class SetDataExchangeRequest {

    @ASAPField(fieldCode = 3004, format = Format.B64)
    private @Nullable String httpData;

    @ASAPField(fieldCode = 3005, format = Format.INT)
    private int httpError;

    public SetDataExchangeRequest() {}

    public SetDataExchangeRequest(@Nullable String httpData, int httpError) {
        this.httpData  = httpData;
        this.httpError = httpError;
    }

    @Nullable public String getHttpData() {
        return httpData;
    }

    public int getHttpError() {
        return httpError;
    }

    /**
     * A null or empty body gives null; otherwise Base64.DEFAULT decoding is used, which throws
     * IllegalArgumentException on malformed text.
     */
    @Nullable public byte[] getHttpDataBytes() {
        if ((httpData != null) && !httpData.isEmpty()) {
            return android.util.Base64.decode(httpData, android.util.Base64.DEFAULT);
        }
        return null;
    }
}
