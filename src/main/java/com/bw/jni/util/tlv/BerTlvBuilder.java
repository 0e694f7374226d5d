/*
 * Extends the library builder with a fixed-size buffer constructor and an addIntAsHex fixed at six
 * bytes, so every amount it writes has the n12 length.
 */
package com.bw.jni.util.tlv;

/**
 * The BER-TLV builder of com.payneteasy:ber-tlv, with a buffer size of choice and numbers written
 * as BCD amounts.
 */
public class BerTlvBuilder extends com.payneteasy.tlv.BerTlvBuilder {
    /** Bytes of an EMV amount (n12), the length addIntAsHex writes. */
    private static final int AMOUNT_LENGTH = 6;

    public BerTlvBuilder() {
    }

    public BerTlvBuilder(int bufferSize) {
        // Starts writing at offset 0 of a new buffer of bufferSize bytes.
        super(null, new byte[bufferSize], 0, bufferSize);
    }

    /** 2500 is written as 00 00 00 00 25 00. */
    public BerTlvBuilder addIntAsHex(com.payneteasy.tlv.BerTag tag, int value) {
        addIntAsHex(tag, value, AMOUNT_LENGTH);
        return this;
    }
}
