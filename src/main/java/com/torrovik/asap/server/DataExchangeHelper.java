/*
 * Builds signed responses for the get-data and set-data exchange steps, and records the outcome of
 * checking each incoming request. checkHeader and checkRequest do not throw: on failure they store
 * an error response in lastDataExchangeResult and its code in lastError, and dataExchange then
 * builds a response whose code is whatever lastError holds. Every response goes through
 * createDataExchangeResponse, which echoes the request head, picks the exchange state from
 * isGetData and signs the body with signer and xchgRandom. setSigner, setXchgRandom and
 * setIsGetData must be called before a request is checked, and clear resets everything except
 * isGetData.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeResponse;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;

public class DataExchangeHelper extends RequestProcessor {
	
	private final String TAG = DataExchangeHelper.class.getCanonicalName();

	/**
	 * Value passed with the XML body to the signer's MD5 calls, both when verifying a request sign
	 * and when signing a response.
	 */
	private String xchgRandom;
	private ASAPSigner signer;
	/**
	 * Chooses both the head state and the body type of every response built here; clear leaves it
	 * unchanged.
	 */
	private boolean isGetData;

	/**
	 * Stays 0 until a check fails, and dataExchange sends it as the response code, so an earlier
	 * failed check shows up in the later exchange response.
	 */
	private int lastError = 0;
	private DataExchangeResult lastDataExchangeResult;	
			
	public void setSigner(ASAPSigner signer) {
		this.signer = signer;
	}
	
	public void setIsGetData(boolean isGetData) {
		this.isGetData = isGetData;		
	}
	
	void clear() {		
		lastError = 0;
		lastDataExchangeResult = null;
		xchgRandom= null;
		signer = null;
	}
	
	void setXchgRandom(String xchgRandom) {
		this.xchgRandom = xchgRandom;
	}
	
	DataExchangeResult getLastResult() {
		return lastDataExchangeResult;
	}
	
	int getLastError() {
		return lastError;
	}	
	
	/**
	 * On success nothing is written, so a result and error from an earlier failed check remain
	 * until clear runs.
	 */
	void checkHeader(RequestWrapper<?> requestWappper) {
		try {
			verifyRequestHead(requestWappper);
		} catch (ASAPException ae) {
			DataExchangeResult result = new DataExchangeResult();
			
			result.setResponseWrapper(createDataExchangeResponse(requestWappper, null, ae.getCode()));
			lastDataExchangeResult = result;
			lastError = ae.getCode();
		}
	}
	
	/**
	 * checkSignature dereferences signer, so setSigner must have been called before this.
	 */
	void checkRequest(RequestWrapper<?> requestWappper) {
		try {
			checkSignature(requestWappper);
		} catch (ASAPException ae) {
			DataExchangeResult result = new DataExchangeResult();
			
			result.setResponseWrapper(createDataExchangeResponse(requestWappper, null, ae.getCode()));
			lastDataExchangeResult = result;
			lastError = ae.getCode();
		}
	}
	
	/**
	 * Code 300 covers both a missing or empty sign and a sign that fails verifyMD5 over the
	 * request xmlBody, so callers cannot tell the two apart.
	 */
	private void checkSignature(RequestWrapper<?> requestWappper) throws ASAPException {
		Tail tail = requestWappper.getTail();
		if (tail == null || tail.getSign()== null || tail.getSign().isEmpty())
			throw new ASAPException(300);
		
		if (!signer.verifyMD5(xchgRandom, requestWappper.xmlBody(), requestWappper.getTail().getSign()))
			throw new ASAPException(300);
	}
	
	/**
	 * Always replaces lastDataExchangeResult; in a get exchange with hostData null the response
	 * has no body.
	 */
	void dataExchange(Context context, RequestWrapper<?> requestWappper, HostData hostData, String eventFlag) {
		DataExchangeResult result = new DataExchangeResult();
		
		result.setResponseWrapper(createDataExchangeResponse(requestWappper, hostData, lastError));
		lastDataExchangeResult = result;
	}
	
	@SuppressWarnings("unchecked")
	public ResponseWrapper<?> createDataExchangeResponse(RequestWrapper<?> requestWrapper, HostData hostData, int responseCode) {
		
		// Version, auth and id are copied from the request head, so the response matches the
		// request it answers.
		Head head = new Head(requestWrapper.getHead().getVersion(), 
				requestWrapper.getHead().getAuth(),
				isGetData ? ExchangeState.GETDATAEXCHANGE: ExchangeState.SETDATAEXCHANGE,
				requestWrapper.getHead().getId());

		// The sign starts empty and is replaced further down, once the body has been hashed.
		ResponseTail tail = new ResponseTail("", responseCode, "");
		
		// For set exchanges the body is always an empty SetDataExchangeResponse and hostData is
		// ignored.
		ResponseWrapper<?> responseWrapper = requestWrapper.getResponseWrapper(head,
				isGetData ? (hostData == null ? null
						: new GetDataExchangeResponse(hostData.getAddress(), hostData.getMethod(),
								hostData.getHeader(), hostData.getDataAsBase64()))
				:  new SetDataExchangeResponse(), tail);
			
		// With no signer, or when md5 throws FieldFormatException, the token stays a zero-length
		// array and the sign is built from it.
		byte[] token = new byte[0];
		try {
			if (signer!= null)
				token = signer.md5(xchgRandom, responseWrapper.xmlBody());
		} catch (FieldFormatException e) {
			//ignore
		}
		// The hash is taken from responseWrapper.xmlBody() before this line writes the sign into
		// the tail.
		responseWrapper.getTail().setSign(HexUtils.bytesToHexString(token));
		return responseWrapper;
	}
	
	
	/**
	 * Each helper below sends a fixed code (100, 200, 400 or 401) and never carries host data.
	 */
	ResponseWrapper<?> createNeedInitResponse(RequestWrapper<?> requestWrapper) {
		return createDataExchangeResponse(requestWrapper,  null, 100);
	}

	ResponseWrapper<?> createNeedAuthResponse(RequestWrapper<?> requestWrapper) {
		return createDataExchangeResponse(requestWrapper,  null, 200);
	}
	
	ResponseWrapper<?> createNeedExchange(RequestWrapper<?> requestWrapper) {
		return createDataExchangeResponse(requestWrapper,  null, 400);
	}
	
	ResponseWrapper<?> createNotNeedExchange(RequestWrapper<?> requestWrapper) {
		return createDataExchangeResponse(requestWrapper,  null, 401);
	}
	


	/**
	 * Inner holder for the response produced by the last check or exchange.
	 */
	class DataExchangeResult {
		private ResponseWrapper<?> responseWrapper;
		
		public void setResponseWrapper(ResponseWrapper<?> responseWrapper) {
			this.responseWrapper = responseWrapper;
		}
		
		public ResponseWrapper<?> getResponseWrapper() {
			return responseWrapper;
		}
	}

}
