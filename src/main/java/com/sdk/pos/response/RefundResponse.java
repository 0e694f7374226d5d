/*
 * Result of a refund: amount and currency, operation and response codes, status, printable text,
 * merchant and device identifiers, a unique transaction number and the device time, on top of the
 * Response success flag and error reason. Each setter stores its value as given, and the matching
 * getter returns it unchanged.
 */
package com.sdk.pos.response;

/**
 * Starts unsuccessful, with error reason OTHER_ERROR, until setSuccess and setErrorReason are
 * called.
 */
public class RefundResponse  extends Response {
   
    /**
     * Held as a long. It is zero until setAmount is called, and no scale is applied.
     */
    private long amount;
    private int currency;
    private int operationCode;
    private String respCode;
    private String trxStatus;
    private String printData;
    
    /**
     * These string fields stay null unless the caller sets them.
     */
    private String merchantId;
    private String extDeviceId;
    private String uniqTrxNumber;
    private String extDeviceDateTime;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public String getPrintData() {
        return printData;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }
     
}
