/*
 * Holds a refund response as a PrivateResponse whose params type is RefundResponseParams, a set of
 * string fields that Gson reads from the JSON keys in @SerializedName. It mirrors the purchase
 * response with three differences: the expiry date key and field are spelled cardExpirDate, there
 * is no signVerif field, and the builder can also set the inherited paymentSystem. The wrapper is
 * made empty or from a raw PrivateResponse<PrivateParams> handed unchanged to the parent. The
 * params keep their "" defaults, or "0.00" for discount, until Gson, the setters or the builder
 * replace them.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * The type argument ties the parent's params to RefundResponseParams; the constructor below
 * accepts the untyped form.
 */
public class RefundPrivateResponse extends PrivateResponse<RefundPrivateResponse.RefundResponseParams> {

    /**
     * Needed explicitly, since the constructor taking a raw response suppresses Java's implicit
     * no-argument constructor.
     */
    public RefundPrivateResponse() {
    }

    /**
     * The parent constructor decides what is copied from rawPrivateResponse and what a null
     * argument does; this class passes it on untouched.
     */
    public RefundPrivateResponse(PrivateResponse<PrivateParams> rawPrivateResponse) {
        super(rawPrivateResponse);
    }

    /**
     * Has no declared constructor, so the implicit one runs the initializers below. The inherited
     * paymentSystem field is the only member of PaymentPrivateParams this file touches.
     */
    public static class RefundResponseParams extends PaymentPrivateParams {
        @SerializedName("amount")
        @Expose
        private String amount = "";
        @SerializedName("approvalCode")
        @Expose
        private String approvalCode = "";
        @SerializedName("captureReference")
        @Expose
        private String captureReference = "";
        /**
         * Both field and key are spelled cardExpirDate, unlike cardExpiryDate in the purchase
         * params. Gson ignores a cardExpiryDate key in a refund payload, which leaves this field
         * at "".
         */
        @SerializedName("cardExpirDate")
        @Expose
        private String cardExpirDate = "";
        @SerializedName("cardHolderName")
        @Expose
        private String cardHolderName = "";
        @SerializedName("date")
        @Expose
        private String date = "";
        /**
         * Defaults to "0.00" instead of "". Example: parsing {"rrn":"123"} yields rrn "123",
         * discount "0.00" and "" in every other field declared here.
         */
        @SerializedName("discount")
        @Expose
        private String discount = "0.00";
        @SerializedName("hstFld63Sf89")
        @Expose
        private String hstFld63Sf89 = "";
        @SerializedName("invoiceNumber")
        @Expose
        private String invoiceNumber = "";
        @SerializedName("issuerName")
        @Expose
        private String issuerName = "";
        @SerializedName("merchant")
        @Expose
        private String merchant = "";
        /**
         * Stored and returned as given; no field in this class is trimmed, formatted or checked.
         */
        @SerializedName("pan")
        @Expose
        private String pan = "";
        @SerializedName("posConditionCode")
        @Expose
        private String posConditionCode = "";
        @SerializedName("posEntryMode")
        @Expose
        private String posEntryMode = "";
        @SerializedName("processingCode")
        @Expose
        private String processingCode = "";
        @SerializedName("receipt")
        @Expose
        private String receipt = "";
        /**
         * Response code and status are plain text here, and any test of success against particular
         * values belongs to the caller.
         */
        @SerializedName("responseCode")
        @Expose
        private String responseCode = "";
        @SerializedName("rrn")
        @Expose
        private String rrn = "";
        @SerializedName("terminalId")
        @Expose
        private String terminalId = "";
        @SerializedName("time")
        @Expose
        private String time = "";
        @SerializedName("track1")
        @Expose
        private String track1 = "";
        @SerializedName("track2")
        @Expose
        private String track2 = "";
        /**
         * There is no signVerif field in this class, so that purchase key is skipped when a
         * payload is parsed as a refund.
         */
        @SerializedName("txnType")
        @Expose
        private String txnType = "";
        @SerializedName("trnStatus")
        @Expose
        private String trnStatus = "";

        /**
         * Getters return the stored reference as is. A value is null only if a setter, the builder
         * or a JSON null put it there.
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

        /**
         * The getter and plain setter keep the short spelling cardExpirDate, while the builder
         * method for this field is named setCardExpiryDate.
         */
        public String getCardExpirDate() {
            return cardExpirDate;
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
         * Plain setters do no validation and accept null. They share fields with the builder, so
         * values set either way overwrite each other and the last write wins.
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

        public void setCardExpirDate(String cardExpirDate) {
            this.cardExpirDate = cardExpirDate;
        }

        public void setCardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
        }

        public void setDate(String date) {
            this.date = date;
        }

