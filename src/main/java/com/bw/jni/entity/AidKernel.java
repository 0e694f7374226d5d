/*
 * Holds one AID's terminal settings and converts them to and from a flat TLV record. build writes
 * the fields in a fixed order under the record's own tags 9F01 to 9F10, and parser reads a hex
 * line back into the same fields. PiccParam.PiccAddAid fills a record through the setters, and
 * AidListKernel matches records by getM_pAID. The built bytes become one entry of the stored AID
 * list and of the kernel's parameter block.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * One terminal-supported application: AID, version, match flag, default DOLs, the three terminal
 * action codes and its limits (amounts in the currency's minor unit).
 */
public class AidKernel implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    /**
     * These tag numbers only label fields inside this record. CapkKernel and ExceptionFileKernel
     * reuse 9F01 and 9F02 for other fields, so records of different kinds must not be parsed with
     * each other's class.
     */
    private static final String TAG_AID = "9F01";
    private static final String TAG_APP_VER = "9F02";
    private static final String TAG_MATCH_FLAG = "9F03"; // 部分匹配
    private static final String TAG_DEFAULT_DDOL = "9F04";
    private static final String TAG_DEFAULT_TDOL = "9F05";
    private static final String TAG_TAC_DEFAULT = "9F06";
    private static final String TAG_TAC_DENIAL = "9F07";
    private static final String TAG_TAC_ONLINE = "9F08";
    private static final String TAG_FLOOR_LIMIT = "9F09"; // 最低限额
    private static final String TAG_THRESHOLD = "9F0A"; // 随机选择阈值
    private static final String TAG_TARGET_PERCENT = "9F0B"; // 随机选择目标百分比
    private static final String TAG_MAX_TARGET_PERCENT = "9F0C";
    private static final String TAG_EC_TRANS_LIMIT = "9F0D"; // 电子现金交易限额
    private static final String TAG_CL_MAX_TRANS_AMOUNT = "9F0E"; // 非接交易限额
    private static final String TAG_CL_FLOOR_LIMIT = "9F0F"; // 非接脱机最低限额
    private static final String TAG_CL_CVM_AMOUNT = "9F10"; // 非接持卡人验证限额

    private byte[] m_pAID;
    private byte[] m_pAppVer;
    /**
     * True when the platform's SelFlag is 0 (see PiccAddAid).
     */
    private boolean m_MatchFlag;
    private byte[] m_Default_DDOL;
    private byte[] m_Default_TDOL;
    /**
     * The setters store the arrays they are given; PiccAddAid passes the PiccAid's own TAC arrays,
     * not copies.
     */
    private byte[] m_TAC_Default;
    private byte[] m_TAC_Denial;
    private byte[] m_TAC_Online;
    /**
     * Amounts are in minor units, e.g. 10000 is 100.00 in a currency with two decimals.
     */
    private long m_TerminalFloorLimit;
    private long m_TresholdValue;
    /**
     * Held as an int but written with TlvRecord.amount, like the amounts; parser casts the value
     * back, so a value written from an int comes back unchanged, e.g. 50 stays 50.
     */
    private int m_TargetPercentage;
    private int m_MaxTargetPercentage;
    private long m_EC_Trans_Limit;
    private long m_ContactlessMaxTransAmount;
    private long m_ContactlessFloorLimit;
    private long m_ContactlessCVMAmount;

    @Override
    public byte[] build() {
        // Each field goes out as one TLV, in tag order, through TlvRecord's bytes, flag and amount
        // writers.
        BerTlvBuilder builder = new BerTlvBuilder();
        TlvRecord.bytes(builder, TAG_AID, m_pAID);
        TlvRecord.bytes(builder, TAG_APP_VER, m_pAppVer);
        TlvRecord.flag(builder, TAG_MATCH_FLAG, m_MatchFlag);
        TlvRecord.bytes(builder, TAG_DEFAULT_DDOL, m_Default_DDOL);
        TlvRecord.bytes(builder, TAG_DEFAULT_TDOL, m_Default_TDOL);
        TlvRecord.bytes(builder, TAG_TAC_DEFAULT, m_TAC_Default);
        TlvRecord.bytes(builder, TAG_TAC_DENIAL, m_TAC_Denial);
        TlvRecord.bytes(builder, TAG_TAC_ONLINE, m_TAC_Online);
        TlvRecord.amount(builder, TAG_FLOOR_LIMIT, m_TerminalFloorLimit);
        TlvRecord.amount(builder, TAG_THRESHOLD, m_TresholdValue);
        TlvRecord.amount(builder, TAG_TARGET_PERCENT, m_TargetPercentage);
        TlvRecord.amount(builder, TAG_MAX_TARGET_PERCENT, m_MaxTargetPercentage);
        TlvRecord.amount(builder, TAG_EC_TRANS_LIMIT, m_EC_Trans_Limit);
        TlvRecord.amount(builder, TAG_CL_MAX_TRANS_AMOUNT, m_ContactlessMaxTransAmount);
        TlvRecord.amount(builder, TAG_CL_FLOOR_LIMIT, m_ContactlessFloorLimit);
        TlvRecord.amount(builder, TAG_CL_CVM_AMOUNT, m_ContactlessCVMAmount);
        return builder.buildArray();
    }

    @Override
    public void parser(String hex) {
        // Each TlvRecord read is given the field's present value beside the tag, and its result is
        // written back to that field, so parsing fills this existing object rather than making a
        // new one.
        BerTlvs tlvs = new BerTlvParser().parse(HexUtil.parseHex(hex));
        m_pAID = TlvRecord.bytes(tlvs, TAG_AID, m_pAID);
        m_pAppVer = TlvRecord.bytes(tlvs, TAG_APP_VER, m_pAppVer);
        m_MatchFlag = TlvRecord.flag(tlvs, TAG_MATCH_FLAG, m_MatchFlag);
        m_Default_DDOL = TlvRecord.bytes(tlvs, TAG_DEFAULT_DDOL, m_Default_DDOL);
        m_Default_TDOL = TlvRecord.bytes(tlvs, TAG_DEFAULT_TDOL, m_Default_TDOL);
        m_TAC_Default = TlvRecord.bytes(tlvs, TAG_TAC_DEFAULT, m_TAC_Default);
        m_TAC_Denial = TlvRecord.bytes(tlvs, TAG_TAC_DENIAL, m_TAC_Denial);
        m_TAC_Online = TlvRecord.bytes(tlvs, TAG_TAC_ONLINE, m_TAC_Online);
        m_TerminalFloorLimit = TlvRecord.amount(tlvs, TAG_FLOOR_LIMIT, m_TerminalFloorLimit);
        m_TresholdValue = TlvRecord.amount(tlvs, TAG_THRESHOLD, m_TresholdValue);
        // The cast narrows TlvRecord's long back to the int field.
        m_TargetPercentage = (int) TlvRecord.amount(tlvs, TAG_TARGET_PERCENT, m_TargetPercentage);
        m_MaxTargetPercentage = (int) TlvRecord.amount(tlvs, TAG_MAX_TARGET_PERCENT, m_MaxTargetPercentage);
        m_EC_Trans_Limit = TlvRecord.amount(tlvs, TAG_EC_TRANS_LIMIT, m_EC_Trans_Limit);
        m_ContactlessMaxTransAmount = TlvRecord.amount(tlvs, TAG_CL_MAX_TRANS_AMOUNT, m_ContactlessMaxTransAmount);
        m_ContactlessFloorLimit = TlvRecord.amount(tlvs, TAG_CL_FLOOR_LIMIT, m_ContactlessFloorLimit);
        m_ContactlessCVMAmount = TlvRecord.amount(tlvs, TAG_CL_CVM_AMOUNT, m_ContactlessCVMAmount);
    }

    /**
     * These are the AID bytes AidListKernel compares to decide whether two records are the same
     * application.
     */
    public byte[] getM_pAID() {
        return m_pAID;
    }

    /**
     * Stored as given, with no copy; PiccAddAid passes an array already cut to AidLen bytes.
     */
    public void setM_pAID(byte[] m_pAID) {
        this.m_pAID = m_pAID;
    }

    public void setM_pAppVer(byte[] m_pAppVer) {
        this.m_pAppVer = m_pAppVer;
    }

    public void setM_MatchFlag(boolean m_MatchFlag) {
        this.m_MatchFlag = m_MatchFlag;
    }

    /**
     * PiccAddAid passes the DOL with its length byte removed, e.g. 9F 37 04 rather than 03 9F 37
     * 04.
     */
    public void setM_Default_DDOL(byte[] m_Default_DDOL) {
        this.m_Default_DDOL = m_Default_DDOL;
    }

    public void setM_Default_TDOL(byte[] m_Default_TDOL) {
        this.m_Default_TDOL = m_Default_TDOL;
    }

    public void setM_TAC_Default(byte[] m_TAC_Default) {
        this.m_TAC_Default = m_TAC_Default;
    }

    public void setM_TAC_Denial(byte[] m_TAC_Denial) {
        this.m_TAC_Denial = m_TAC_Denial;
    }

    public void setM_TAC_Online(byte[] m_TAC_Online) {
        this.m_TAC_Online = m_TAC_Online;
    }

    public void setM_TerminalFloorLimit(long m_TerminalFloorLimit) {
        this.m_TerminalFloorLimit = m_TerminalFloorLimit;
    }

    public void setM_TresholdValue(long m_TresholdValue) {
        this.m_TresholdValue = m_TresholdValue;
    }

    public void setM_TargetPercentage(int m_TargetPercentage) {
        this.m_TargetPercentage = m_TargetPercentage;
    }

    public void setM_MaxTargetPercentage(int m_MaxTargetPercentage) {
        this.m_MaxTargetPercentage = m_MaxTargetPercentage;
    }

    public void setM_EC_Trans_Limit(long m_EC_Trans_Limit) {
        this.m_EC_Trans_Limit = m_EC_Trans_Limit;
    }

    public void setM_ContactlessMaxTransAmount(long m_ContactlessMaxTransAmount) {
        this.m_ContactlessMaxTransAmount = m_ContactlessMaxTransAmount;
    }

    public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    public void setM_ContactlessCVMAmount(long m_ContactlessCVMAmount) {
        this.m_ContactlessCVMAmount = m_ContactlessCVMAmount;
    }
}
