/*
 * Carries an HTTP exchange description (address, method, header and a Base64 body) as protocol
 * fields 3001 to 3004. A helper decodes the body to raw bytes.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import androidx.annotation.Nullable;

public class GetDataExchangeResponse {

    @ASAPField(fieldCode = 3001, format = Format.STR)
    private @Nullable String httpAddress;

    @ASAPField(fieldCode = 3002, format = Format.STR)
    private @Nullable String httpMethod;

    @ASAPField(fieldCode = 3003, format = Format.STR)
    private @Nullable String httpHeader;

    /**
     * Marked B64, so the body is kept as Base64 text; SetDataExchangeRequest.httpData uses the
     * same field code 3004.
     */
    @ASAPField(fieldCode = 3004, format = Format.B64)
    private @Nullable String httpData;

    public GetDataExchangeResponse() {
    }

    public GetDataExchangeResponse(@Nullable String httpAddress, @Nullable String httpMethod, @Nullable String httpHeader, @Nullable String httpData) {
        this.httpAddress = httpAddress;
        this.httpMethod  = httpMethod;
        this.httpHeader  = httpHeader;
        this.httpData    = httpData;
    }

    @Nullable public String getHttpAddress() {
        return httpAddress;
    }

    @Nullable public String getHttpMethod() {
        return httpMethod;
    }

    @Nullable public String getHttpHeader() {
        return httpHeader;
    }

    @Nullable public String getHttpData() {
        return httpData;
    }

    /**
     * Returns null for a null or empty body; otherwise it decodes with Base64.DEFAULT, which
     * throws IllegalArgumentException on malformed text.
     */
    @Nullable public byte[] getHttpDataBytes() {
        if ((httpData != null) && !httpData.isEmpty()) {
            return android.util.Base64.decode(httpData, android.util.Base64.DEFAULT);
        }
        return null;
    }
}
