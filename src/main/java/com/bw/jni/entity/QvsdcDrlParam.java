/*
 * Converts one DRL set between its fields and a flat TLV list of four tags. build always writes
 * all four, and parser expects all four back, reading each limit's BCD digits as a decimal number.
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
 * One Dynamic Reader Limit set (限制卡风险): an active flag and three contactless limits, as a
 * nested TLV list under its parent's 9F06+ tag.
 */
public class QvsdcDrlParam implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    /**
     * These tags are local to the nested list; QuicsParameter uses 9F02 for a different value.
     */
    private static final String TAG_DRL_ACTIVE = "9F01";
    private static final String TAG_DRL_CONTACTLESS_TRANS_LIMIT = "9F02"; // 非接交易限额
    private static final String TAG_DRL_CONTACTLESS_CVM_LIMIT = "9F03"; // 非接持卡人验证限额
    private static final String TAG_DRL_CONTACTLESS_FLOOR_LIMIT = "9F04"; // 非接脱机最低限额

    private boolean m_Active;
    private int m_ContactlessTransLimit;
    private int m_ContactlessCVMLimit;
    private int m_ContactlessFloorLimit;

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        builder.addBerTlv(new BerTlv(new BerTag(TAG_DRL_ACTIVE), HexUtil.parseHex(m_Active ? "01" : "00")));
        // A limit of 100000 is written as 00 00 00 10 00 00, and parser turns the hex text
        // 000000100000 back into 100000.
        builder.addIntAsHex(new BerTag(TAG_DRL_CONTACTLESS_TRANS_LIMIT), m_ContactlessTransLimit);
        builder.addIntAsHex(new BerTag(TAG_DRL_CONTACTLESS_CVM_LIMIT), m_ContactlessCVMLimit);
        builder.addIntAsHex(new BerTag(TAG_DRL_CONTACTLESS_FLOOR_LIMIT), m_ContactlessFloorLimit);
        return builder.buildArray();
    }

    /**
     * Limits are BCD amounts, read back as decimal numbers.
     */
    @Override
    public void parser(String hex) {
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        // Only a value of exactly 01 counts as active; a missing tag makes find return null, so
        // this line throws.
        m_Active = tlvs.find(new BerTag(TAG_DRL_ACTIVE)).getHexValue().equals("01");
        // Integer.parseInt reads the BCD hex text as decimal, so a digit A to F, or a value above
        // Integer.MAX_VALUE, throws NumberFormatException; a missing tag throws
        // NullPointerException as above.
        m_ContactlessTransLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_DRL_CONTACTLESS_TRANS_LIMIT)).getHexValue());
        m_ContactlessCVMLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_DRL_CONTACTLESS_CVM_LIMIT)).getHexValue());
        m_ContactlessFloorLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_DRL_CONTACTLESS_FLOOR_LIMIT)).getHexValue());
    }

    public boolean isM_Active() {
        return m_Active;
    }

    public void setM_Active(boolean m_Active) {
        this.m_Active = m_Active;
    }

    public int getM_ContactlessTransLimit() {
        return m_ContactlessTransLimit;
    }

    public void setM_ContactlessTransLimit(int m_ContactlessTransLimit) {
        this.m_ContactlessTransLimit = m_ContactlessTransLimit;
    }

    public int getM_ContactlessCVMLimit() {
        return m_ContactlessCVMLimit;
    }

    public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
        this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
    }

    public int getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }
}
