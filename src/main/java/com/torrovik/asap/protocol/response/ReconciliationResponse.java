/*
 * Holds the reply to a reconciliation request, and every annotated field is optional: transaction
 * number, device and merchant identifiers, device time, print and debug data, and token. The
 * request-based constructor copies only the token from the ReconciliationRequest; the other values
 * arrive through the setters. Both constructors pass 59 to Response.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.ReconciliationRequest;

public class ReconciliationResponse extends Response {
	/**
	 * Declared out of code order (26, 27, 28, 21, 90, 16, 2000). toString follows declaration
	 * order, not code order.
	 */
	@ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
	private String uniqTrxNumber;
	@ASAPField(fieldCode = 27, format = Format.STR, isMandatory = false)
	private String extDeviceId;
	@ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
	private String merchantId;
	@ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
	private String extDeviceDateTime;
	@ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
	private String printData;
	@ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
	private String token;
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;

	@Override
	public String toString() {
		return "ReconciliationResponse(uniqTrxNumber="+getUniqTrxNumber()+
					", extDeviceId="+getExtDeviceId()+
					", merchantId="+getMerchantId()+
					", extDeviceDateTime="+getExtDeviceDateTime()+
					", printData="+getPrintData()+
					", token="+getToken()+
					", debugData1="+getDebugData1()+")";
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
    public void setToken(String token) {
        this.token = token;
    }
    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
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
    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }
    public String getPrintData() {
        return printData;
    }
    public String getToken() {
        return token;
    }
    public String getDebugData1() {
        return debugData1;
    }



    /**
     * Every field starts null, since all of them are strings.
     */
    public ReconciliationResponse() {
		super(59);
	}
	
	/**
	 * A null request returns early with token left null. Otherwise only the token is copied, and
	 * all other fields stay null until their setters run.
	 */
	public ReconciliationResponse(ReconciliationRequest request) {
		super(59);
		if (request == null)
			return;
		token = request.getToken();
	}
}
