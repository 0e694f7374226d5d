/*
 * Record of one logged transaction, filled through setters and read back through getters with no
 * checking or conversion. Besides the Response success flag and error reason, it carries amount
 * and currency, read type, pan, authorisation and reference codes, response and status codes, a
 * unique transaction number, printable text, and merchant, device and host identifiers and times.
 */
package com.sdk.pos.response;

/**
 * A newly built instance reports isSuccess false and error reason OTHER_ERROR until setSuccess and
 * setErrorReason are called.
 */
public class LogResponse extends Response {
    
    /**
     * Numeric fields default to zero and strings to null, so the getters alone cannot tell an
     * unset value from a real zero.
     */
    private long amount;
    private int currency;
    private int readType;
    private String pan;
    private String authCode;
    private String refNumber;
    private String respCode;
    private String trxStatus;
    private String uniqTrxNumber;
    private String printData;
    
    private String merchantId;
    private String extDeviceId;
    /**
     * Host and device times are kept as raw strings; no format is parsed or checked here.
     */
    private String hostDateTime;
    private String extDeviceDateTime;

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }
    
    public String getTrxStatus() {
        return trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public String getHostDateTime() {
        return hostDateTime;
    }

    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }
    
    public int getReadType() {
        return readType;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }
      
}
