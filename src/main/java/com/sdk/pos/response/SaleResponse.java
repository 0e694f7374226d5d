/*
 * Result of a sale and the fullest of the response types. It carries amount and currency, read
 * type and operation code, pan, response and authorisation codes, status, reference number and
 * printable text, then merchant, device and host identifiers and times with a unique transaction
 * number. The caller fills it through the setters, and each getter returns exactly what was
 * stored; the success flag and error reason come from Response.
 */
package com.sdk.pos.response;

/**
 * The data response of a sale operation 
 */
public class SaleResponse extends Response{
    
    /**
     * Zero until setAmount runs; no conversion or scale is applied here.
     */
    private long amount;
    private int currency;
    /**
     * Raw integer code; nothing here maps it to named values.
     */
    private int readType;
    private int operationCode;
    /**
     * Stored and returned exactly as set.
     */
    private String pan;
    private String respCode;
    private String authCode;
    private String trxStatus;
    private String refNumber;
    private String printData;
    
    /**
     * Reading this second group of strings before their setters run yields null.
     */
    private String merchantId;
    private String extDeviceId;
    private String hostDateTime;
    private String uniqTrxNumber;
    private String extDeviceDateTime;

    /**
     * 
     * @return amount
     */
    public long getAmount() {
        // Returned whether or not the sale succeeded, because this getter does not consult
        // isSuccess.
        return amount;
    }

    /**
     * 
     * @return currency
     */
    public int getCurrency() {
        return currency;
    }

    /**
     * 
     * @return read type
     */
    public int getReadType() {
        return readType;
    }

    /**
     * 
     * @return operation code
     */
    public int getOperationCode() {
        return operationCode;
    }

    /**
     * 
     * @return pan
     */
    public String getPan() {
        return pan;
    }

    /**
     * 
     * @return response code
     */
    public String getRespCode() {
        return respCode;
    }

    /**
     * 
     * @return authorization code
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * 
     * @return transaction status
     */
    public String getTrxStatus() {
        return trxStatus;
    }

    /**
     * 
     * @return reference number
     */
    public String getRefNumber() {
        return refNumber;
    }

    /**
     * 
     * @return print data
     */
    public String getPrintData() {
        // Printable text as stored; this class applies no line breaking or layout.
        return printData;
    }

    /**
     * 
     * @return merchant ID
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * 
     * @return external device ID
     */
    public String getExtDeviceId() {
        return extDeviceId;
    }
    
   /**
     * 
     * @return date and time of the host
     */
    public String getHostDateTime() {
        // Raw string with no date parsing, so its format is whatever the setter received.
        return hostDateTime;
    }

    /**
     * 
     * @return unique transaction number
     */
    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    /**
     * 
     * @return external device date time
     */
    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    /**
     * Accepts any long, including negative values, without checks.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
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

    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }
    
}
