/*
 * Result of a reconciliation run. It holds no amount or pan, only operation and response codes,
 * status, printable text, merchant and device identifiers, a unique transaction number and the
 * device time, plus the inherited success flag and error reason.
 */
package com.sdk.pos.response;

/**
 * isSuccess stays false and getErrorReason stays OTHER_ERROR until the Response setters are used.
 */
public class ReconciliationResponse extends Response{
    
    /**
     * Zero until set; the strings below default to null.
     */
    private int operationCode;
    private String respCode;
    private String trxStatus;
    private String printData;
    
    private String merchantId;
    private String extDeviceId;
    /**
     * Stored as text, so leading zeros survive exactly as given.
     */
    private String uniqTrxNumber;
    private String extDeviceDateTime;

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
