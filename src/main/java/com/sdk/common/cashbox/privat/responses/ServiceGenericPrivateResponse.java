/*
 * Defines the response to a generic service call, whose typed params carry six string values tied
 * to JSON keys through Gson annotations. The outer class only forwards construction to
 * SystemPrivateResponse and binds its params type to the nested ServiceGenericResponseParams.
 * Params are filled either through plain setters or through a fluent builder from newBuilder. Both
 * routes write the same fields of one instance, and build returns that instance itself.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

public class ServiceGenericPrivateResponse extends SystemPrivateResponse<ServiceGenericPrivateResponse.ServiceGenericResponseParams> {

    public ServiceGenericPrivateResponse() {
    }

    /**
     * Passes an existing response to the superclass constructor. The parameter is a raw
     * PrivateResponse, so a response with any params type compiles here, and what is carried over
     * is decided by the superclass chain.
     */
    public ServiceGenericPrivateResponse(PrivateResponse privateResponse) {
        super(privateResponse);
    }

    /**
     * Every field starts as an empty string, so a value never set reads as "" rather than null. A
     * setter given null does store null, and the getter then returns it.
     */
    public static class ServiceGenericResponseParams extends PrivateParams {
        /**
         * The JSON key equals the field name, as for every field below. Expose keeps the field
         * when Gson is set to handle only exposed fields.
         */
        @SerializedName("responseCode")
        @Expose()
        private String responseCode = "";
        @SerializedName("amount")
        @Expose()
        private String amount = "";
        @SerializedName("cardExpiryDate")
        @Expose()
        private String cardExpiryDate = "";
        @SerializedName("receipt")
        @Expose()
        private String receipt = "";
        @SerializedName("hstFld63Sf89")
        @Expose()
        private String hstFld63Sf89 = "";
        @SerializedName("agreementNum")
        @Expose()
        private String agreementNum = "";

        public String getResponseCode() {
            return responseCode;
        }

        public String getAmount() {
            return amount;
        }

        public String getCardExpiryDate() {
            return cardExpiryDate;
        }

        public String getReceipt() {
            return receipt;
        }

        public String getHstFld63Sf89() {
            return hstFld63Sf89;
        }

        public String getAgreementNum() {
            return agreementNum;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCardExpiryDate(String cardExpiryDate) {
            this.cardExpiryDate = cardExpiryDate;
        }

        public void setReceipt(String receipt) {
            this.receipt = receipt;
        }

        public void setHstFld63Sf89(String hstFld63Sf89) {
            this.hstFld63Sf89 = hstFld63Sf89;
        }

        public void setAgreementNum(String agreementNum) {
            this.agreementNum = agreementNum;
        }

        /**
         * Creates a fresh params object first, because the non-static inner builder needs an
         * enclosing instance. Each builder setter writes straight into that object and returns the
         * builder for chaining.
         */
        public static ServiceGenericResponseParamsBuilder newBuilder() {
            return new ServiceGenericResponseParams().new ServiceGenericResponseParamsBuilder();
        }

        public class ServiceGenericResponseParamsBuilder {
            public ServiceGenericResponseParamsBuilder setResponseCode(String responseCode) {
                ServiceGenericResponseParams.this.responseCode = responseCode;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setAmount(String amount) {
                ServiceGenericResponseParams.this.amount = amount;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setCardExpiryDate(String cardExpiryDate) {
                ServiceGenericResponseParams.this.cardExpiryDate = cardExpiryDate;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setReceipt(String receipt) {
                ServiceGenericResponseParams.this.receipt = receipt;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setHstFld63Sf89(String hstFld63Sf89) {
                ServiceGenericResponseParams.this.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setAgreementNum(String agreementNum) {
                ServiceGenericResponseParams.this.agreementNum = agreementNum;
                return this;
            }

            /**
             * Returns the bound instance, not a copy. Calling build twice gives the same object,
             * and builder calls made after build still change it.
             */
            public ServiceGenericResponseParams build() {
                return ServiceGenericResponseParams.this;
            }
        }
    }
}
