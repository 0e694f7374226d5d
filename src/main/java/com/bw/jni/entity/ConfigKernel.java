/*
 * Keeps one configuration TLV list as raw bytes between parser and build.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * Kernel configuration. No field of it is set in this app: the record is the TLV list last
 * parsed, kept as it is and built back unchanged (empty until a record is parsed).
 */
public class ConfigKernel implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    private byte[] mTlvData = new byte[0];

    @Override
    public byte[] build() {
        // Returns a copy, so a caller that changes the returned array can't alter the stored
        // record.
        return mTlvData.clone();
    }

    /** The hex text must be a well-formed TLV list. */
    @Override
    public void parser(String hex) {
        byte[] data = HexUtil.parseHex(hex);
        // The result is discarded; the parse only runs over the bytes before they replace
        // mTlvData.
        new BerTlvParser().parse(data);
        mTlvData = data;
    }
}
