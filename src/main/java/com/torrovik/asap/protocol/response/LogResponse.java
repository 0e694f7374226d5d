/*
 * Holds one logged transaction as annotated fields. Only the unique transaction number is
 * required; amount, currency, dates, card details, codes, device and merchant identifiers, print
 * and debug data and acquiring bank are all optional. The request-based constructor seeds the
 * transaction number from the LogRequest, and every other value is set through the setters. Both
 * constructors pass 101 to Response, and toString lists all fourteen fields.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.LogRequest;

public class LogResponse extends Response {

	/**
	 * The one field without isMandatory = false. The LogRequest constructor fills it from the
	 * request's transaction number.
	 */
	@ASAPField(fieldCode = 26, format = Format.STR)
	private String uniqTrxNumber;
	/**
	 * Optional but primitive: amount, currency and readType read 0 when never set, so a caller
	 * cannot tell an absent value from a real 0.
	 */
	@ASAPField(fieldCode = 0, format = Format.INT, isMandatory = false)
	private long amount;
	@ASAPField(fieldCode = 4, format = Format.INT, isMandatory = false)
	private int currency;
	@ASAPField(fieldCode = 6, format = Format.STR, isMandatory = false)
	private String hostDateTime;
	@ASAPField(fieldCode = 8, format = Format.INT, isMandatory = false)
	private int readType;
	@ASAPField(fieldCode = 10, format = Format.STR, isMandatory = false)
	private String pan;
	@ASAPField(fieldCode = 13, format = Format.STR, isMandatory = false)
	private String authCode;
	@ASAPField(fieldCode = 14, format = Format.STR, isMandatory = false)
	private String refNumber;
	@ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
	private String extDeviceDateTime;
	@ASAPField(fieldCode = 27, format = Format.STR, isMandatory = false)
	private String extDeviceId;
	@ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
	private String merchantId;
	@ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
	private String printData;
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;
	/**
	 * Optional. Field code 31 is also used for acquiringBank in RefundResponse.
	 */
	@ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
	private String acquiringBank;

	@Override
	public String toString() {
		// Prints primitive fields as their values, which is 0 when unset, and unset strings as
		// null.
		return "LogResponse(uniqTrxNumber=" + getUniqTrxNumber() + 
		               ", amount=" + getAmount() + 
				           ", currency=" + getCurrency() + 
        			  ", hostDateTime=" + getHostDateTime() + 
        			      ", readType=" + getReadType() + 
        			            ", pan=" + getPan() + 
        			       ", authCode=" + getAuthCode() + 
        			      ", refNumber=" + getRefNumber() + 
        			     ", extDeviceDateTime=" + getExtDeviceDateTime() + 
        			        ", extDeviceId=" + getExtDeviceId() + 
        			       ", merchantId=" + getMerchantId() + 
        			        ", printData=" + getPrintData() + 
        			        ", debugData1=" + getDebugData1() + 
        			    ", acquiringBank=" + getAcquiringBank() + ")";
	}


    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }
    public void setAmount(long amount) {
        this.amount = amount;
    }
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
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
    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
    public void setPan(String pan) {
        this.pan = pan;
    }
    public void setPrintData(String printData) {
        this.printData = printData;
    }
    public void setReadType(int readType) {
        this.readType = readType;
    }
    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }
    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

	public String getUniqTrxNumber() {
        return uniqTrxNumber;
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

    public String getAuthCode() {
        return authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getPrintData() {
        return printData;
    }

    public String getDebugData1() {
        return debugData1;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    /**
     * Starts with every field at its Java default; uniqTrxNumber is then set only through
     * setUniqTrxNumber.
     */
    public LogResponse() {
		super(101);
	}
	
	/**
	 * A null request returns before any copy, leaving uniqTrxNumber null until setUniqTrxNumber is
	 * called. Otherwise getTrxNumber() becomes uniqTrxNumber and every other field keeps its
	 * default.
	 */
	public LogResponse(LogRequest request) {
		super(101);
		if (request == null)
			return;
		uniqTrxNumber = request.getTrxNumber();
	}
}
