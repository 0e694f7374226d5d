/*
 * Converts one revocation entry between three byte fields and a TLV list. build leaves out any
 * field that is still null, and parser overwrites only the fields whose tag is present, so a fresh
 * object parsed from partial data keeps null in the rest. The three fields together form the key
 * that RevocationIPKListKernel matches on.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * One revoked issuer public key certificate: RID, CA key index and certificate serial number.
 */
public class RevocationIPKKernel implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    private static final String TAG_RID = "9F01";
    private static final String TAG_CAPK_INDEX = "9F02";
    private static final String TAG_SERIAL_NO = "9F03";

    private byte[] m_pRID;
    private byte[] m_pCapkIndex;
    private byte[] m_pSerialNo;

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        TlvRecord.bytes(builder, TAG_RID, m_pRID);
        TlvRecord.bytes(builder, TAG_CAPK_INDEX, m_pCapkIndex);
        TlvRecord.bytes(builder, TAG_SERIAL_NO, m_pSerialNo);
        return builder.buildArray();
    }

    @Override
    public void parser(String hex) {
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        // Passing the current value as the fallback keeps it when the tag is missing.
        m_pRID = TlvRecord.bytes(tlvs, TAG_RID, m_pRID);
        m_pCapkIndex = TlvRecord.bytes(tlvs, TAG_CAPK_INDEX, m_pCapkIndex);
        m_pSerialNo = TlvRecord.bytes(tlvs, TAG_SERIAL_NO, m_pSerialNo);
    }

    public byte[] getM_pRID() {
        // The getters return the stored array itself, so writes through it change this record.
        return m_pRID;
    }

    public void setM_pRID(byte[] m_pRID) {
        this.m_pRID = m_pRID;
    }

    public byte[] getM_pCapkIndex() {
        return m_pCapkIndex;
    }

    public void setM_pCapkIndex(byte[] m_pCapkIndex) {
        this.m_pCapkIndex = m_pCapkIndex;
    }

    public byte[] getM_pSerialNo() {
        return m_pSerialNo;
    }

    public void setM_pSerialNo(byte[] m_pSerialNo) {
        this.m_pSerialNo = m_pSerialNo;
    }
}
