/*
 * A TlvListKernel of AidKernel entries, compared by their AID bytes so that PiccAddAid replaces a
 * matching entry.
 */
package com.bw.jni.entity;

/**
 * manage all AIDs; entries match by AID.
 */
public class AidListKernel extends TlvListKernel<AidKernel> {
    private static final long serialVersionUID = 1L;

    @Override
    AidKernel newItem() {
        return new AidKernel();
    }

    @Override
    boolean same(AidKernel a, AidKernel b) {
        return sameBytes(a.getM_pAID(), b.getM_pAID());
    }
}
