/*
 * Enumerates three certificate status constants, with no fields or behavior.
 */
package com.sdk.common.entities;

public enum CertificateStatus {
    OK,
    EXPIRED,
    MISSING
}
