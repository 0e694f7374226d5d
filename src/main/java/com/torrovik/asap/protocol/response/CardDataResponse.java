/*
 * Holds card data returned for a card-data request. Amount, currency, read type, PAN and PAN hash
 * are required fields; the transaction number and debug data are optional. The request-based
 * constructor copies amount and currency from the CardDataRequest, leaving read type, PAN and hash
 * to the setters. Both constructors pass 30 to Response.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.CardDataRequest;

public class CardDataResponse extends Response {
	@ASAPField(fieldCode = 0, format = Format.INT)
	private long amount;
	@ASAPField(fieldCode = 4, format = Format.INT)
	private int currency;
	@ASAPField(fieldCode = 8, format = Format.INT)
	private int readType;
	@ASAPField(fieldCode = 10, format = Format.STR)
	private String pan;
	@ASAPField(fieldCode = 11, format = Format.STR)
	private String panHash;
	@ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
	private String uniqTrxNumber;
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;
	
	@Override
	public String toString() {
		// Includes the full pan and panHash values, so the string carries them wherever it is
		// logged or printed.
		return "CardDataResponse(amount=" + getAmount() + 
				         ", currency=" + getCurrency() + 
				         ", readType=" + getReadType() +
				              ", pan=" + getPan() + 
				          ", panHash=" + getPanHash() + 
				              ", uniqTrxNumber=" + getUniqTrxNumber() + 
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
    public void setPan(String pan) {
        this.pan = pan;
    }
    public void setPanHash(String panHash) {
        this.panHash = panHash;
    }
    public void setReadType(int readType) {
        this.readType = readType;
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
    public int getReadType() {
        return readType;
    }
    public String getPan() {
        return pan;
    }
    public String getPanHash() {
        return panHash;
    }
    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }
    public String getDebugData1() {
        return debugData1;
    }


	public CardDataResponse() {
		super(30);
	}
	
	/**
	 * On a null request the early return leaves amount and currency at 0. Otherwise those two are
	 * copied, while readType stays 0 and pan, panHash and the optional strings stay null.
	 */
	public CardDataResponse(CardDataRequest request) {
		super(30);
		if (request == null)
			return;
		amount = request.getAmount();
		currency = request.getCurrency();

	}
}
