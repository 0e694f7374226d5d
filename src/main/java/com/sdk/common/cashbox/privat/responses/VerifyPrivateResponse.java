/*
 * Defines the response to a verify request, whose params extend PaymentPrivateParams with a
 * receipt and a response code tied to JSON keys by Gson annotations. Params are filled through
 * plain setters or through a fluent builder from newBuilder. The builder writes into one instance
 * and returns that instance from build.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.PrivateParams;

public class VerifyPrivateResponse extends PrivateResponse<VerifyPrivateResponse.VerifyResponseParams> {

    public VerifyPrivateResponse() {
    }

    /**
     * Hands an existing response, with params typed as plain PrivateParams, to the superclass
     * constructor, which decides what is carried over.
     */
    public VerifyPrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }

    public static class VerifyResponseParams extends PaymentPrivateParams {
        /**
         * Both fields default to an empty string, so an unset value reads as "" rather than null.
         */
        @SerializedName("receipt")
        @Expose()
        private String receipt = "";
        @SerializedName("responseCode")
        @Expose()
        private String responseCode = "";

        public String getReceipt() {
            return receipt;
        }

        public String getResponseCode() {
            return responseCode;
        }

        public void setReceipt(String receipt) {
            this.receipt = receipt;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public static VerifyResponseParamsBuilder newBuilder() {
            return new VerifyResponseParams().new VerifyResponseParamsBuilder();
        }

        public class VerifyResponseParamsBuilder {
            public VerifyResponseParamsBuilder setReceipt(String receipt) {
                VerifyResponseParams.this.receipt = receipt;
                return this;
            }

            public VerifyResponseParamsBuilder setResponseCode(String responseCode) {
                VerifyResponseParams.this.responseCode = responseCode;
                return this;
            }

            /**
             * Writes the paymentSystem field inherited from PaymentPrivateParams. This class
             * declares no plain setter for it, so within this file the builder is the only route
             * that assigns it.
             */
            public VerifyResponseParamsBuilder setPaymentSystem(String paymentSystem) {
                VerifyResponseParams.this.paymentSystem = paymentSystem;
                return this;
            }

            /**
             * Returns the bound instance itself, so further builder calls after build keep
             * changing the same object.
             */
            public VerifyResponseParams build() {
                return VerifyResponseParams.this;
            }
        }
    }
}
