/*
 * Single-tag read and write helpers: each writer adds one TLV to a builder, and each reader
 * returns the parsed value, or the caller's old value when the tag is absent.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvs;

/**
 * Field helpers of the records below, in the encoding of their neighbours: a flag is one byte 01
 * or 00, an amount is BCD (see BerTlvBuilder.addIntAsHex), a null field is left out.
 */
final class TlvRecord {

    private TlvRecord() {
    }

    static void bytes(BerTlvBuilder builder, String tag, byte[] value) {
        if (value != null) {
            builder.addBerTlv(new BerTlv(new BerTag(tag), value));
        }
    }

    static void flag(BerTlvBuilder builder, String tag, boolean value) {
        bytes(builder, tag, new byte[]{(byte) (value ? 1 : 0)});
    }

    static void amount(BerTlvBuilder builder, String tag, long value) {
        // %012d pads to twelve digits, which addHex packs into six bytes: 750 gives 00 00 00 00 07
        // 50.
        builder.addHex(new BerTag(tag), String.format("%012d", value));
    }

    /** The value of tag, or old when the tag is absent. */
    static byte[] bytes(BerTlvs tlvs, String tag, byte[] old) {
        BerTlv tlv = tlvs.find(new BerTag(tag));
        return tlv == null ? old : tlv.getBytesValue();
    }

    static boolean flag(BerTlvs tlvs, String tag, boolean old) {
        BerTlv tlv = tlvs.find(new BerTag(tag));
        // Only a value of exactly 01 reads as true.
        return tlv == null ? old : tlv.getHexValue().equals("01");
    }

    static long amount(BerTlvs tlvs, String tag, long old) {
        BerTlv tlv = tlvs.find(new BerTag(tag));
        // Reads the BCD hex text as decimal, the reverse of the writer above: 000000000750 gives
        // 750.
        return tlv == null ? old : Long.parseLong(tlv.getHexValue());
    }
}
