/*
 * Holds the result of a sale as plain mutable fields on top of whatever Response carries, with one
 * getter and one setter for each field. Nothing here validates or converts values. Each setter
 * stores its argument as given and each getter returns it. A field that was never set reads as
 * null for strings and as 0 for amount, currency, readType and operationCode.
 */
package com.sdk.common.cashbox.response;

public class SaleResponse extends Response {
    /**
     * Exposed through getUUID and setUUID rather than getUuid, so bean tools that derive property
     * names from accessors see this property as UUID.
     */
    private String uuid;

    /**
     * A long, so it holds whole numbers only; nothing in this class scales or rounds it.
     */
    private long amount;
    /**
     * An int code rather than a string, and it stays 0 until setCurrency is called.
     */
    private int currency;
    private String printData;

    private String expDate;
    private int readType;
    private String pan;
    private String refNumber;

    /**
     * VoidResponse has no authCode field and carries approvalCode instead, so code that copies
     * between the two responses has to map these names by hand.
     */
    private String authCode;

    /**
     * Both extDeviceId and extDeviceDateTime are free-form strings with no format check, so
     * whatever text the setter receives is returned unchanged.
     */
    private String extDeviceId;
    private String merchantId;

    private String extDeviceDateTime;
    private String trxStatus;
    private String cardHolderName;
    private String signVerify;
    private int operationCode;

    private String respCode;

    private String uniqTrxNumber;

    private String hostDateTime;

    private String paymentSystem;
    private String acquiringBank;
    private String issuerName;

    /**
     * The no-argument constructor leaves every field at its default, so the object is filled one
     * field at a time through the setters.
     */
    public SaleResponse() {
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getHostDateTime() {
        return hostDateTime;
    }

    public int getReadType() {
        return readType;
    }

    public String getPan() {
        return pan;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getPrintData() {
        return printData;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

    public void setPan(String pan) {
        this.pan = pan;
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

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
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

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }
}
