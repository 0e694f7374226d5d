/*
 * Wraps one optional QvsdcRiskParam in a TLV list: build nests its bytes under 9F02, and parser
 * rebuilds it from the value of the first 9F02 it finds.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * Quics (UnionPay contactless) kernel parameters: the default risk management parameters under 9F02, as in AmexParameter.
 */
public class QuicsParameter implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    private static final String TAG_RISK_DEFAULT = "9F02"; // 默认风险管理

    private QvsdcRiskParam m_RiskParam_Default;

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        // With no risk record set, the result is an empty TLV list, not an error.
        if (m_RiskParam_Default != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_RISK_DEFAULT), m_RiskParam_Default.build()));
        }
        return builder.buildArray();
    }

    @Override
    public void parser(String hex) {
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        BerTlv tlv = tlvs.find(new BerTag(TAG_RISK_DEFAULT));
        // An absent tag leaves the current risk record, or null, in place rather than clearing it.
        if (tlv != null) {
            m_RiskParam_Default = new QvsdcRiskParam();
            m_RiskParam_Default.parser(tlv.getHexValue());
        }
    }

    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
        this.m_RiskParam_Default = m_RiskParam_Default;
    }
}
