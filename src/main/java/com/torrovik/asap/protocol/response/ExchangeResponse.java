/*
 * Response with no fields of its own; both constructors pass 0 to Response and ignore the request.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.request.ExchangeRequest;

public class ExchangeResponse extends Response {
	public ExchangeResponse() {
		super(0);
	}
	
	public ExchangeResponse(ExchangeRequest request) {
		super(0);
	}
	
	@Override
	public String toString() {
		return "ExchangeResponse()";
	}
}
