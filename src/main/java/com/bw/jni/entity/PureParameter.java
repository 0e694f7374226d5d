/*
 * Holds the kernel-wide configuration and converts it to and from one BER-TLV byte stream. The
 * configuration is 21 boolean switches, three raw byte options, a default RiskParam and an array
 * of PureDynamicTransParameter blocks. build() packs the switches into one config value under
 * 9F01, one byte per switch, then appends the optional parts and the dynamic blocks under
 * consecutive tags from 9F10. parser() reverses this: it reads the config bytes by position and
 * hands nested values to RiskParam and PureDynamicTransParameter. The order of setConfig calls in
 * build() must match the substring offsets in parser(), since a switch is known only by its
 * position.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

public class PureParameter implements Serializable, IKernel {
    private static final String TAG_CONFIG = "9F01";
    private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";//快速支付的风险管理默认参数
    private static final String TAG_PURE_OPTIONS_IMP = "9F03";
    private static final String TAG_PURE_AAT_TRANS_TYPE = "9F04";
    private static final String TAG_PURE_ABSENT_TAG = "9F05";
    /**
     * 控制字节设置
     *
     * @param dropty   true或者false
     * @param strBuild 配置
     */
    private void setConfig(boolean dropty, StringBuilder strBuild) {
        // Each switch becomes a whole byte, 01 for true and 00 for false, rather than one bit; the
        // caller's builder is appended to in place, so call order fixes the byte position.
        if (dropty) {
            strBuild.append("01");
        } else {
            strBuild.append("00");
        }
    }

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        StringBuilder configStr = new StringBuilder();
        // Order matters: the first call fills byte 0 and the RFU call fills byte 20, giving a
        // 42-character hex string and a 21-byte value. parser() reads the same positions; for
        // example, contact support is byte 1, hex offset 2 to 4.
        setConfig(m_SupportContactLess, configStr);
        setConfig(m_SupportContact, configStr);
        setConfig(m_OfflineOnly, configStr);
        setConfig(m_OnlineOnly, configStr);
        setConfig(m_SupportOnlinePIN, configStr);
        setConfig(m_SupportSignature, configStr);
        setConfig(m_SupportOnlineTap, configStr);
        setConfig(m_SupportCDCVM, configStr);
        setConfig(m_SupportRecoverECHO, configStr);
        setConfig(m_SupportLongTap, configStr);
        setConfig(m_SupportAuthApp, configStr);
        setConfig(m_SupportBalance, configStr);
        setConfig(m_SupportDecline, configStr);
        setConfig(m_SupportOfflineCAM, configStr);
        setConfig(m_SupportReliableTIP, configStr);
        setConfig(m_SupportSDA, configStr);
        setConfig(m_SupportDDA, configStr);
        setConfig(m_SupportCVM, configStr);
        setConfig(m_SupportTRM, configStr);
        setConfig(m_SupportCDA, configStr);
        setConfig(m_SetRfuBits, configStr);
        // The config TLV is the only one written unconditionally, which parser() relies on because
        // it reads 9F01 without a null check.
        builder.addBerTlv(new BerTlv(new BerTag(TAG_CONFIG), HexUtil.parseHex(configStr.toString())));
        if (m_RiskParamDefault != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_QVSDC_RISK_DEFAULT), m_RiskParamDefault.build()));
        }
        if (m_ImpOptions != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_PURE_OPTIONS_IMP), m_ImpOptions));
        }
        if (m_AATTransType != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_PURE_AAT_TRANS_TYPE), m_AATTransType));
        }
        if (m_AbsentTag != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_PURE_ABSENT_TAG), m_AbsentTag));
        }
        // Tags follow array position, not the count of non-null entries: for a list {a, null, c}
        // the output holds 9F10 for a and 9F12 for c, with no 9F11. Index i gets 0x10 + i cut to
        // one byte, so index 4 gives 9F14, which parser() does not read, and index 240 wraps to
        // 9F00.
        if (m_DynTransParamList != null) {
            for (int i = 1; i <= m_DynTransParamList.length; i++) {
                if (m_DynTransParamList[i - 1] != null) {
                    // 9F10 起依次递增的标签
                    byte[] tag = new byte[]{(byte) 0x9F, (byte) (0x10 + i - 1)};
                    builder.addBerTlv(new BerTlv(new BerTag(tag), m_DynTransParamList[i - 1].build()));
                }
            }
        }
        return builder.buildArray();
    }

    @Override
    public void parser(String hexString) {
        BerTlvParser parser = new BerTlvParser();
        // The input is decoded once, and every lookup below searches the same parsed BerTlvs.
        BerTlvs tlvs = parser.parse(HexUtil.parseHex(hexString));
        // Requires a 9F01 TLV with at least 21 value bytes. If the tag is missing, find yields
        // null and getBytesValue throws NullPointerException. A shorter value makes a substring
        // call throw StringIndexOutOfBoundsException, and bytes past the 21st are ignored.
        BerTlv tlvConfig = tlvs.find(new BerTag(TAG_CONFIG));
        byte[] configHex = tlvConfig.getBytesValue();
        String str = HexUtil.toHexString(configHex, 0, configHex.length);
        // Each switch is true only when its byte is exactly 01, so 00 or 02 both read as false;
        // since 01 has no hex letters, the letter case of toHexString output cannot change the
        // result.
        m_SupportContactLess = str.substring(0, 2).equals("01");
        m_SupportContact = str.substring(2, 4).equals("01");
        m_OfflineOnly = str.substring(4, 6).equals("01");
        m_OnlineOnly = str.substring(6, 8).equals("01");
        m_SupportOnlinePIN = str.substring(8, 10).equals("01");
        m_SupportSignature = str.substring(10, 12).equals("01");
        m_SupportOnlineTap = str.substring(12, 14).equals("01");
        m_SupportCDCVM = str.substring(14, 16).equals("01");
        m_SupportRecoverECHO = str.substring(16, 18).equals("01");
        m_SupportLongTap = str.substring(18, 20).equals("01");
        m_SupportAuthApp = str.substring(20, 22).equals("01");
        m_SupportBalance = str.substring(22, 24).equals("01");
        m_SupportDecline = str.substring(24, 26).equals("01");
        m_SupportOfflineCAM = str.substring(26, 28).equals("01");
        m_SupportReliableTIP = str.substring(28, 30).equals("01");
        m_SupportSDA = str.substring(30, 32).equals("01");
        m_SupportDDA = str.substring(32, 34).equals("01");
        m_SupportCVM = str.substring(34, 36).equals("01");
        m_SupportTRM = str.substring(36, 38).equals("01");
        m_SupportCDA = str.substring(38, 40).equals("01");
        m_SetRfuBits = str.substring(40, 42).equals("01");
        // The default risk object is always replaced, even when 9F02 is absent, so after parsing
        // it is never null and a later build() writes a 9F02 tag.
        m_RiskParamDefault = new RiskParam();
        if (tlvs.find(new BerTag(TAG_QVSDC_RISK_DEFAULT)) != null) {
            m_RiskParamDefault.parser(tlvs.find(new BerTag(TAG_QVSDC_RISK_DEFAULT)).getHexValue());
        }
        // These three byte fields keep their earlier values when their tag is missing, unlike the
        // risk object and the dynamic list, which are always replaced.
        if (tlvs.find(new BerTag(TAG_PURE_OPTIONS_IMP)) != null) {
            m_ImpOptions = tlvs.find(new BerTag(TAG_PURE_OPTIONS_IMP)).getBytesValue();
        }
        if (tlvs.find(new BerTag(TAG_PURE_AAT_TRANS_TYPE)) != null) {
            m_AATTransType = tlvs.find(new BerTag(TAG_PURE_AAT_TRANS_TYPE)).getBytesValue();
        }
        if (tlvs.find(new BerTag(TAG_PURE_ABSENT_TAG)) != null) {
            m_AbsentTag = tlvs.find(new BerTag(TAG_PURE_ABSENT_TAG)).getBytesValue();
        }
        // Only tags 9F10 through 9F13 are read, into slots 0 to 3 of a newly allocated
        // four-element array; a slot whose tag is absent stays null, which build() later skips.
        int nDTP_MAX_COUNT = 4; //作为循环的最大数 为了解析
        m_DynTransParamList = new PureDynamicTransParameter[nDTP_MAX_COUNT];
        for (int i = 1; i <= nDTP_MAX_COUNT; i++) {
            //9F10-9F13 动态交易数据的个数
            byte[] tag = new byte[]{(byte) 0x9F, (byte) (0x10 + i - 1)};
            BerTlv tlvSchemMap = tlvs.find(new BerTag(tag));
            if (tlvSchemMap != null) {
                m_DynTransParamList[i - 1] = new PureDynamicTransParameter();
                // The nested TLV's value is passed as hex, so each dynamic block is parsed from
                // its own bytes only and sees none of the outer-level tags.
                m_DynTransParamList[i - 1].parser(tlvSchemMap.getHexValue());
            }
        }
    }

    /**
     * Plain accessors; the array getters and setters share the stored array itself, so edits to a
     * returned array, including the dynamic list, change the next build().
     */
    public boolean isM_SupportContactLess() {
        return m_SupportContactLess;
    }

    public void setM_SupportContactLess(boolean m_SupportContactLess) {
        this.m_SupportContactLess = m_SupportContactLess;
    }

    public boolean isM_SupportContact() {
        return m_SupportContact;
    }

    public void setM_SupportContact(boolean m_SupportContact) {
        this.m_SupportContact = m_SupportContact;
    }

    public boolean isM_OfflineOnly() {
        return m_OfflineOnly;
    }

    public void setM_OfflineOnly(boolean m_OfflineOnly) {
        this.m_OfflineOnly = m_OfflineOnly;
    }

    public boolean isM_OnlineOnly() {
        return m_OnlineOnly;
    }

    public void setM_OnlineOnly(boolean m_OnlineOnly) {
        this.m_OnlineOnly = m_OnlineOnly;
    }

    public boolean isM_SupportOnlinePIN() {
        return m_SupportOnlinePIN;
    }

    public void setM_SupportOnlinePIN(boolean m_SupportOnlinePIN) {
        this.m_SupportOnlinePIN = m_SupportOnlinePIN;
    }

    public boolean isM_SupportSignature() {
        return m_SupportSignature;
    }

    public void setM_SupportSignature(boolean m_SupportSignature) {
        this.m_SupportSignature = m_SupportSignature;
    }

    public boolean isM_SupportOnlineTap() {
        return m_SupportOnlineTap;
    }

    public void setM_SupportOnlineTap(boolean m_SupportOnlineTap) {
        this.m_SupportOnlineTap = m_SupportOnlineTap;
    }

    public boolean isM_SupportCDCVM() {
        return m_SupportCDCVM;
    }

    public void setM_SupportCDCVM(boolean m_SupportCDCVM) {
        this.m_SupportCDCVM = m_SupportCDCVM;
    }

    public boolean isM_SupportRecoverECHO() {
        return m_SupportRecoverECHO;
    }

    public void setM_SupportRecoverECHO(boolean m_SupportRecoverECHO) {
        this.m_SupportRecoverECHO = m_SupportRecoverECHO;
    }

    public boolean isM_SupportLongTap() {
        return m_SupportLongTap;
    }

    public void setM_SupportLongTap(boolean m_SupportLongTap) {
        this.m_SupportLongTap = m_SupportLongTap;
    }

    public boolean isM_SupportAuthApp() {
        return m_SupportAuthApp;
    }

    public void setM_SupportAuthApp(boolean m_SupportAuthApp) {
        this.m_SupportAuthApp = m_SupportAuthApp;
    }

    public boolean isM_SupportBalance() {
        return m_SupportBalance;
    }

    public void setM_SupportBalance(boolean m_SupportBalance) {
        this.m_SupportBalance = m_SupportBalance;
    }

    public boolean isM_SupportDecline() {
        return m_SupportDecline;
    }

    public void setM_SupportDecline(boolean m_SupportDecline) {
        this.m_SupportDecline = m_SupportDecline;
    }

    public boolean isM_SupportOfflineCAM() {
        return m_SupportOfflineCAM;
    }

    public void setM_SupportOfflineCAM(boolean m_SupportOfflineCAM) {
        this.m_SupportOfflineCAM = m_SupportOfflineCAM;
    }

    public boolean isM_SupportReliableTIP() {
        return m_SupportReliableTIP;
    }

    public void setM_SupportReliableTIP(boolean m_SupportReliableTIP) {
        this.m_SupportReliableTIP = m_SupportReliableTIP;
    }

    public boolean isM_SupportSDA() {
        return m_SupportSDA;
    }

    public void setM_SupportSDA(boolean m_SupportSDA) {
        this.m_SupportSDA = m_SupportSDA;
    }

    public boolean isM_SupportDDA() {
        return m_SupportDDA;
    }

    public void setM_SupportDDA(boolean m_SupportDDA) {
        this.m_SupportDDA = m_SupportDDA;
    }

    public boolean isM_SupportCVM() {
        return m_SupportCVM;
    }

    public void setM_SupportCVM(boolean m_SupportCVM) {
        this.m_SupportCVM = m_SupportCVM;
    }

    public boolean isM_SupportTRM() {
        return m_SupportTRM;
    }

    public void setM_SupportTRM(boolean m_SupportTRM) {
        this.m_SupportTRM = m_SupportTRM;
    }

    public boolean isM_SupportCDA() {
        return m_SupportCDA;
    }

    public void setM_SupportCDA(boolean m_SupportCDA) {
        this.m_SupportCDA = m_SupportCDA;
    }

    public boolean isM_SetRfuBits() {
        return m_SetRfuBits;
    }

    public void setM_SetRfuBits(boolean m_SetRfuBits) {
        this.m_SetRfuBits = m_SetRfuBits;
    }

    public byte[] getM_ImpOptions() {
        return m_ImpOptions;
    }

    public void setM_ImpOptions(byte[] m_ImpOptions) {
        this.m_ImpOptions = m_ImpOptions;
    }

    public byte[] getM_AATTransType() {
        return m_AATTransType;
    }

    public void setM_AATTransType(byte[] m_AATTransType) {
        this.m_AATTransType = m_AATTransType;
    }

    public byte[] getM_AbsentTag() {
        return m_AbsentTag;
    }

    public void setM_AbsentTag(byte[] m_AbsentTag) {
        this.m_AbsentTag = m_AbsentTag;
    }

    public RiskParam getM_RiskParamDefault() {
        return m_RiskParamDefault;
    }

    public void setM_RiskParamDefault(RiskParam m_RiskParamDefault) {
        this.m_RiskParamDefault = m_RiskParamDefault;
    }

    public PureDynamicTransParameter[] getM_DynTransParamList() {
        return m_DynTransParamList;
    }

    public void setM_DynTransParamList(PureDynamicTransParameter[] m_DynTransParamList) {
        this.m_DynTransParamList = m_DynTransParamList;
    }

    /**
     * Holds 4, the same slot count as the local nDTP_MAX_COUNT used in parser().
     */
    private static final int MAX_DTP = 4;

    /**
     * Each flag maps to one byte of the 9F01 value in declaration order, which is also the order
     * used by build() and parser().
     */
    private boolean m_SupportContactLess; // 支持非接模式
    private boolean m_SupportContact; // 支持接触模式
    private boolean m_OfflineOnly; // 仅支持脱机
    private boolean m_OnlineOnly; // 仅支持联机
    private boolean m_SupportOnlinePIN; // 支持联机PIN
    private boolean m_SupportSignature; // 支持签名
    private boolean m_SupportOnlineTap; // 支持Online Tap特性
    private boolean m_SupportCDCVM; // 支持CDCVM
    private boolean m_SupportRecoverECHO; // 支持回显
    private boolean m_SupportLongTap; // 支持Long Tap特性
    private boolean m_SupportAuthApp; // 支持认证应用
    private boolean m_SupportBalance; // 支持查询余额
    private boolean m_SupportDecline; // 支持拒绝交易
    private boolean m_SupportOfflineCAM; // 支持脱机CAM
    private boolean m_SupportReliableTIP; // 支持可靠的终端交易信息的参数
    private boolean m_SupportSDA; // 支持静态认证功能
    private boolean m_SupportDDA; // 支持动态认证功能
    private boolean m_SupportCVM; // 支持持卡人验证方法
    private boolean m_SupportTRM; // 支持终端风险管理
    private boolean m_SupportCDA; // 支持联合数据认证
    private boolean m_SetRfuBits; // 设置RFU位
    private byte[] m_ImpOptions; //重要业务选项
    private byte[] m_AATTransType; // AAT交易类型
    private byte[] m_AbsentTag; // 终端参数缺省的取值的TLV数据
    private RiskParam m_RiskParamDefault; // 快速支付的风险管理默认参数
    /**
     * Entries may be null; an array of any length can be set here, but only indices 0 to 3 come
     * back after a build-then-parse round trip.
     */
    private PureDynamicTransParameter[] m_DynTransParamList; // 动态交易参数列表

}
