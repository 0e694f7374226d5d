/*
 * Mutable holder that pairs a certificate list with a chain type and a verification flag. The flag
 * starts false and the other fields start null.
 */
package com.sdk.pos.certificate;

import com.sdk.common.entities.CertificateInfo;

import java.util.List;

public class CertificateChain {
    
    private List<CertificateInfo> chain;
    private CertificateChainType type;
    private boolean verified;

    public List<CertificateInfo> getChain() {
        return chain;
    }

    public void setChain(List<CertificateInfo> chain) {
        // Stores the caller's list reference, so later changes to that list show through getChain.
        this.chain = chain;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public CertificateChainType getType() {
        return type;
    }

    public void setType(CertificateChainType type) {
        this.type = type;
    }
    
}
