/*
 * Checked exception without message, cause or code; callers distinguish it by type.
 */
package com.sdk.common.rkl.exception;

public class KDMCertificateSaveException extends Exception {

    public KDMCertificateSaveException() {
       super();
    }

}
