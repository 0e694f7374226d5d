package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * One RuPay acquirer PRMacq key: its index, the key and its check value, as a nested TLV list
 * under the service's 5F01+ tag.
 */
public class RuPayPRMacqParam implements Serializable {
    private static final String TAG_PRMACQ_INDEX = "9F01";
    private static final String TAG_PRMACQ_KEY = "9F02";
    private static final String TAG_PRMACQ_KCV = "9F03";

    private byte m_PRMacqIndex;
    private byte[] m_PRMacqKey;
    private byte[] m_PRMacqKCV;

    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        builder.addBerTlv(new BerTlv(new BerTag(TAG_PRMACQ_INDEX), new byte[]{m_PRMacqIndex}));
        if (m_PRMacqKey != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_PRMACQ_KEY), m_PRMacqKey));
        }
        if (m_PRMacqKCV != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_PRMACQ_KCV), m_PRMacqKCV));
        }
        return builder.buildArray();
    }

    public void parser(String hex) {
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        BerTlv tlv = tlvs.find(new BerTag(TAG_PRMACQ_INDEX));
        if (tlv != null) {
            m_PRMacqIndex = tlv.getBytesValue()[0];
        }
        tlv = tlvs.find(new BerTag(TAG_PRMACQ_KEY));
        if (tlv != null) {
            m_PRMacqKey = tlv.getBytesValue();
        }
        tlv = tlvs.find(new BerTag(TAG_PRMACQ_KCV));
        if (tlv != null) {
            m_PRMacqKCV = tlv.getBytesValue();
        }
    }

    public byte getM_PRMacqIndex() {
        return m_PRMacqIndex;
    }

    public void setM_PRMacqIndex(byte m_PRMacqIndex) {
        this.m_PRMacqIndex = m_PRMacqIndex;
    }

    public byte[] getM_PRMacqKey() {
        return m_PRMacqKey;
    }

    public void setM_PRMacqKey(byte[] m_PRMacqKey) {
        this.m_PRMacqKey = m_PRMacqKey;
    }

    public byte[] getM_PRMacqKCV() {
        return m_PRMacqKCV;
    }

    public void setM_PRMacqKCV(byte[] m_PRMacqKCV) {
        this.m_PRMacqKCV = m_PRMacqKCV;
    }
}
