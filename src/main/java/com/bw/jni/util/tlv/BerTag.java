/*
 * Builds library tags from hex text, and converts any library tag back to the library's own class
 * so that finds compare equal.
 */
package com.bw.jni.util.tlv;

/**
 * The BER-TLV tag of com.payneteasy:ber-tlv, also made from its hex text ("9F02"). The library's
 * tags equal only tags of their own class, so lookups go through {@link #of}.
 */
public class BerTag extends com.payneteasy.tlv.BerTag {

    public BerTag(String hex) {
        super(HexUtil.parseHex(hex));
    }

    public BerTag(byte[] bytes) {
        super(bytes);
    }

    /** The library's tag with the same bytes. */
    static com.payneteasy.tlv.BerTag of(com.payneteasy.tlv.BerTag tag) {
        // Reads the tag bytes of whatever subclass it is given.
        return new com.payneteasy.tlv.BerTag(tag.bytes);
    }
}
