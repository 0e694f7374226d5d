/*
 * Builds the contactless result on the wrapped Intent. Setters return this for chaining, and
 * getCardSN reads one value back. Where the data overlaps, the keys match those of the other
 * output classes, such as "pan", "masked_pan" and "tc_data".
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Result of a contactless (qPBOC and other schemes) transaction: card data, cryptogram, CVM, field 55 and the kernel data.
 */
public class OutputQPBOCResult extends BaseDecoration {
    public static final String PAN = "pan";
    public static final String MASKED_PAN = "masked_pan";
    public static final String TRACK = "track";
    public static final String EXPIRED_DATE = "expired_date";
    public static final String CARD_SEQ_NUM = "card_seq_num";
    public static final String TC_DATA = "tc_data";
    public static final String CVM_CODE = "cvm_code";
    /**
     * FIELD55 and IC_DATA are separate keys, so set55Field and setICData fill different extras.
     */
    public static final String FIELD55 = "field55";
    public static final String IC_DATA = "ic_data";
    public static final String KERNEL_DATA = "kernel_data";

    public OutputQPBOCResult(Intent intent) {
        super(intent);
    }

    public OutputQPBOCResult setPAN(String value) {
        intent.putExtra(PAN, value);
        return this;
    }

    public OutputQPBOCResult setMaskedPAN(String value) {
        intent.putExtra(MASKED_PAN, value);
        return this;
    }

    public OutputQPBOCResult setTrack(String value) {
        intent.putExtra(TRACK, value);
        return this;
    }

    public OutputQPBOCResult setExpiredDate(String value) {
        intent.putExtra(EXPIRED_DATE, value);
        return this;
    }

    public OutputQPBOCResult setCardSeqNum(String value) {
        intent.putExtra(CARD_SEQ_NUM, value);
        return this;
    }

    public OutputQPBOCResult setTCData(String value) {
        intent.putExtra(TC_DATA, value);
        return this;
    }

    public OutputQPBOCResult setCvmCode(byte value) {
        // Stored as a byte extra, so it is read with getByteExtra.
        intent.putExtra(CVM_CODE, value);
        return this;
    }

    public OutputQPBOCResult set55Field(String value) {
        intent.putExtra(FIELD55, value);
        return this;
    }

    public OutputQPBOCResult setICData(String value) {
        intent.putExtra(IC_DATA, value);
        return this;
    }

    public OutputQPBOCResult setKernelData(byte[] value) {
        // Stored as a byte array extra, unlike the string setters.
        intent.putExtra(KERNEL_DATA, value);
        return this;
    }

    public String getCardSN() {
        // Reads the value that setCardSeqNum wrote under "card_seq_num", not the "card_sn" key of
        // OutputCardInfoData; it returns null if that value was never set.
        return intent.getStringExtra(CARD_SEQ_NUM);
    }
}
