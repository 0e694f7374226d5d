/*
 * Holds one exception file entry as two byte fields. build writes them as TLVs under the record's
 * own tags 9F01 (PAN) and 9F02 (sequence number), and parser reads them back from a hex line.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * One exception file (黑名单) entry: the card's PAN and PAN sequence number.
 */
public class ExceptionFileKernel implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    private static final String TAG_PAN = "9F01";
    private static final String TAG_SERIAL_NO = "9F02";

    private byte[] m_pPan;
    private byte[] m_pSerialNo;

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        // The PAN and sequence number go out in whatever byte encoding the caller set; build adds
        // no formatting of its own.
        TlvRecord.bytes(builder, TAG_PAN, m_pPan);
        TlvRecord.bytes(builder, TAG_SERIAL_NO, m_pSerialNo);
        return builder.buildArray();
    }

    @Override
    public void parser(String hex) {
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        m_pPan = TlvRecord.bytes(tlvs, TAG_PAN, m_pPan);
        m_pSerialNo = TlvRecord.bytes(tlvs, TAG_SERIAL_NO, m_pSerialNo);
    }

    /**
     * The getters and setters pass the arrays by reference; no copy is made.
     */
    public byte[] getM_pPan() {
        return m_pPan;
    }

    public void setM_pPan(byte[] m_pPan) {
        this.m_pPan = m_pPan;
    }

    public byte[] getM_pSerialNo() {
        return m_pSerialNo;
    }

    public void setM_pSerialNo(byte[] m_pSerialNo) {
        this.m_pSerialNo = m_pSerialNo;
    }
}
