/*
 * Holds a purchase response as a PrivateResponse whose params type is PurchaseResponseParams, a
 * set of string fields that Gson fills from the JSON keys named in @SerializedName. The wrapper is
 * created either empty or from a raw PrivateResponse<PrivateParams>, which it passes unchanged to
 * the parent constructor. Every params field starts as "" except discount, and keeps its default
 * until Gson, the plain setters or the inner builder overwrite it. The builder owns no state:
 * newBuilder makes one params object, each builder setter writes into it, and build hands back
 * that same object.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Fixing the parent's type parameter to PurchaseResponseParams is what separates this class from
 * the raw PrivateResponse<PrivateParams> accepted by the second constructor.
 */
public class PurchasePrivateResponse extends PrivateResponse<PurchasePrivateResponse.PurchaseResponseParams> {

    /**
     * Written out because declaring the other constructor removes Java's implicit no-argument one,
     * which code or reflection creating an empty response relies on.
     */
    public PurchasePrivateResponse() {
    }

    /**
     * Retypes a response parsed with the generic params type. Any copying or re-reading of
     * rawPrivateResponse, and any handling of null, happens in the parent constructor; this one
     * adds nothing.
     */
    public PurchasePrivateResponse(PrivateResponse<PrivateParams> rawPrivateResponse) {
        super(rawPrivateResponse);
    }

    /**
     * Static nested class with no declared constructor, so the implicit no-argument one runs every
     * field initializer below. Fields inherited from PaymentPrivateParams are set up by that
     * parent.
     */
    public static class PurchaseResponseParams extends PaymentPrivateParams {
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
         * Bound to the key "cardExpiryDate". The refund params use the key "cardExpirDate", so one
         * payload cannot fill this value in both classes.
         */
        @SerializedName("cardExpiryDate")
        @Expose
        private String cardExpiryDate = "";
        @SerializedName("cardHolderName")
        @Expose
        private String cardHolderName = "";
        @SerializedName("date")
        @Expose
        private String date = "";
        /**
         * The only default that is not empty. Example: parsing {"amount":"10.00"} gives amount
         * "10.00", discount "0.00" and "" for every other field declared here.
         */
        @SerializedName("discount")
        @Expose
        private String discount = "0.00";
        /**
         * Kept under the same name in the JSON key, the getter and both setters; nothing here
         * reads or splits its content.
         */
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
         * Like every field here, stored and returned exactly as received: the class never trims,
         * formats or checks a value.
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
         * Codes and statuses stay as text, and nothing in this class compares them to known
         * values, so deciding whether the purchase succeeded is left to the caller.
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
         * Present only in the purchase params. The refund params lack it, so Gson skips this key
         * when a payload is parsed as a refund.
         */
        @SerializedName("signVerif")
        @Expose
        private String signVerif = "";
        @SerializedName("txnType")
        @Expose
        private String txnType = "";
        @SerializedName("trnStatus")
        @Expose
        private String trnStatus = "";

        /**
         * Getters hand back the stored String reference; since String is immutable, callers cannot
         * alter the params through them. A result is null only after a null was set or arrived as
         * a JSON null.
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

        public String getSignVerif() {
            return signVerif;
        }

        public String getTxnType() {
            return txnType;
        }

        public String getTrnStatus() {
            return trnStatus;
        }

        /**
         * Plain setters accept any value, null and "" included, without checks. They write the
         * same fields as the builder setters, so both paths may be mixed on one instance.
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

        /**
         * Overwrites the "0.00" default; passing null makes getDiscount return null rather than
         * bringing the default back.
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

        public void setSignVerif(String signVerif) {
            this.signVerif = signVerif;
        }

        public void setTxnType(String txnType) {
            this.txnType = txnType;
        }

        public void setTrnStatus(String trnStatus) {
            this.trnStatus = trnStatus;
        }

        /**
         * The qualified new binds a builder to a freshly made params object, so every call starts
         * from the field defaults and shares nothing with earlier builders.
         */
        public static PurchaseResponseParamsBuilder newBuilder() {
            return new PurchaseResponseParams().new PurchaseResponseParamsBuilder();
        }

        /**
         * Non-static inner class holding no fields of its own. Every setter writes through
         * PurchaseResponseParams.this, so the object is filled while the chain runs, not at build.
         * It offers no setter for fields inherited from PaymentPrivateParams.
         */
        public class PurchaseResponseParamsBuilder {
            /**
             * Each setter returns the builder so calls chain, e.g.
             * newBuilder().setAmount("10.00").setDiscount("1.00").build(). Order does not matter
             * unless one field is set twice, in which case the last value stays.
             */
            public PurchaseResponseParamsBuilder setAmount(String amount) {
                PurchaseResponseParams.this.amount = amount;
                return this;
            }

