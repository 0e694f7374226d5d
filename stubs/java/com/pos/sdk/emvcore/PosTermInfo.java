/*
 * Stand-in for the P2000L device SDK's PosTermInfo: the transaction options of the EMV kernel
 * (transaction type, forced online, bypass PIN, PSE selection, electronic cash, exception file,
 * card holder confirmation).
 */
package com.pos.sdk.emvcore;

public class PosTermInfo {
    public byte bTransType;
    public byte bForcedOnline;
    public byte bBypassPIN;
    public byte bSurportPSESel = 1;
    public byte bTermEcSpt;
    public byte bExceptionFile;
    public byte bHolderConfirm;

    PosTermInfo copy() {
        PosTermInfo t = new PosTermInfo();
        t.bTransType = bTransType;
        t.bForcedOnline = bForcedOnline;
        t.bBypassPIN = bBypassPIN;
        t.bSurportPSESel = bSurportPSESel;
        t.bTermEcSpt = bTermEcSpt;
        t.bExceptionFile = bExceptionFile;
        t.bHolderConfirm = bHolderConfirm;
        return t;
    }
}
