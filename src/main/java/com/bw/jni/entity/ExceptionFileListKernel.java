/*
 * Plugs exception file records into TlvListKernel: newItem supplies the empty record that each
 * parsed entry fills, and same decides which entry delete and updata replace.
 */
package com.bw.jni.entity;

/**
 * manage the exception file; entries match by PAN and sequence number.
 */
public class ExceptionFileListKernel extends TlvListKernel<ExceptionFileKernel> {
    private static final long serialVersionUID = 1L;

    @Override
    ExceptionFileKernel newItem() {
        return new ExceptionFileKernel();
    }

    @Override
    boolean same(ExceptionFileKernel a, ExceptionFileKernel b) {
        return sameBytes(a.getM_pPan(), b.getM_pPan()) && sameBytes(a.getM_pSerialNo(), b.getM_pSerialNo());
    }
}
