/*
 * Holds the result of a void operation as mutable fields with a getter and setter for each, plus a
 * toString that lists every field. Its fields overlap those of SaleResponse but are not the same.
 * It has approvalCode where the sale has authCode, and it has no pan, readType, hostDateTime or
 * signVerify. Setters store their arguments unchanged, so unset strings stay null and unset
 * numbers stay 0.
 */
package com.sdk.common.cashbox.response;

public class VoidResponse extends Response {
    /**
     * A long with no scaling applied here, and toString prints it as the raw number.
     */
    private long amount;
    private int currency;
    private String respCode;
    private int operationCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    /**
     * Read and written through getUUID and setUUID, while toString labels it uuid.
     */
    private String uuid;
    private String refNumber;
    private String extDeviceDateTime;
    private String printData;
    private String expDate;
    /**
     * The counterpart of SaleResponse.authCode, held under a different name in this class.
     */
    private String approvalCode;
    private String cardHolderName;
    private String paymentSystem;
    private String acquiringBank;
    private String issuerName;

    /**
     * The no-argument constructor leaves all eighteen fields at their defaults until the setters
     * fill them.
     */
    public VoidResponse() {
    }

    @Override
    public String toString() {
        // Concatenates all eighteen fields through their getters in declaration order, and unset
        // strings print as null; for example, amount 1500 with nothing else set gives
        // "VoidResponse(amount=1500, currency=0, respCode=null, operationCode=0, ...".
        return "VoidResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", operationCode=" + this.getOperationCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUUID() + ", refNumber=" + this.getRefNumber() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", expDate=" + this.getExpDate() + ", approvalCode=" + this.getApprovalCode() + ", cardHolderName=" + this.getCardHolderName() + ", paymentSystem=" + this.getPaymentSystem() + ", acquiringBank=" + this.getAcquiringBank() + ", issuerName=" + this.getIssuerName() + ")";
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public long getAmount() {
        return this.amount;
    }

    public int getCurrency() {
        return this.currency;
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getUniqTrxNumber() {
        return this.uniqTrxNumber;
    }

    public String getExtDeviceId() {
        return this.extDeviceId;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    public String getExtDeviceDateTime() {
        return this.extDeviceDateTime;
    }

    public String getPrintData() {
        return this.printData;
    }

    public int getOperationCode() {
        return this.operationCode;
    }

    public String getRefNumber() {
        return this.refNumber;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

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

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }
}
