/*
 * Keeps one transaction's parsed TLV lists and its outcome, set through the setters and then
 * queried by tag. Lookups try the data record before the discretionary data, and getDataTlv
 * returns EmvGetTlvData's result as hex text.
 */
package com.bw.jni.message;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;

/**
 * The card data of one contactless transaction as the kernel reports it: its data record (a
 * BER-TLV list, with the kernel's discretionary data), and its outcome.
 */
public class KernelDataRecord {
    private BerTlvs mRecord;
    private BerTlvs mDiscretionary;
    private OutcomeParameterSet mOutcome;

    public void setOutcomeParamRecord(OutcomeParameterSet outcome) {
        mOutcome = outcome;
    }

    public OutcomeParameterSet getOutcomeParamRecord() {
        return mOutcome;
    }

    /** The data record TLVs and the discretionary TLVs (either may be null). */
    public void setPiccDataRecord(byte[] record, byte[] discretionary) {
        BerTlvParser parser = new BerTlvParser();
        // Each call replaces both lists; a null argument clears that list, and later lookups skip
        // it.
        mRecord = record == null ? null : parser.parse(record);
        mDiscretionary = discretionary == null ? null : parser.parse(discretionary);
    }

    /** The value of tag (hex text, "9F26"), from the data record first; null when absent. */
    public byte[] EmvGetTlvData(String tag) {
        BerTag berTag = new BerTag(tag);
        // Order matters: when a tag is in both lists, the data record's value wins.
        for (BerTlvs tlvs : new BerTlvs[]{mRecord, mDiscretionary}) {
            BerTlv tlv = tlvs == null ? null : tlvs.find(berTag);
            if (tlv != null) {
                return tlv.getBytesValue();
            }
        }
        return null;
    }

    /** The value of tag as upper-case hex text; null when absent. */
    public String getDataTlv(String tag) {
        byte[] value = EmvGetTlvData(tag);
        return value == null ? null : BCDHelper.bcdToString(value, 0, value.length);
    }
}
