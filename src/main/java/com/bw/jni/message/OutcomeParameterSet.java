/*
 * Wraps the outcome bytes, copying them on the way in and on the way out, and exposes Status and
 * CVM as public fields read once in the constructor.
 */
package com.bw.jni.message;

/**
 * The kernel's Outcome Parameter Set (tag 9F72 of its report, 8 bytes): byte 1 is the status
 * (0x10 approved, 0x20 declined, 0x30 online request, 0x40 end application, ...), byte 4 the CVM
 * (0x00 none, 0x10 signature, 0x20 online PIN, ...).
 */
public class OutcomeParameterSet {
    public byte Status;
    public byte CVM;
    private final byte[] mData;

    public OutcomeParameterSet(byte[] data) {
        // data must hold at least 4 bytes; assigning Status or CVM later does not change getData.
        mData = data.clone();
        Status = data[0];
        CVM = data[3];
    }

    public byte[] getData() {
        return mData.clone();
    }

    @Override
    public String toString() {
        return String.format("Status=%02X CVM=%02X", Status, CVM);
    }
}
