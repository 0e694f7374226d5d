/*
 * Matches revocation entries on all three fields with Arrays.equals, so two entries that both hold
 * null in a field also match on that field.
 */
package com.bw.jni.entity;

/**
 * manage the revoked issuer keys; entries match by RID, key index and serial number.
 */
public class RevocationIPKListKernel extends TlvListKernel<RevocationIPKKernel> {
    private static final long serialVersionUID = 1L;

    @Override
    RevocationIPKKernel newItem() {
        return new RevocationIPKKernel();
    }

    @Override
    boolean same(RevocationIPKKernel a, RevocationIPKKernel b) {
        // Byte contents are compared, not array identity.
        return sameBytes(a.getM_pRID(), b.getM_pRID()) && sameBytes(a.getM_pCapkIndex(), b.getM_pCapkIndex())
                && sameBytes(a.getM_pSerialNo(), b.getM_pSerialNo());
    }
}
