/*
 * Kinds of certificate chain that a CertificateChain can be tagged with.
 */
package com.sdk.pos.certificate;

public enum CertificateChainType {
    PRODUCTION,
    GENERIC;
}
