/*
 * Typed reply to a print request, carrying the print's response code in its params. The copying
 * constructor retypes a generic PrivateResponse through SystemPrivateResponse.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Response to a print request: the response code of the print.
 */
public class PrintHTMLPrivateResponse extends SystemPrivateResponse<PrintHTMLPrivateResponse.PrintHTMLResponseParams> {

    public PrintHTMLPrivateResponse() {
    }

    public PrintHTMLPrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }

    /**
     * responseCode is "" until the builder or the JSON sets it.
     */
    public static class PrintHTMLResponseParams extends PrivateParams {
        @SerializedName("responseCode")
        @Expose()
        private String responseCode = "";

        public String getResponseCode() {
            return responseCode;
        }

        public static PrintHTMLResponseParamsBuilder newBuilder() {
            // Creates a new params object each time; the inner builder is bound to that object.
            return new PrintHTMLResponseParams().new PrintHTMLResponseParamsBuilder();
        }

        public class PrintHTMLResponseParamsBuilder {
            public PrintHTMLResponseParamsBuilder setResponseCode(String responseCode) {
                PrintHTMLResponseParams.this.responseCode = responseCode;
                return this;
            }

            public PrintHTMLResponseParams build() {
                // Returns the same object the setter wrote to; no copy is made.
                return PrintHTMLResponseParams.this;
            }
        }
    }
}
