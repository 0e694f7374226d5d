/*
 * Shared request-head check for the init and data-exchange helpers: an empty or null head auth is
 * rejected with code 11, and an empty or null head id with code 13.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.RequestWrapper;

abstract class RequestProcessor {
	
	
	void verifyRequestHead(RequestWrapper<?> requestWrapper) throws ASAPException  {
		 
		if (requestWrapper.getHead().getAuth() == null || requestWrapper.getHead().getAuth().isEmpty())
			throw new ASAPException(11);

		if (requestWrapper.getHead().getId() == null || requestWrapper.getHead().getId().isEmpty())
			throw new ASAPException(13);
	}
	
	private boolean checkVersionsConsist(String reqVer, String respVer) {
		if (reqVer == null || reqVer.isEmpty()) 
			return false;
	
		return true;
	}

}
