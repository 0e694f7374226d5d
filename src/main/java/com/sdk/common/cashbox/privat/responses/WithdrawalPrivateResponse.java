/*
 * Defines the response to a withdrawal request, with a nested params type that extends
 * PaymentPrivateParams by a long list of string values. Each value is tied by Gson annotations to
 * a JSON key spelled like the field. The outer class only forwards construction to PrivateResponse
 * and overrides toString with a fixed label. Params are filled either through plain setters or
 * through a fluent builder from newBuilder. Both write the same fields of one instance, and build
 * returns that instance itself, so every route ends with a single mutable object.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.PrivateParams;

public class WithdrawalPrivateResponse extends PrivateResponse<WithdrawalPrivateResponse.WithdrawalResponseParams> {

    public WithdrawalPrivateResponse() {
    }

    /**
     * Hands an existing response, with params typed as plain PrivateParams, to the superclass
     * constructor. Nothing here converts those params into WithdrawalResponseParams; what is
     * carried over is decided by the superclass constructor.
     */
    public WithdrawalPrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }

    /**
     * Returns a constant label and reads no field. Any log line or debugger view that relies on
     * toString therefore shows neither the outer response's data nor any params value such as pan,
     * track1 or track2. Inspecting a response means calling the getters on its params.
     */
    @Override
    public String toString() {
        return "WithdrawalPrivateResponse()";
    }

    /**
     * Every field is a String, so values such as amount, date and time are stored exactly as
     * received, and this class never parses or checks their format. Each JSON key equals the field
     * name, and Expose keeps the field when Gson is set to handle only exposed fields.
     */
    public static class WithdrawalResponseParams extends PaymentPrivateParams {
        /**
         * Kept as text, so "10.50" and "10.5" remain different values here. Any arithmetic or
         * comparison of amounts, or of amount against discount, needs parsing outside this class.
         */
        @SerializedName("amount")
        @Expose()
        private String amount = "";
        @SerializedName("approvalCode")
        @Expose()
        private String approvalCode = "";
        @SerializedName("captureReference")
        @Expose()
        private String captureReference = "";
        @SerializedName("cardExpiryDate")
        @Expose()
        private String cardExpiryDate = "";
        @SerializedName("cardHolderName")
        @Expose()
        private String cardHolderName = "";
        /**
         * Date and time arrive in two separate fields and are never combined or parsed here.
         * Building one timestamp means joining getDate and getTime outside this class.
         */
        @SerializedName("date")
        @Expose()
        private String date = "";
        /**
         * The only field whose default is not an empty string. Example:
         * newBuilder().setAmount("25.00").build() yields discount "0.00", while approvalCode, rrn
         * and every other declared field read "". The default is gone as soon as any setter stores
         * another value, including "" or null.
         */
        @SerializedName("discount")
        @Expose()
        private String discount = "0.00";
        @SerializedName("hstFld63Sf89")
        @Expose()
        private String hstFld63Sf89 = "";
        @SerializedName("invoiceNumber")
        @Expose()
        private String invoiceNumber = "";
        @SerializedName("issuerName")
        @Expose()
        private String issuerName = "";
        @SerializedName("merchant")
        @Expose()
        private String merchant = "";
        @SerializedName("pan")
        @Expose()
        private String pan = "";
        @SerializedName("posConditionCode")
        @Expose()
        private String posConditionCode = "";
        @SerializedName("posEntryMode")
        @Expose()
        private String posEntryMode = "";
        @SerializedName("processingCode")
        @Expose()
        private String processingCode = "";
        @SerializedName("receipt")
        @Expose()
        private String receipt = "";
        /**
         * The response code and trnStatus are independent strings. Nothing here keeps them
         * consistent, so this class gives no ground to infer one from the other.
         */
        @SerializedName("responseCode")
        @Expose()
        private String responseCode = "";
        @SerializedName("rrn")
        @Expose()
        private String rrn = "";
        @SerializedName("terminalId")
        @Expose()
        private String terminalId = "";
        @SerializedName("time")
        @Expose()
        private String time = "";
        @SerializedName("track1")
        @Expose()
        private String track1 = "";
        @SerializedName("track2")
        @Expose()
        private String track2 = "";
        @SerializedName("txnType")
        @Expose()
        private String txnType = "";
        @SerializedName("trnStatus")
        @Expose()
        private String trnStatus = "";

        /**
         * Each getter returns the stored reference as is. That is "" for a field never set ("0.00"
         * for discount), or null if a setter was given null.
         */
        public String getAmount() {
            return amount;
        }

        public String getApprovalCode() {
            return approvalCode;
        }

        public String getCaptureReference() {
            return captureReference;
        }

        public String getCardExpiryDate() {
            return cardExpiryDate;
        }

        public String getCardHolderName() {
            return cardHolderName;
        }

        public String getDate() {
            return date;
        }

        public String getDiscount() {
            return discount;
        }

        public String getHstFld63Sf89() {
            return hstFld63Sf89;
        }

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public String getIssuerName() {
            return issuerName;
        }

        public String getMerchant() {
            return merchant;
        }

        public String getPan() {
            return pan;
        }

        public String getPosConditionCode() {
            return posConditionCode;
        }

        public String getPosEntryMode() {
            return posEntryMode;
        }

        public String getProcessingCode() {
            return processingCode;
        }

        public String getReceipt() {
            return receipt;
        }

        public String getResponseCode() {
            return responseCode;
        }

        public String getRrn() {
            return rrn;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public String getTime() {
            return time;
        }

        public String getTrack1() {
            return track1;
        }

        public String getTrack2() {
            return track2;
        }

        public String getTxnType() {
            return txnType;
        }

        public String getTrnStatus() {
            return trnStatus;
        }

        /**
         * The plain setters store their argument without validation, so null or malformed text is
         * accepted and overwrites the default. They write the same fields as the builder setters,
         * so the two styles can be mixed on one instance, and the last write wins.
         */
        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
        }

        public void setCaptureReference(String captureReference) {
            this.captureReference = captureReference;
        }

        public void setCardExpiryDate(String cardExpiryDate) {
            this.cardExpiryDate = cardExpiryDate;
        }

        public void setCardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public void setHstFld63Sf89(String hstFld63Sf89) {
            this.hstFld63Sf89 = hstFld63Sf89;
        }

        public void setInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }

        public void setIssuerName(String issuerName) {
            this.issuerName = issuerName;
        }

        public void setMerchant(String merchant) {
            this.merchant = merchant;
        }

        public void setPan(String pan) {
            this.pan = pan;
        }

        public void setPosConditionCode(String posConditionCode) {
            this.posConditionCode = posConditionCode;
        }

        public void setPosEntryMode(String posEntryMode) {
            this.posEntryMode = posEntryMode;
        }

        public void setProcessingCode(String processingCode) {
            this.processingCode = processingCode;
        }

        public void setReceipt(String receipt) {
            this.receipt = receipt;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setRrn(String rrn) {
            this.rrn = rrn;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setTrack1(String track1) {
            this.track1 = track1;
        }

        public void setTrack2(String track2) {
            this.track2 = track2;
        }

        public void setTxnType(String txnType) {
            this.txnType = txnType;
        }

        public void setTrnStatus(String trnStatus) {
            this.trnStatus = trnStatus;
        }

        /**
         * Creates a new params object first and then an inner builder bound to it, since a
         * non-static inner class needs an enclosing instance. Each call therefore starts from
         * fresh defaults and never shares state with an earlier builder.
         */
        public static WithdrawalResponseParamsBuilder newBuilder() {
            return new WithdrawalResponseParams().new WithdrawalResponseParamsBuilder();
        }

        /**
         * Holds no state of its own. Every setter writes straight into the enclosing params
         * instance and returns this, so calls can be chained in any order, and a repeated call for
         * the same field keeps only the last value.
         */
        public class WithdrawalResponseParamsBuilder {
            public WithdrawalResponseParamsBuilder setAmount(String amount) {
                WithdrawalResponseParams.this.amount = amount;
                return this;
            }

            public WithdrawalResponseParamsBuilder setApprovalCode(String approvalCode) {
                WithdrawalResponseParams.this.approvalCode = approvalCode;
                return this;
            }

            public WithdrawalResponseParamsBuilder setCaptureReference(String captureReference) {
                WithdrawalResponseParams.this.captureReference = captureReference;
                return this;
            }

            public WithdrawalResponseParamsBuilder setCardExpiryDate(String cardExpiryDate) {
                WithdrawalResponseParams.this.cardExpiryDate = cardExpiryDate;
                return this;
            }

            public WithdrawalResponseParamsBuilder setCardHolderName(String cardHolderName) {
                WithdrawalResponseParams.this.cardHolderName = cardHolderName;
                return this;
            }

            public WithdrawalResponseParamsBuilder setDate(String date) {
                WithdrawalResponseParams.this.date = date;
                return this;
            }

            /**
             * Passing "" or null here replaces the "0.00" default, and nothing restores it
             * afterwards.
             */
            public WithdrawalResponseParamsBuilder setDiscount(String discount) {
                WithdrawalResponseParams.this.discount = discount;
                return this;
            }

            public WithdrawalResponseParamsBuilder setHstFld63Sf89(String hstFld63Sf89) {
                WithdrawalResponseParams.this.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }

            public WithdrawalResponseParamsBuilder setInvoiceNumber(String invoiceNumber) {
                WithdrawalResponseParams.this.invoiceNumber = invoiceNumber;
                return this;
            }

            public WithdrawalResponseParamsBuilder setIssuerName(String issuerName) {
                WithdrawalResponseParams.this.issuerName = issuerName;
                return this;
            }

            public WithdrawalResponseParamsBuilder setMerchant(String merchant) {
                WithdrawalResponseParams.this.merchant = merchant;
                return this;
            }

            public WithdrawalResponseParamsBuilder setPan(String pan) {
                WithdrawalResponseParams.this.pan = pan;
                return this;
            }

            public WithdrawalResponseParamsBuilder setPosConditionCode(String posConditionCode) {
                WithdrawalResponseParams.this.posConditionCode = posConditionCode;
                return this;
            }

            public WithdrawalResponseParamsBuilder setPosEntryMode(String posEntryMode) {
                WithdrawalResponseParams.this.posEntryMode = posEntryMode;
                return this;
            }

            public WithdrawalResponseParamsBuilder setProcessingCode(String processingCode) {
                WithdrawalResponseParams.this.processingCode = processingCode;
                return this;
            }

            public WithdrawalResponseParamsBuilder setReceipt(String receipt) {
                WithdrawalResponseParams.this.receipt = receipt;
                return this;
            }

            public WithdrawalResponseParamsBuilder setResponseCode(String responseCode) {
                WithdrawalResponseParams.this.responseCode = responseCode;
                return this;
            }

            public WithdrawalResponseParamsBuilder setRrn(String rrn) {
                WithdrawalResponseParams.this.rrn = rrn;
                return this;
            }

            public WithdrawalResponseParamsBuilder setTerminalId(String terminalId) {
                WithdrawalResponseParams.this.terminalId = terminalId;
                return this;
            }

            public WithdrawalResponseParamsBuilder setTime(String time) {
                WithdrawalResponseParams.this.time = time;
                return this;
            }

            public WithdrawalResponseParamsBuilder setTrack1(String track1) {
                WithdrawalResponseParams.this.track1 = track1;
                return this;
            }

            public WithdrawalResponseParamsBuilder setTrack2(String track2) {
                WithdrawalResponseParams.this.track2 = track2;
                return this;
            }

            public WithdrawalResponseParamsBuilder setTxnType(String txnType) {
                WithdrawalResponseParams.this.txnType = txnType;
                return this;
            }

            public WithdrawalResponseParamsBuilder setTrnStatus(String trnStatus) {
                WithdrawalResponseParams.this.trnStatus = trnStatus;
                return this;
            }

            /**
             * Writes the paymentSystem field inherited from PaymentPrivateParams. This class
             * declares no plain setter for it, so within this file the builder is the only route
             * that assigns it.
             */
            public WithdrawalResponseParamsBuilder setPaymentSystem(String paymentSystem) {
                WithdrawalResponseParams.this.paymentSystem = paymentSystem;
                return this;
            }

            /**
             * Returns the bound instance, not a copy. Calling build twice gives the same object,
             * and any builder setter called afterwards still changes it. Using one builder to
             * produce a second, different params object would therefore alter the first one.
             */
            public WithdrawalResponseParams build() {
                return WithdrawalResponseParams.this;
            }
        }
    }
}
