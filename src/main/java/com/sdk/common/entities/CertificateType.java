/*
 * Enumerates three certificate type constants, with no fields or behavior.
 */
package com.sdk.common.entities;

public enum CertificateType {
    TERMINAL,
    CAD,
    ROOT
}
