/*
 * Chained setters that put the authorisation-request data into the wrapped Intent under the keys
 * below.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Data of an online authorisation request: the card's decision (AAC/TC/ARQC), card sequence number and reversal data.
 */
public class OutputPBOCAAData extends BaseDecoration {
    public static final String AA_RESULT = "aa_result";
    public static final String CARD_SEQ_NUM = "card_seq_num";
    /**
     * Uses the same "reversal_data" key as OutputPBOCResult.
     */
    public static final String REVERSAL_DATA = "reversal_data";
    public static final String TC_DATA = "tc_data";
    /**
     * Uses the same "ic_data" key as InputPBOCOnlineData and OutputQPBOCResult.
     */
    public static final String IC_DATA = "ic_data";
    public static final String MASKED_PAN = "masked_pan";

    public OutputPBOCAAData(Intent intent) {
        super(intent);
    }

    public OutputPBOCAAData setAAResult(byte value) {
        // putExtra with a byte keeps the byte type, so a reader must use getByteExtra; getIntExtra
        // returns its default for this key.
        intent.putExtra(AA_RESULT, value);
        return this;
    }

    public OutputPBOCAAData setCardSeqNum(String value) {
        intent.putExtra(CARD_SEQ_NUM, value);
        return this;
    }

    public OutputPBOCAAData setReversalData(String value) {
        intent.putExtra(REVERSAL_DATA, value);
        return this;
    }

    public OutputPBOCAAData setTCData(String value) {
        intent.putExtra(TC_DATA, value);
        return this;
    }

    public OutputPBOCAAData setICData(String value) {
        intent.putExtra(IC_DATA, value);
        return this;
    }

    public OutputPBOCAAData setMaskedPAN(String value) {
        intent.putExtra(MASKED_PAN, value);
        return this;
    }
}
