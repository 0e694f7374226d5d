/*
 * Holds the reply to a refund request. Amount, currency, external device id and merchant id are
 * the required fields; transaction number, token, reference number, device time, print and debug
 * data, server transaction id and acquiring bank are optional. The request-based constructor
 * copies amount, currency and token from the RefundRequest, while the device and merchant ids,
 * though required, come only through their setters. Both constructors pass 29 to Response.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.RefundRequest;

public class RefundResponse extends Response {
	@ASAPField(fieldCode = 0, format = Format.INT)
	private long amount;
	@ASAPField(fieldCode = 4, format = Format.INT)
	private int currency;
	@ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
	private String uniqTrxNumber;
	/**
	 * Has no isMandatory = false, like merchantId below, yet neither constructor sets either one.
	 * Both stay null until setExtDeviceId and setMerchantId are called.
	 */
	@ASAPField(fieldCode = 27, format = Format.STR)
	private String extDeviceId;
	@ASAPField(fieldCode = 28, format = Format.STR)
	private String merchantId;
	@ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
	private String token;
	@ASAPField(fieldCode = 14, format = Format.STR, isMandatory = false)
	private String refNumber;
	@ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
	private String extDeviceDateTime;
	@ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
	private String printData;
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;
	@ASAPField(fieldCode = 23, format = Format.STR, isMandatory = false)
	private String serverTrxId;
	@ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
	private String acquiringBank;

	/**
	 * Lists all twelve fields; unset strings print as null and unset amount and currency as 0.
	 */
	@Override
	public String
	toString() {
		return "RefundResponse(amount="+getAmount()+
					", currency="+getCurrency()+
					", uniqTrxNumber="+getUniqTrxNumber()+
					", extDeviceId="+getExtDeviceId()+
					", merchantId="+getMerchantId()+
					", token="+getToken()+
					", refNumber="+getRefNumber()+
					", extDeviceDateTime="+getExtDeviceDateTime()+
					", printData="+getPrintData()+ 
					", debugData1="+getDebugData1()+
					", serverTrxId="+getServerTrxId()+ 
					", acquiringBank="+getAcquiringBank()+")";
	}

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }
    public void setAmount(long amount) {
        this.amount = amount;
    }
    public void setCurrency(int currency) {
        this.currency = currency;
    }
    public void setDebugData1(String debugData1) {
        this.debugData1 = debugData1;
    }
    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }
    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
    public void setPrintData(String printData) {
        this.printData = printData;
    }
    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }
    public void setServerTrxId(String serverTrxId) {
        this.serverTrxId = serverTrxId;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

	public long getAmount() {
        return amount;
    }
    public int getCurrency() {
        return currency;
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
    public String getToken() {
        return token;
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
    public String getDebugData1() {
        return debugData1;
    }
    public String getServerTrxId() {
        return serverTrxId;
    }
    public String getAcquiringBank() {
        return acquiringBank;
    }
    
  /**
   * Every field starts at its Java default: 0 for amount and currency, null for each string.
   */
  public RefundResponse() {
		super(29);
	}
	
	/**
	 * A null request returns before copying, leaving amount and currency 0 and token null.
	 * Otherwise those three values are copied, and refNumber, serverTrxId and the other reply
	 * fields keep their defaults.
	 */
	public RefundResponse(RefundRequest refundReq) {
		super(29);
		if (refundReq == null)
			return;
		amount = refundReq.getAmount();
		currency = refundReq.getCurrency();
		token = refundReq.getToken();
	}
}
