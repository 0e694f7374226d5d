/*
 * Plain holder for one certificate's type, status and expiry date. The setters take any value
 * without checking, including null, so callers must decide what a missing type or status means.
 */
package com.sdk.common.entities;

import java.util.Date;

/**
 * State of one certificate of the terminal's chain: its kind, its status and, when present, the
 * date it expires.
 */
public class CertificateInfo {

    private CertificateType type;
    private CertificateStatus status;
    private Date expirationDate;

    public CertificateType getType() {
        return type;
    }

    public void setType(CertificateType type) {
        this.type = type;
    }

    public CertificateStatus getStatus() {
        return status;
    }

    public void setStatus(CertificateStatus status) {
        this.status = status;
    }

    /**
     * Null when the certificate is missing.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
