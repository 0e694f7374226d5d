/*
 * Base class for protocol responses. It holds the fields that every response shares: response
 * code, description, transaction status, the deprecated success flag and error reason, and an
 * operation code that each subclass fixes through its super call. The success flag is stored as an
 * int and read as a boolean, while errorReason is stored as a raw int and converted back through
 * ErrorReason.fromValue on each read.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

import lombok.Getter;
import lombok.Setter;

public abstract class Response
{
	@Deprecated
	@ASAPField(fieldCode = 100, format = Format.INT)
	protected int success;

	/**
	 * Starts at OTHER_ERROR's value, so a response whose reason is never set reports OTHER_ERROR.
	 */
	@ASAPField(fieldCode = 101, format = Format.INT)
	@Deprecated
	protected int errorReason = ErrorReason.OTHER_ERROR.value;
	
	@Getter
	@Setter
	@ASAPField(fieldCode = 15, format = Format.STR, isMandatory = false)
	private String respCode;
	@Getter
	@Setter
	@ASAPField(fieldCode = 19, format = Format.STR, isMandatory = false)
	private String respCodeDesc;
	@Getter
	@Setter
	@ASAPField(fieldCode = 39, format = Format.STR)
	private String trxStatus;
	
	@ASAPField(fieldCode = 25, format = Format.INT)
	@Getter
	private final int operationCode;
	
	@Override
	public String toString()
	{
		return "Response("+
			      "respCode=" + this.getRespCode() + ", "+
			      "respCodeDesc=" + this.getRespCodeDesc() + ", "+
			      "trxStatus=" + this.getTrxStatus() + ", "+
			      "success=" + this.getSuccess() + ", "+
			      "errorReason=" + this.getErrorReason() + ", "+
			      "operationCode=" + this.getOperationCode() + ")";
	}

	@Deprecated
	public int getSuccess()
	{
		return success;
	}

	public Response( int operationCode )
	{
		this.operationCode = operationCode;
	}

	/**
	 * True only when success is exactly 1, so the default 0 reads as failure.
	 */
	public boolean isSuccess()
	{
		return success == 1;
	}

	/**
	 * True only for 0x15, the code WaitResponse passes; Sale (1), Void (4) and Status (31) give
	 * false.
	 */
	public boolean isWait()
	{
		return operationCode == 0x15;
	}

	public void setSuccess( final boolean success )
	{
		this.success = success ? 1 : 0;
	}

	public ErrorReason getErrorReason()
	{
		return ErrorReason.fromValue(errorReason);
	}

	/**
	 * A null reason throws NullPointerException when its value is read.
	 */
	public void setErrorReason(final ErrorReason reason)
	{
		this.errorReason = reason.value;
	}
}
