/*
 * Holds one CA public key as five byte fields. They are filled either from hex text by the
 * five-argument constructor, as PiccAddCapk does, or from a stored hex line by parser. build
 * writes them back as one TLV per field under the record's own tags 9F01 to 9F05.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * One certification authority public key: RID, key index, modulus, exponent and check value.
 */
public class CapkKernel implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    private static final String TAG_CAPK_RID = "9F01";
    private static final String TAG_CAPK_INDEX = "9F02";
    private static final String TAG_CAPK_MODULUS = "9F03";
    private static final String TAG_CAPK_EXPONENT = "9F04";
    private static final String TAG_CAPK_CHECKSUM = "9F05";

    private byte[] m_pRID;
    private byte[] m_pCapkIndex;
    private byte[] m_pModulus;
    private byte[] m_pExponent;
    private byte[] m_pCheckSum;

    /**
     * Leaves every field null; parser then fills the fields whose tags it finds.
     */
    public CapkKernel() {
    }

    /** All given as hex text, e.g. ("A000000333", "80", modulus, "010001", sha1). */
    public CapkKernel(String rid, String index, String modulus, String exponent, String checkSum) {
        // Each argument is turned back into bytes, e.g. index "80" becomes the single byte 0x80
        // and exponent "010001" becomes three bytes.
        m_pRID = HexUtil.parseHex(rid);
        m_pCapkIndex = HexUtil.parseHex(index);
        m_pModulus = HexUtil.parseHex(modulus);
        m_pExponent = HexUtil.parseHex(exponent);
        m_pCheckSum = HexUtil.parseHex(checkSum);
    }

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        // Each field becomes one TLV whose length is that of its array, e.g. a 3-byte exponent 01
        // 00 01 gives a value of length 3.
        TlvRecord.bytes(builder, TAG_CAPK_RID, m_pRID);
        TlvRecord.bytes(builder, TAG_CAPK_INDEX, m_pCapkIndex);
        TlvRecord.bytes(builder, TAG_CAPK_MODULUS, m_pModulus);
        TlvRecord.bytes(builder, TAG_CAPK_EXPONENT, m_pExponent);
        TlvRecord.bytes(builder, TAG_CAPK_CHECKSUM, m_pCheckSum);
        return builder.buildArray();
    }

    @Override
    public void parser(String hex) {
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        m_pRID = TlvRecord.bytes(tlvs, TAG_CAPK_RID, m_pRID);
        m_pCapkIndex = TlvRecord.bytes(tlvs, TAG_CAPK_INDEX, m_pCapkIndex);
        m_pModulus = TlvRecord.bytes(tlvs, TAG_CAPK_MODULUS, m_pModulus);
        m_pExponent = TlvRecord.bytes(tlvs, TAG_CAPK_EXPONENT, m_pExponent);
        m_pCheckSum = TlvRecord.bytes(tlvs, TAG_CAPK_CHECKSUM, m_pCheckSum);
    }

    /**
     * The RID and the index together identify a stored key (see PiccAddCapk).
     */
    public byte[] getM_pRID() {
        return m_pRID;
    }

    public byte[] getM_pCapkIndex() {
        return m_pCapkIndex;
    }
}
