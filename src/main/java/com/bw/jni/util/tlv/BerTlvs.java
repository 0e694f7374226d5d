/*
 * Wraps a parsed library list so that every lookup converts the tag on the way in and each found
 * TLV to BerTlv on the way out.
 */
package com.bw.jni.util.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * The TLV list that com.payneteasy:ber-tlv parses, giving its items as BerTlv.
 */
public class BerTlvs {
    private final com.payneteasy.tlv.BerTlvs tlvs;

    BerTlvs(com.payneteasy.tlv.BerTlvs tlvs) {
        this.tlvs = tlvs;
    }

    /** The first TLV with the tag, searched through nested TLVs too; null when absent. */
    public BerTlv find(com.payneteasy.tlv.BerTag tag) {
        return BerTlv.of(tlvs.find(BerTag.of(tag)));
    }

    public List<BerTlv> findAll(com.payneteasy.tlv.BerTag tag) {
        List<BerTlv> list = new ArrayList<>();
        // Converts each match, in the library's order, into a new list on every call.
        for (com.payneteasy.tlv.BerTlv tlv : tlvs.findAll(BerTag.of(tag))) {
            list.add(BerTlv.of(tlv));
        }
        return list;
    }
}
