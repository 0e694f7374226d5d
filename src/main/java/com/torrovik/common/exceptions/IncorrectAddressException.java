/*
 * Checked exception with no message, declared by remote service initialization.
 */
package com.torrovik.common.exceptions;

public class IncorrectAddressException extends Exception {

    public IncorrectAddressException() {
        super();
    }

}
