/*
 * Typed reply to a terminal info request, carrying the version in its params. The copying
 * constructor retypes a generic PrivateResponse through SystemPrivateResponse.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Response to a terminal info request: the terminal firmware version.
 */
public class GetTerminalInfoPrivateResponse extends SystemPrivateResponse<GetTerminalInfoPrivateResponse.GetTerminalInfoResponseParams> {

    public GetTerminalInfoPrivateResponse() {
    }

    public GetTerminalInfoPrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }

    /**
     * newBuilder creates one params object and an inner builder bound to it, so build returns that
     * same object.
     */
    public static class GetTerminalInfoResponseParams extends PrivateParams {
        @SerializedName("version")
        @Expose()
        private String version = "";

        public String getVersion() {
            return version;
        }

        public static GetTerminalInfoResponseParamsBuilder newBuilder() {
            return new GetTerminalInfoResponseParams().new GetTerminalInfoResponseParamsBuilder();
        }

        public class GetTerminalInfoResponseParamsBuilder {
            public GetTerminalInfoResponseParamsBuilder setVersion(String version) {
                // Writes straight into the enclosing params object, so a call made after build
                // still changes the object that build returned.
                GetTerminalInfoResponseParams.this.version = version;
                return this;
            }

            public GetTerminalInfoResponseParams build() {
                return GetTerminalInfoResponseParams.this;
            }
        }
    }
}
