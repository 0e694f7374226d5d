/*
 * Holds a set of mostly string values plus a list of IdValueData as a mutable bean. Gson reads and
 * writes each @Expose field under the key in its @SerializedName, which often differs from the
 * field name. receipt, success, ariaErrCode, ariaErrMessage and hash have no annotation, so they
 * are skipped whenever Gson is set to use only @Expose fields. Instances are filled by setters or
 * Gson, duplicated with the copy constructor and printed whole by toString.
 */
package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EcrData {

    @Expose
    @SerializedName("CUR")
    private String currency;
    @Expose
    @SerializedName("RC")
    private String respCode;
    @Expose
    @SerializedName("RC_DESC")
    private String respCodeDesc;
    @Expose
    @SerializedName("PAN_MASKED")
    private String panMasked;
    @Expose
    @SerializedName("TRX_CODE")
    private String trxCode;
    @Expose
    @SerializedName("ENTRY_MODE")
    private String entryMode;
    @Expose
    @SerializedName("AMT")
    private String amount;
    @Expose
    @SerializedName("MID")
    private String mid;
    @Expose
    @SerializedName("H_TIME")
    private String hostTime;
    @Expose
    @SerializedName("INVOICE")
    private String invoice;
    @Expose
    @SerializedName("TID")
    private String tid;
    private String receipt;
    private boolean success;
    private String ariaErrCode;
    @Expose
    @SerializedName("RRN")
    private String rrn;
    @Expose
    @SerializedName("UUID")
    private String uuid;
    private String ariaErrMessage;
    @Expose
    @SerializedName("EXP_DATE")
    private String expDate;
    /**
     * Each entry is an IdValueData read from the LIST_DATA array. The copy constructor shares this
     * list rather than copying it.
     */
    @Expose
    @SerializedName("LIST_DATA")
    private List<IdValueData> listData;
    @Expose
    @SerializedName("APPROVAL_CODE")
    private String approvalCode;
    @Expose
    @SerializedName("CH_NAME")
    private String cardHolderName;
    @Expose
    @SerializedName("SIGN_VERIF")
    private String signVerify;
    @Expose
    @SerializedName("PAYMENT_SYSTEM")
    private String paymentSystem;
    private String hash;

    /**
     * The three track keys are lower-case, unlike the other keys; Gson matches keys
     * case-sensitively, so the JSON must use this exact spelling.
     */
    @Expose
    @SerializedName("track1")
    private String track1;
    @Expose
    @SerializedName("track2")
    private String track2;
    @Expose
    @SerializedName("track3")
    private String track3;
    @Expose
    @SerializedName("ISSUER_NAME")
    private String issuerName;
    /**
     * Read and written under "ECR_PARAM" even though the field is named commandMode.
     */
    @Expose
    @SerializedName("ECR_PARAM")
    private String commandMode;
    /**
     * acquiringBank has a getter but no setter in this class, so only Gson or the copy constructor
     * fill it.
     */
    @Expose
    @SerializedName("ACQUIRER_NAME")
    private String acquiringBank;

    /**
     * Lists every field through its getter, exposed or not, in a fixed order. Null values print as
     * "null", and listData uses the list's own toString.
     */
    @Override
    public String toString() {
        return "EcrData(currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", respCodeDesc=" + this.getRespCodeDesc() + ", panMasked=" + this.getPanMasked() + ", trxCode=" + this.getTrxCode() + ", entryMode=" + this.getEntryMode() + ", amount=" + this.getAmount() + ", mid=" + this.getMid() + ", hostTime=" + this.getHostTime() + ", invoice=" + this.getInvoice() + ", tid=" + this.getTid() + ", rrn=" + this.getRrn() + ", uuid=" + this.getUUID() + ", listData=" + this.getListData() + ", expDate=" + this.getExpDate() + ", approvalCode=" + this.getApprovalCode() + ", cardHolderName=" + this.getCardHolderName() + ", signVerify=" + this.getSignVerify() + ", paymentSystem=" + this.getPaymentSystem() + ", track1=" + this.getTrack1() + ", track2=" + this.getTrack2() + ", track3=" + this.getTrack3() + ", issuerName=" + this.getIssuerName() + ", commandMode=" + this.getCommandMode() + ", acquiringBank=" + this.getAcquiringBank() + ", receipt=" + this.getReceipt() + ", success=" + this.isSuccess() + ", ariaErrCode=" + this.getAriaErrCode() + ", ariaErrMessage=" + this.getAriaErrMessage() + ", hash=" + this.getHash() + ")";
    }

    public String getIssuerName() {
        return this.issuerName;
    }

    public void setIssuerName(final String issuerName) {
        this.issuerName = issuerName;
    }

    public String getCommandMode() {
        return this.commandMode;
    }

    public void setCommandMode(final String commandMode) {
        this.commandMode = commandMode;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getRespCodeDesc() {
        return this.respCodeDesc;
    }

    public String getPanMasked() {
        return this.panMasked;
    }

    public String getTrxCode() {
        return this.trxCode;
    }

    public String getEntryMode() {
        return this.entryMode;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getMid() {
        return this.mid;
    }

    public String getHostTime() {
        return this.hostTime;
    }

    public String getInvoice() {
        return this.invoice;
    }

    public String getTid() {
        return this.tid;
    }

    public String getReceipt() {
        return this.receipt;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getAriaErrCode() {
        return this.ariaErrCode;
    }

    public String getAriaErrMessage() {
        return this.ariaErrMessage;
    }

    public String getHash() {
        return this.hash;
    }

    public String getTrack1() {
        return this.track1;
    }

    public String getTrack2() {
        return this.track2;
    }

    public String getTrack3() {
        return this.track3;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setRespCodeDesc(String respCodeDesc) {
        this.respCodeDesc = respCodeDesc;
    }

    public void setPanMasked(String panMasked) {
        this.panMasked = panMasked;
    }

    public void setTrxCode(String trxCode) {
        this.trxCode = trxCode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setHostTime(String hostTime) {
        this.hostTime = hostTime;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setAriaErrCode(String ariaErrCode) {
        this.ariaErrCode = ariaErrCode;
    }

    public void setAriaErrMessage(String ariaErrMessage) {
        this.ariaErrMessage = ariaErrMessage;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    /**
     * Gson works on fields, so the getUUID and setUUID names do not affect the "UUID" key.
     */
    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public List<IdValueData> getListData() {
        return listData;
    }

    public void setListData(List<IdValueData> listData) {
        this.listData = listData;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getSignVerify() {
        return signVerify;
    }

    public void setSignVerify(String signVerify) {
        this.signVerify = signVerify;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    /**
     * A null source leaves all fields at their defaults (null, and false for success) instead of
     * throwing.
     */
    public EcrData(EcrData oldEcrData) {
        if (oldEcrData == null)
            return;
        currency = oldEcrData.currency;
        respCode = oldEcrData.respCode;
        respCodeDesc = oldEcrData.respCodeDesc;
        panMasked = oldEcrData.panMasked;
        trxCode = oldEcrData.trxCode;
        entryMode = oldEcrData.entryMode;
        amount = oldEcrData.amount;
        mid = oldEcrData.mid;
        hostTime = oldEcrData.hostTime;
        invoice = oldEcrData.invoice;
        tid = oldEcrData.tid;
        receipt = oldEcrData.receipt;
        success = oldEcrData.success;
        ariaErrCode = oldEcrData.ariaErrCode;
        rrn = oldEcrData.rrn;
        uuid = oldEcrData.uuid;
        ariaErrMessage = oldEcrData.ariaErrMessage;
        expDate = oldEcrData.expDate;
        // Copies the reference, so both objects share one list, and a change made through one is
        // visible through the other.
        listData = oldEcrData.listData;
        approvalCode = oldEcrData.approvalCode;
        cardHolderName = oldEcrData.cardHolderName;
        signVerify = oldEcrData.signVerify;
        paymentSystem = oldEcrData.paymentSystem;
        hash = oldEcrData.hash;
        track1 = oldEcrData.track1;
        track2 = oldEcrData.track2;
        track3 = oldEcrData.track3;
        // These three go through getters, which return the fields unchanged, so the result matches
        // direct access.
        issuerName = oldEcrData.getIssuerName();
        commandMode = oldEcrData.getCommandMode();
        acquiringBank = oldEcrData.getAcquiringBank();
    }

    /**
     * Needed because the copy constructor removes Java's implicit default constructor; Gson and
     * plain callers build empty instances through it.
     */
    public EcrData() {

    }
}
