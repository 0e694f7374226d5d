/*
 * Typed reply to a device ping, carrying a code and a response code. The copying constructor
 * retypes a generic PrivateResponse through SystemPrivateResponse.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Response to a ping: a code and a response code.
 */
public class PingDevicePrivateResponse extends SystemPrivateResponse<PingDevicePrivateResponse.PingDeviceResponseParams> {

    public PingDevicePrivateResponse() {
    }

    public PingDevicePrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }

    /**
     * Both fields start as "", so a reply missing either key reads as empty rather than null.
     */
    public static class PingDeviceResponseParams extends PrivateParams {
        @SerializedName("code")
        @Expose()
        private String code = "";
        @SerializedName("responseCode")
        @Expose()
        private String responseCode = "";

        public String getCode() {
            return code;
        }

        public String getResponseCode() {
            return responseCode;
        }

        /**
         * Each call makes a new params object, and the inner builder writes directly into it.
         */
        public static PingDeviceResponseParamsBuilder newBuilder() {
            return new PingDeviceResponseParams().new PingDeviceResponseParamsBuilder();
        }

        public class PingDeviceResponseParamsBuilder {
            /**
             * Changes the enclosing object in place and returns the builder, so calls can be
             * chained.
             */
            public PingDeviceResponseParamsBuilder setCode(String code) {
                PingDeviceResponseParams.this.code = code;
                return this;
            }

            public PingDeviceResponseParamsBuilder setResponseCode(String responseCode) {
                PingDeviceResponseParams.this.responseCode = responseCode;
                return this;
            }

            public PingDeviceResponseParams build() {
                // Returns the object the setters wrote to, not a copy, so reusing the builder
                // afterwards still changes it.
                return PingDeviceResponseParams.this;
            }
        }
    }
}