            public PurchaseResponseParamsBuilder setApprovalCode(String approvalCode) {
                PurchaseResponseParams.this.approvalCode = approvalCode;
                return this;
            }

            public PurchaseResponseParamsBuilder setCaptureReference(String captureReference) {
                PurchaseResponseParams.this.captureReference = captureReference;
                return this;
            }

            public PurchaseResponseParamsBuilder setCardExpiryDate(String cardExpiryDate) {
                PurchaseResponseParams.this.cardExpiryDate = cardExpiryDate;
                return this;
            }

            public PurchaseResponseParamsBuilder setCardHolderName(String cardHolderName) {
                PurchaseResponseParams.this.cardHolderName = cardHolderName;
                return this;
            }

            public PurchaseResponseParamsBuilder setDate(String date) {
                PurchaseResponseParams.this.date = date;
                return this;
            }

            public PurchaseResponseParamsBuilder setDiscount(String discount) {
                PurchaseResponseParams.this.discount = discount;
                return this;
            }

            public PurchaseResponseParamsBuilder setHstFld63Sf89(String hstFld63Sf89) {
                PurchaseResponseParams.this.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }

            public PurchaseResponseParamsBuilder setInvoiceNumber(String invoiceNumber) {
                PurchaseResponseParams.this.invoiceNumber = invoiceNumber;
                return this;
            }

            public PurchaseResponseParamsBuilder setIssuerName(String issuerName) {
                PurchaseResponseParams.this.issuerName = issuerName;
                return this;
            }

            public PurchaseResponseParamsBuilder setMerchant(String merchant) {
                PurchaseResponseParams.this.merchant = merchant;
                return this;
            }

            public PurchaseResponseParamsBuilder setPan(String pan) {
                PurchaseResponseParams.this.pan = pan;
                return this;
            }

            public PurchaseResponseParamsBuilder setPosConditionCode(String posConditionCode) {
                PurchaseResponseParams.this.posConditionCode = posConditionCode;
                return this;
            }

            public PurchaseResponseParamsBuilder setPosEntryMode(String posEntryMode) {
                PurchaseResponseParams.this.posEntryMode = posEntryMode;
                return this;
            }

            public PurchaseResponseParamsBuilder setProcessingCode(String processingCode) {
                PurchaseResponseParams.this.processingCode = processingCode;
                return this;
            }

            public PurchaseResponseParamsBuilder setReceipt(String receipt) {
                PurchaseResponseParams.this.receipt = receipt;
                return this;
            }

            public PurchaseResponseParamsBuilder setResponseCode(String responseCode) {
                PurchaseResponseParams.this.responseCode = responseCode;
                return this;
            }

            public PurchaseResponseParamsBuilder setRrn(String rrn) {
                PurchaseResponseParams.this.rrn = rrn;
                return this;
            }

            public PurchaseResponseParamsBuilder setTerminalId(String terminalId) {
                PurchaseResponseParams.this.terminalId = terminalId;
                return this;
            }

            public PurchaseResponseParamsBuilder setTime(String time) {
                PurchaseResponseParams.this.time = time;
                return this;
            }

            public PurchaseResponseParamsBuilder setTrack1(String track1) {
                PurchaseResponseParams.this.track1 = track1;
                return this;
            }

            public PurchaseResponseParamsBuilder setTrack2(String track2) {
                PurchaseResponseParams.this.track2 = track2;
                return this;
            }

            public PurchaseResponseParamsBuilder setSignVerif(String signVerif) {
                PurchaseResponseParams.this.signVerif = signVerif;
                return this;
            }

            public PurchaseResponseParamsBuilder setTxnType(String txnType) {
                PurchaseResponseParams.this.txnType = txnType;
                return this;
            }

            public PurchaseResponseParamsBuilder setTrnStatus(String trnStatus) {
                PurchaseResponseParams.this.trnStatus = trnStatus;
                return this;
            }

            /**
             * Returns the enclosing object itself, not a copy. Two build calls give the same
             * instance, and a setter called on the builder afterwards still changes the object
             * already handed out.
             */
            public PurchaseResponseParams build() {
                return PurchaseResponseParams.this;
            }
        }
    }
}