        /**
         * Replacing the "0.00" default with null leaves getDiscount returning null; the default is
         * not restored.
         */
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
         * Each call makes a new params object and binds a new builder to it through the qualified
         * new, so builders never share an object.
         */
        public static RefundResponseParamsBuilder newBuilder() {
            return new RefundResponseParams().new RefundResponseParamsBuilder();
        }

        /**
         * Inner class with no state of its own. Each setter assigns through
         * RefundResponseParams.this and returns the builder for chaining, so the object changes at
         * every call rather than at build.
         */
        public class RefundResponseParamsBuilder {
            public RefundResponseParamsBuilder setAmount(String amount) {
                RefundResponseParams.this.amount = amount;
                return this;
            }

            public RefundResponseParamsBuilder setApprovalCode(String approvalCode) {
                RefundResponseParams.this.approvalCode = approvalCode;
                return this;
            }

            public RefundResponseParamsBuilder setCaptureReference(String captureReference) {
                RefundResponseParams.this.captureReference = captureReference;
                return this;
            }

            /**
             * Named setCardExpiryDate though it assigns cardExpirDate. Code that moves between the
             * builder and the plain setter setCardExpirDate has to use both names.
             */
            public RefundResponseParamsBuilder setCardExpiryDate(String cardExpiryDate) {
                RefundResponseParams.this.cardExpirDate = cardExpiryDate;
                return this;
            }

            public RefundResponseParamsBuilder setCardHolderName(String cardHolderName) {
                RefundResponseParams.this.cardHolderName = cardHolderName;
                return this;
            }

            public RefundResponseParamsBuilder setDate(String date) {
                RefundResponseParams.this.date = date;
                return this;
            }

            public RefundResponseParamsBuilder setDiscount(String discount) {
                RefundResponseParams.this.discount = discount;
                return this;
            }

            public RefundResponseParamsBuilder setHstFld63Sf89(String hstFld63Sf89) {
                RefundResponseParams.this.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }

            public RefundResponseParamsBuilder setInvoiceNumber(String invoiceNumber) {
                RefundResponseParams.this.invoiceNumber = invoiceNumber;
                return this;
            }

            public RefundResponseParamsBuilder setIssuerName(String issuerName) {
                RefundResponseParams.this.issuerName = issuerName;
                return this;
            }

            public RefundResponseParamsBuilder setMerchant(String merchant) {
                RefundResponseParams.this.merchant = merchant;
                return this;
            }

            public RefundResponseParamsBuilder setPan(String pan) {
                RefundResponseParams.this.pan = pan;
                return this;
            }

            public RefundResponseParamsBuilder setPosConditionCode(String posConditionCode) {
                RefundResponseParams.this.posConditionCode = posConditionCode;
                return this;
            }

            public RefundResponseParamsBuilder setPosEntryMode(String posEntryMode) {
                RefundResponseParams.this.posEntryMode = posEntryMode;
                return this;
            }

            public RefundResponseParamsBuilder setProcessingCode(String processingCode) {
                RefundResponseParams.this.processingCode = processingCode;
                return this;
            }

            public RefundResponseParamsBuilder setReceipt(String receipt) {
                RefundResponseParams.this.receipt = receipt;
                return this;
            }

            public RefundResponseParamsBuilder setResponseCode(String responseCode) {
                RefundResponseParams.this.responseCode = responseCode;
                return this;
            }

            public RefundResponseParamsBuilder setRrn(String rrn) {
                RefundResponseParams.this.rrn = rrn;
                return this;
            }

            public RefundResponseParamsBuilder setTerminalId(String terminalId) {
                RefundResponseParams.this.terminalId = terminalId;
                return this;
            }

            public RefundResponseParamsBuilder setTime(String time) {
                RefundResponseParams.this.time = time;
                return this;
            }

            public RefundResponseParamsBuilder setTrack1(String track1) {
                RefundResponseParams.this.track1 = track1;
                return this;
            }

            public RefundResponseParamsBuilder setTrack2(String track2) {
                RefundResponseParams.this.track2 = track2;
                return this;
            }

            public RefundResponseParamsBuilder setTxnType(String txnType) {
                RefundResponseParams.this.txnType = txnType;
                return this;
            }

            public RefundResponseParamsBuilder setTrnStatus(String trnStatus) {
                RefundResponseParams.this.trnStatus = trnStatus;
                return this;
            }

            /**
             * The only builder setter reaching an inherited field: paymentSystem comes from
             * PaymentPrivateParams and must be visible to this class. This class has no plain
             * setter for it, and the purchase builder has no counterpart, so purchase params built
             * that way keep whatever the parent initializes.
             */
            public RefundResponseParamsBuilder setPaymentSystem(String paymentSystem) {
                RefundResponseParams.this.paymentSystem = paymentSystem;
                return this;
            }

            /**
             * Hands back the enclosing object, not a copy, so calling build again returns the same
             * instance and setters used after build still modify it.
             */
            public RefundResponseParams build() {
                return RefundResponseParams.this;
            }
        }
    }
}
