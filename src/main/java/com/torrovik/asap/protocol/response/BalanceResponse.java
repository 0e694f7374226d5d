/*
 * Holds the reply to a balance request as annotated fields, with amount and currency required and
 * the rest optional. The constructor taking a BalanceRequest seeds the reply from it by copying
 * currency and token. The remaining values, amount included, are filled in through the setters.
 * Both constructors pass 13 to the Response constructor.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;

public class BalanceResponse extends Response{
	/**
	 * Primitive, so an amount that was never set reads as 0 rather than null.
	 */
	@ASAPField(fieldCode = 0, format = Format.INT)
	private long amount;
	@ASAPField(fieldCode = 4, format = Format.INT)
	private int currency;
	@ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
	private String token;
	@ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
	private String extDeviceDateTime;
	@ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
	private String uniqTrxNumber;
	@ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
	private String printData;
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;

	@Override
	public String toString() {
	    return "BalanceResponse(amount=" + getAmount() + 
	                      ", currency=" + getCurrency() + 
					          ", token=" + getToken() + 
					  ", extDeviceDateTime=" + getExtDeviceDateTime() + 
					  ", uniqTrxNumber=" + getUniqTrxNumber() + 
					  ", printData=" + getPrintData() + 
					  ", debugData1=" + getDebugData1() + ")";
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

    public void setPrintData(String printData) {
        this.printData = printData;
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

    public String getToken() {
        return token;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getPrintData() {
        return printData;
    }

    public String getDebugData1() {
        return debugData1;
    }

    /**
     * Used when fields are filled one by one; every field starts at its Java default.
     */
    public BalanceResponse() {
		super(13);
	}
	
	/**
	 * A null request is accepted: construction returns early, leaving currency 0 and token null.
	 * Amount is not taken from the request and stays 0 until setAmount is called.
	 */
	public BalanceResponse(BalanceRequest balanceReq) {
		super(13);
		if (balanceReq == null)
			return;
		currency = balanceReq.getCurrency();
		token = balanceReq.getToken();
	}

}
