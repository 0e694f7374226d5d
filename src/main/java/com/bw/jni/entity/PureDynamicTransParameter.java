/*
 * Holds one set of dynamic transaction parameters as raw byte arrays plus four nested RiskParam
 * objects, and converts them to and from a BER-TLV byte stream. build() writes each non-null field
 * under its own 9Fxx tag in a fixed order. For the risk fields, it nests each RiskParam's own
 * build() output as the value of that field's tag. parser() reads the same tags back from a hex
 * string. Both methods work on the private fields at the bottom of the class, which the getters
 * and setters expose directly. PureParameter creates and parses instances of this class as entries
 * of its dynamic parameter list.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

public class PureDynamicTransParameter implements Serializable, IKernel {
    /**
     * Tag constants are kept as hex strings; build() passes them straight to BerTag, while
     * parser() first converts the byte-array field tags with HexUtil.parseHex and passes the risk
     * tags as strings.
     */
    private static final String TAG_DTP_AID = "9F01";
    private static final String TAG_DTP_SLOT_READ_TEMP = "9F02";//读卡数据模版
    private static final String TAG_DTP_SLOT_UPDATE_TEMP = "9F03";//更新数据模版
    private static final String TAG_DTP_TRANS_ATOL = "9F04";//卡片数据离线限额
    private static final String TAG_DTP_TRANS_MTOL = "9F05";//卡片数据接触非接全额
    private static final String TAG_DTP_ATDTOL = "9F06";//卡片数据离线累计交易金额
    private static final String TAG_DTP_TREMIANL_TRANS_DATA = "9F07";//终端数据元素
    private static final String TAG_DTP_SUPPORT_TRANS_TYPE = "9F08";//支持的交易类型
    //交易类型的风险管理数据
    private static final String TAG_DTP_RISK_PURCHASE = "9F09";//消费
    private static final String TAG_DTP_RISK_CASH = "9F0A";//取现
    private static final String TAG_DTP_RISK_CASH_BACK = "9F0B";//返现
    private static final String TAG_DTP_RISK_REFUND = "9F0D";//退货
    /**
     * Leaves every field null, so build() on a fresh instance adds no TLVs to the builder.
     */
    public PureDynamicTransParameter() {

    }
    /**
     * @param byteAid AID
     */
    public PureDynamicTransParameter(byte[] byteAid) {
        // Defaults the supported transaction type to the single byte F0 parsed from hex, so
        // build() writes tag 9F08 with that one byte even when the caller supplies only an AID.
        this(byteAid, HexUtil.parseHex("F0"));
    }
    /**
     * @param byteAid              AID
     * @param byteSupportTransType 支持的交易类型
     */

    public PureDynamicTransParameter(byte[] byteAid, byte[] byteSupportTransType) {
        // Chains to the no-argument constructor, then stores both arrays by reference, so later
        // changes to the caller's arrays show up in the next build().
        this();
        m_AID = byteAid;
        m_SupportTransType = byteSupportTransType;
    }

    @Override
    public byte[] build() {
        // TLVs are added in a fixed order, AID first and refund risk data last, so equal field
        // values always give the same byte order; a null field is left out rather than written
        // with zero length.
        BerTlvBuilder builder = new BerTlvBuilder();
        if (m_AID != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_AID), m_AID));
        }
        if (m_SlotReadTemplate != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_SLOT_READ_TEMP), m_SlotReadTemplate));
        }
        if (m_SlotUpdateTemplate != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_SLOT_UPDATE_TEMP), m_SlotUpdateTemplate));
        }
        if (m_ATOL != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_TRANS_ATOL), m_ATOL));
        }
        if (m_MTOL != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_TRANS_MTOL), m_MTOL));
        }
        if (m_ATDTOL != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_ATDTOL), m_ATDTOL));
        }
        if (m_TerminalTransData != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_TREMIANL_TRANS_DATA), m_TerminalTransData));
        }
        if (m_SupportTransType != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_SUPPORT_TRANS_TYPE), m_SupportTransType));
        }
        if (m_RiskParamPurchase != null) {
            // Each risk block is nested: the RiskParam is serialized on its own, and its whole
            // byte output becomes the value of the outer 9F09, 9F0A, 9F0B or 9F0D tag.
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_RISK_PURCHASE), m_RiskParamPurchase.build()));
        }
        if (m_RiskParamCash != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_RISK_CASH), m_RiskParamCash.build()));
        }
        if (m_RiskParamCashBack != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_RISK_CASH_BACK), m_RiskParamCashBack.build()));
        }
        if (m_RiskParamRefund != null) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_DTP_RISK_REFUND), m_RiskParamRefund.build()));
        }
        return builder.buildArray();
    }

    @Override
    public void parser(String hexString) {
        // Expects the full hex of this block, as written by build() or as the value PureParameter
        // takes from one of its 9F10 to 9F13 tags; the hex is decoded to bytes once and then
        // searched by tag.
        BerTlvParser parser = new BerTlvParser();
        BerTlvs tlvs = parser.parse(HexUtil.parseHex(hexString));

        // For the byte-array fields, a tag missing from the input leaves the field unchanged, so
        // values set earlier through setters or constructors survive a parse.
        BerTlv tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_AID)));
        if (tlv != null) {
            m_AID = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_SLOT_READ_TEMP)));
        if (tlv != null) {
            m_SlotReadTemplate = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_SLOT_UPDATE_TEMP)));
        if (tlv != null) {
            m_SlotUpdateTemplate = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_TRANS_ATOL)));
        if (tlv != null) {
            m_ATOL = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_TRANS_MTOL)));
        if (tlv != null) {
            m_MTOL = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_ATDTOL)));
        if (tlv != null) {
            m_ATDTOL = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_TREMIANL_TRANS_DATA)));
        if (tlv != null) {
            m_TerminalTransData = tlv.getBytesValue();
        }

        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_SUPPORT_TRANS_TYPE)));
        if (tlv != null) {
            m_SupportTransType = tlv.getBytesValue();
        }
        // 消费
        m_RiskParamPurchase = new RiskParam();
        if (tlvs.find(new BerTag(TAG_DTP_RISK_PURCHASE)) != null) {
            // find runs twice on the same tag, once to test and once to read; the value's hex
            // string is handed to RiskParam.parser, which fills the nested fields.
            m_RiskParamPurchase.parser(tlvs.find(new BerTag(TAG_DTP_RISK_PURCHASE)).getHexValue());
        }
        // 取现
        m_RiskParamCash = new RiskParam();
        if (tlvs.find(new BerTag(TAG_DTP_RISK_CASH)) != null) {
            m_RiskParamCash.parser(tlvs.find(new BerTag(TAG_DTP_RISK_CASH)).getHexValue());
        }
        // 返现
        m_RiskParamCashBack = new RiskParam();
        if (tlvs.find(new BerTag(TAG_DTP_RISK_CASH_BACK)) != null) {
            m_RiskParamCashBack.parser(tlvs.find(new BerTag(TAG_DTP_RISK_CASH_BACK)).getHexValue());
        }
        // 退款
        m_RiskParamRefund = new RiskParam();
        if (tlvs.find(new BerTag(TAG_DTP_RISK_REFUND)) != null) {
            m_RiskParamRefund.parser(tlvs.find(new BerTag(TAG_DTP_RISK_REFUND)).getHexValue());
        }
    }

    /**
     * Getters and setters hand out and store the array or object itself, not a copy, so mutating a
     * returned array changes what build() will write.
     */
    public byte[] getM_AID() {
        return m_AID;
    }

    public void setM_AID(byte[] m_AID) {
        this.m_AID = m_AID;
    }

    public byte[] getM_SlotReadTemplate() {
        return m_SlotReadTemplate;
    }

    public void setM_SlotReadTemplate(byte[] m_SlotReadTemplate) {
        this.m_SlotReadTemplate = m_SlotReadTemplate;
    }

    public byte[] getM_SlotUpdateTemplate() {
        return m_SlotUpdateTemplate;
    }

    public void setM_SlotUpdateTemplate(byte[] m_SlotUpdateTemplate) {
        this.m_SlotUpdateTemplate = m_SlotUpdateTemplate;
    }

    public byte[] getM_ATOL() {
        return m_ATOL;
    }

    public void setM_ATOL(byte[] m_ATOL) {
        this.m_ATOL = m_ATOL;
    }

    public byte[] getM_MTOL() {
        return m_MTOL;
    }

    public void setM_MTOL(byte[] m_MTOL) {
        this.m_MTOL = m_MTOL;
    }

    public byte[] getM_ATDTOL() {
        return m_ATDTOL;
    }

    public void setM_ATDTOL(byte[] m_ATDTOL) {
        this.m_ATDTOL = m_ATDTOL;
    }

    public byte[] getM_TerminalTransData() {
        return m_TerminalTransData;
    }

    public void setM_TerminalTransData(byte[] m_TerminalTransData) {
        this.m_TerminalTransData = m_TerminalTransData;
    }

    public byte[] getM_SupportTransType() {
        return m_SupportTransType;
    }

    public void setM_SupportTransType(byte[] m_SupportTransType) {
        this.m_SupportTransType = m_SupportTransType;
    }

    public RiskParam getM_RiskParamPurchase() {
        return m_RiskParamPurchase;
    }

    public void setM_RiskParamPurchase(RiskParam m_RiskParamPurchase) {
        this.m_RiskParamPurchase = m_RiskParamPurchase;
    }

    public RiskParam getM_RiskParamCash() {
        return m_RiskParamCash;
    }

    public void setM_RiskParamCash(RiskParam m_RiskParamCash) {
        this.m_RiskParamCash = m_RiskParamCash;
    }

    public RiskParam getM_RiskParamCashBack() {
        return m_RiskParamCashBack;
    }

    public void setM_RiskParamCashBack(RiskParam m_RiskParamCashBack) {
        this.m_RiskParamCashBack = m_RiskParamCashBack;
    }

    public RiskParam getM_RiskParamRefund() {
        return m_RiskParamRefund;
    }

    public void setM_RiskParamRefund(RiskParam m_RiskParamRefund) {
        this.m_RiskParamRefund = m_RiskParamRefund;
    }

    /**
     * Fields are declared after the methods; all start null, and only non-null ones reach the TLV
     * output.
     */
    private byte[] m_AID; //AID
    private byte[] m_SlotReadTemplate; //读卡数据模板
    private byte[] m_SlotUpdateTemplate; //更新数据模板
    private byte[] m_ATOL; //卡片数据的离线限额
    private byte[] m_MTOL; //卡片数据的接触非接全额
    private byte[] m_ATDTOL; //卡片数据的离线累计交易金额
    private byte[] m_TerminalTransData; //终端数据元素
    private byte[] m_SupportTransType; //支持的交易标志
    private RiskParam m_RiskParamPurchase; // 消费的风险管理数据
    private RiskParam m_RiskParamCash; //取现的风险管理数据
    private RiskParam m_RiskParamCashBack; //返现的风险管理数据
    private RiskParam m_RiskParamRefund; //退货的风险管理数据
}
