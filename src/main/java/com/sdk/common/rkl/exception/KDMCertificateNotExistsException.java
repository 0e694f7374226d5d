/*
 * Plain checked exception with no message or code, known only by its type.
 */
package com.sdk.common.rkl.exception;

public class KDMCertificateNotExistsException extends Exception {


    public KDMCertificateNotExistsException() {
        super();
    }
}
