/*
 * Result of a balance operation. It adds amount, currency, operation code, status strings, print
 * data and device time to the success flag and error reason inherited from Response, and stores
 * and returns each value unchanged.
 */
package com.sdk.pos.response;

/**
 * Until setSuccess(true) runs, isSuccess reports false and getErrorReason reports OTHER_ERROR, per
 * the Response defaults.
 */
public class BalanceResponse extends Response {
    
    /**
     * Zero until setAmount is called; no unit or scale is applied here.
     */
    private long amount;
    private int currency;
    private int operationCode;
    private String respCode;
    private String trxStatus;
    private String printData;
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

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }
    
}
