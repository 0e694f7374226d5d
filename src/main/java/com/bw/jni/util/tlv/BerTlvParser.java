/*
 * Creates one library parser per instance and wraps each result as BerTlvs.
 */
package com.bw.jni.util.tlv;

/**
 * Parses BER-TLV bytes with com.payneteasy:ber-tlv.
 */
public class BerTlvParser {
    private final com.payneteasy.tlv.BerTlvParser parser = new com.payneteasy.tlv.BerTlvParser();

    public BerTlvs parse(byte[] data) {
        return new BerTlvs(parser.parse(data));
    }
}
