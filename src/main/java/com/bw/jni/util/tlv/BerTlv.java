/*
 * Wraps library TLVs so that finds return this class; of converts a library TLV and keeps its
 * constructed or primitive form.
 */
package com.bw.jni.util.tlv;

import java.util.List;

/**
 * A BER-TLV of com.payneteasy:ber-tlv whose nested finds give this type back.
 */
public class BerTlv extends com.payneteasy.tlv.BerTlv {

    public BerTlv(com.payneteasy.tlv.BerTag tag, byte[] value) {
        super(tag, value);
    }

    public BerTlv(com.payneteasy.tlv.BerTag tag, List<com.payneteasy.tlv.BerTlv> values) {
        super(tag, values);
    }

    static BerTlv of(com.payneteasy.tlv.BerTlv tlv) {
        // Null, and values already of this class, pass through unchanged.
        if (tlv == null || tlv instanceof BerTlv) {
            return (BerTlv) tlv;
        }
        return tlv.isConstructed() ? new BerTlv(tlv.getTag(), tlv.getValues())
                : new BerTlv(tlv.getTag(), tlv.getBytesValue());
    }

    @Override
    public BerTlv find(com.payneteasy.tlv.BerTag tag) {
        // The tag is converted first so that the library's equality check matches it.
        return of(super.find(BerTag.of(tag)));
    }
}
