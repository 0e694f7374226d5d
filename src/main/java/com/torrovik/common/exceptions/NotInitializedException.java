/*
 * Code-carrying exception fixed to the NOT_INITIALIZED network error code.
 */
package com.torrovik.common.exceptions;

import com.torrovik.common.BaseCodeException;

public class NotInitializedException extends BaseCodeException {

    public NotInitializedException() {
        super(NetworkErrors.NOT_INITIALIZED);
    }

}
