/*
 * Checked exception that carries one SDKErrorCode, either passed in directly or derived from a
 * caught exception by testing it against three known failure types.
 */
package com.sdk.pos;

import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;

public class SDKException extends Exception {
    
    private final SDKErrorCode code;
    
    SDKException(SDKErrorCode code) {
        this.code = code;
    }
    
    SDKException (Exception e) {
       this (getErrorCodeByException(e));
    }
    
    /**
     * The tests run in order and the first match wins. Subclasses of those types match too, and
     * anything else, including null, yields UNKNOWN.
     */
    private static SDKErrorCode getErrorCodeByException(Exception e) {
        SDKErrorCode _code = SDKErrorCode.UNKNOWN;
        
        if(e instanceof OtherRequestInProgressException) {
            _code = SDKErrorCode.OTHER_REQUEST_IN_PROGRESS;
        } else if (e instanceof IncorrectCertChainException) {
            _code = SDKErrorCode.CERT_INCORRECT_CHAIN;
        } else if (e instanceof IncorrectKeyException) {
            _code = SDKErrorCode.INCORRECT_KEY;
        }  
        
        return _code;
    }

    public SDKErrorCode getErrorCode() {
        return code;
    }

}
