/*
 * Describes a void operation as a set of annotated fields: each field carries an ASAPField code
 * and format, and optional fields are flagged isMandatory = false. Callers fill it through one of
 * the overloaded constructors or the setters, then read it back through the getters, which
 * toString also uses. The operation code starts at 4 and is itself an annotated field, so it is
 * carried along with the other values.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class VoidRequest extends Request {
    
    /**
     * Preset to 4 for every instance. setOperationCode can overwrite it, which changes the value
     * this request holds under code 25.
     */
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 4;
	
	/**
	 * Boxed, unlike the amount in the response classes, so the no-arg constructor leaves amount
	 * and currency null. toString then prints "amount=null", and unboxing getAmount() in a caller
	 * would throw a NullPointerException.
	 */
	@ASAPField(fieldCode = 0, format = Format.INT)
	private Long amount;
	
	@ASAPField(fieldCode = 4, format = Format.INT)
	private Integer currency;
    
    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
	private String token;

	@ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
	private String trxNumber;
	
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;
	
	@ASAPField(fieldCode = 23, format = Format.STR, isMandatory = false)
	private String serverTrxId;
	
	@ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
	private String merchantId;

	@Override
	public String toString() {
		return "VoidRequest(amount=" + getAmount() +
				", currency=" + getCurrency() +
				", operationCode=" + getOperationCode() +
				", trxNumber=" + getTrxNumber() +
				", token=" + getToken() +
				", debugData1=" + getDebugData1() +
				", serverTrxId=" + getServerTrxId() +
				", merchantId=" + getMerchantId() + ")";
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	public void setCurrency(Integer currency) {
		this.currency = currency;
	}

	public void setDebugData1(String debugData1) {
		this.debugData1 = debugData1;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setOperationCode(int operationCode) {
		this.operationCode = operationCode;
	}

	public void setServerTrxId(String serverTrxId) {
		this.serverTrxId = serverTrxId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTrxNumber(String trxNumber) {
		this.trxNumber = trxNumber;
	}

	public VoidRequest() {
		super();
	}

	/**
	 * The long and int arguments are autoboxed into the Long and Integer fields. Fields that are
	 * not passed stay null, and operationCode keeps 4.
	 */
	public VoidRequest(long amount, int currency, String token) {
		super();
		this.amount = amount;
		this.currency = currency;
		this.token = token;
	}
	
	public VoidRequest(long amount, int currency, String trxNumber, String token) {
		super();
		this.amount = amount;
		this.currency = currency;
		this.trxNumber = trxNumber;
		this.token = token;
	}
	
	public VoidRequest(long amount, int currency, String trxNumber, String token, String debugData1) {
		super();
		this.amount = amount;
		this.currency = currency;
		this.token = token;
		this.trxNumber = trxNumber;
		this.debugData1 = debugData1;
	}
	
	/**
	 * Sets every field except operationCode.
	 */
	public VoidRequest(long amount, int currency, String trxNumber, String token, String debugData1, String serverTrxId, String merchantId) {
		super();
		this.amount = amount;
		this.currency = currency;
		this.token = token;
		this.trxNumber = trxNumber;
		this.debugData1 = debugData1;
		this.serverTrxId = serverTrxId;
		this.merchantId = merchantId;
	}

	public int getOperationCode() {
		return operationCode;
	}
	
	public String getTrxNumber() {
		return trxNumber;
	}

	public String getToken() {
		return token;
	}

	public String getDebugData1() {
		return debugData1;
	}

	public String getServerTrxId() {
		return serverTrxId;
	}

	public String getMerchantId() {
		return merchantId;
	}

    public Long getAmount() {
        return amount;
    }

    public Integer getCurrency() {
        return currency;
    }
}
