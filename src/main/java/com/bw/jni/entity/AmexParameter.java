/*
 * Holds the Amex contactless reader configuration and converts it to and from a BER-TLV byte
 * string. build packs the fifteen boolean flags as one byte each (01 or 00) under tag 9F01. It
 * then adds the default risk parameters under 9F02 and each non-null DRL entry under 9F06 onwards,
 * and parser reads that same layout back into the fields. The flag order in build must match the
 * hex offsets in parser, because the flag value carries no per-flag tags. The default risk
 * parameter must be set, by parser or its setter, before build runs, since build calls its build
 * method directly.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;

import java.io.Serializable;

/**
 * Amex Parameter
 *
 */
public class AmexParameter implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    /**
     * Tag whose value is the flag bytes, one byte per flag, in the order build writes them.
     */
    private static final String TAG_QVSDC = "9F01";

    /**
     * Tag wrapping the encoded default risk parameter object.
     */
    private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";

    //drl
    private static final String TAG_QVSDC_DRL = "9F06";

    /**
     * Support Express
     */
    private boolean m_Support_Express = true;

    /**
     * Support Contactless
     */
    private boolean m_Support_Contactless = true;

    /**
     * Offline-only Reader
     */
    private boolean m_Offline_Only = false;

    /**
     * Online-only Reader
     */
    private boolean m_Online_Only = false;

    /**
     * Support Magstripe Mode
     */
    private boolean m_Support_Magstripe_Mode = true;

    /**
     * Support EMV mode
     */
    private boolean m_Support_Emv_Mode = true;

    /**
     * Support Delayed Authorisations
     */
    private boolean m_Support_Delayed_Authorisations = false;

    /**
     * Support Status Check
     */
    private boolean m_Support_Status_Check = true;

    /**
     * Support Online PIN
     */
    private boolean m_Support_Online_PIN = true;

    /**
     * Support Signature
     */
    private boolean m_Support_Signature = true;

    /**
     * Support Mobile CVM
     */
    private boolean m_Support_Mobile_Cvm = true;

    /**
     * Support Alternative Interface
     */
    private boolean m_Support_Alternative_Interface = true;

    /**
     * Support ExceptionFile
     */
    private boolean m_Support_ExceptionFile = true;

    /*
     * Support DRL
     */
    private boolean m_Support_DRL = false;

    /**
     * Terminal Offline Only
     */
    private boolean m_Support_TerminalOfflineOnly = false;

    /**
     * Default Risk Param
     * Unique one
     */
    private QvsdcRiskParam m_RiskParam_Default;

    /**
     * DRL Risk Params, stored under tags 9F06 onwards
     */
    private QvsdcDrlParam[] mDrlParams = new QvsdcDrlParam[17];

    /**
     * Appends one flag as a two-character hex byte, 01 for true and 00 for false; every flag
     * producing exactly two characters is what lets parser slice the string at fixed offsets.
     */
    private void setConfig(boolean parm, StringBuilder hexBuffer) {
        if (parm) {
            hexBuffer.append("01");
        } else {
            hexBuffer.append("00");
        }
    }

    @Override
    public byte[] build() {
        BerTlvBuilder builder = new BerTlvBuilder();
        StringBuilder hexBuffer = new StringBuilder();
        // The append order fixes each flag's position: Express is byte 0 (hex characters 0-1) and
        // terminal offline only is byte 14 (hex characters 28-29), matching the substring offsets
        // in parser.
        setConfig(m_Support_Express, hexBuffer);
        setConfig(m_Support_Contactless, hexBuffer);
        setConfig(m_Offline_Only, hexBuffer);
        setConfig(m_Online_Only, hexBuffer);
        setConfig(m_Support_Magstripe_Mode, hexBuffer);
        setConfig(m_Support_Emv_Mode, hexBuffer);
        setConfig(m_Support_Delayed_Authorisations, hexBuffer);
        setConfig(m_Support_Status_Check, hexBuffer);
        setConfig(m_Support_Online_PIN, hexBuffer);
        setConfig(m_Support_Signature, hexBuffer);
        setConfig(m_Support_Mobile_Cvm, hexBuffer);
        setConfig(m_Support_Alternative_Interface, hexBuffer);
        setConfig(m_Support_ExceptionFile, hexBuffer);
        //DRL set
        setConfig(m_Support_DRL, hexBuffer);
        //terminal offline only
        setConfig(m_Support_TerminalOfflineOnly, hexBuffer);

        // Fifteen flags give a 30-character hex string, which becomes the 15-byte value of the
        // 9F01 tag.
        builder.addBerTlv(new BerTlv(new BerTag(TAG_QVSDC), BCDHelper.StrToBCD(hexBuffer.toString())));
        // Calls build on the default risk parameter, so that object must already be set.
        builder.addBerTlv(new BerTlv(new BerTag(TAG_QVSDC_RISK_DEFAULT), m_RiskParam_Default.build()));

        // The loop starts at 1 and the tag's second byte is i + 5, so slot 0 becomes 9F06 and slot
        // 16 of the 17-slot array becomes 9F16; null slots emit nothing, so the output can skip
        // tag numbers.
        for (int i = 1; i <= mDrlParams.length; i++) {
            if (mDrlParams[i-1] != null) {
                builder.addBerTlv(new BerTlv(new BerTag(new byte[]{(byte) 0x9f, (byte) (i + 5)}), mDrlParams[i-1].build()));
            }
        }

        byte[] array = builder.buildArray();
        // Logs the complete encoded array as hex.
        LogUtil.si(getClass(), "AmexParameter:" + BCDHelper.bcdToString(array, 0, array.length));
        return array;
    }

    @Override
    public void parser(String tlv) {
        // The input is the hex text of TLV data in the layout build produces; it is converted to
        // bytes before parsing.
        BerTlvParser tlvParser = new BerTlvParser();
        BerTlvs tlvs = tlvParser.parse(BCDHelper.StrToBCD(tlv));
        BerTlv tlv1 = tlvs.find(new BerTag(TAG_QVSDC));
        byte[] valueBbuf = tlv1.getBytesValue();
        // The flag bytes are turned back into hex so each flag can be tested as a two-character
        // slice; the unconditional reads below need at least 14 bytes (28 characters).
        String value = BCDHelper.bcdToString(valueBbuf, 0, valueBbuf.length);
        m_Support_Express = value.substring(0, 2).equals("01");
        m_Support_Contactless = value.substring(2, 4).equals("01");
        m_Offline_Only = value.substring(4, 6).equals("01");
        m_Online_Only = value.substring(6, 8).equals("01");
        m_Support_Magstripe_Mode = value.substring(8, 10).equals("01");
        m_Support_Emv_Mode = value.substring(10, 12).equals("01");
        m_Support_Delayed_Authorisations = value.substring(12, 14).equals("01");
        m_Support_Status_Check = value.substring(14, 16).equals("01");
        m_Support_Online_PIN = value.substring(16, 18).equals("01");
        m_Support_Signature = value.substring(18, 20).equals("01");
        m_Support_Mobile_Cvm = value.substring(20, 22).equals("01");
        m_Support_Alternative_Interface = value.substring(22, 24).equals("01");
        m_Support_ExceptionFile = value.substring(24, 26).equals("01");
        m_Support_DRL = value.substring(26, 28).equals("01");
        // Terminal offline only is the 15th byte and is read only when present, so a 14-byte value
        // leaves this field as it was (false on a fresh object).
        if (value.length() >= 30) {
            m_Support_TerminalOfflineOnly = value.substring(28, 30).equals("01");
        }
        BerTlv tlv2 = tlvs.find(new BerTag(TAG_QVSDC_RISK_DEFAULT));
        // A fresh risk parameter object replaces any earlier one instead of being updated in
        // place.
        m_RiskParam_Default = new QvsdcRiskParam();
        m_RiskParam_Default.parser(tlv2.getHexValue());

        // Uses the same i + 5 tag mapping as build. Slots whose tag is absent from the input are
        // not cleared, so they keep whatever an earlier parse or setter stored there.
        for (int i = 1; i <= mDrlParams.length; i++) {
            BerTlv tlv3 = tlvs.find(new BerTag(new byte[]{(byte) 0x9f, (byte) (i + 5)}));
            if (tlv3 != null) {
                mDrlParams[i-1] = new QvsdcDrlParam();
                mDrlParams[i-1].parser(tlv3.getHexValue());
            }
        }

    }

    public boolean isM_Support_Express() {
        return m_Support_Express;
    }

    public void setM_Support_Express(boolean m_Support_Express) {
        this.m_Support_Express = m_Support_Express;
    }

    public boolean isM_Support_Contactless() {
        return m_Support_Contactless;
    }

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public boolean isM_Offline_Only() {
        return m_Offline_Only;
    }

    public void setM_Offline_Only(boolean m_Offline_Only) {
        this.m_Offline_Only = m_Offline_Only;
    }

    public boolean isM_Online_Only() {
        return m_Online_Only;
    }

    public void setM_Online_Only(boolean m_Online_Only) {
        this.m_Online_Only = m_Online_Only;
    }

    public boolean isM_Support_Magstripe_Mode() {
        return m_Support_Magstripe_Mode;
    }

    public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
        this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
    }

    public boolean isM_Support_Emv_Mode() {
        return m_Support_Emv_Mode;
    }

    public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
        this.m_Support_Emv_Mode = m_Support_Emv_Mode;
    }

    public boolean isM_Support_Delayed_Authorisations() {
        return m_Support_Delayed_Authorisations;
    }

    public void setM_Support_Delayed_Authorisations(boolean m_Support_Delayed_Authorisations) {
        this.m_Support_Delayed_Authorisations = m_Support_Delayed_Authorisations;
    }

    public boolean isM_Support_Status_Check() {
        return m_Support_Status_Check;
    }

    public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
        this.m_Support_Status_Check = m_Support_Status_Check;
    }

    public boolean isM_Support_Online_PIN() {
        return m_Support_Online_PIN;
    }

    public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
        this.m_Support_Online_PIN = m_Support_Online_PIN;
    }

    public boolean isM_Support_Signature() {
        return m_Support_Signature;
    }

    public void setM_Support_Signature(boolean m_Support_Signature) {
        this.m_Support_Signature = m_Support_Signature;
    }

    public boolean isM_Support_Mobile_Cvm() {
        return m_Support_Mobile_Cvm;
    }

    public void setM_Support_Mobile_Cvm(boolean m_Support_Mobile_Cvm) {
        this.m_Support_Mobile_Cvm = m_Support_Mobile_Cvm;
    }

    public boolean isM_Support_Alternative_Interface() {
        return m_Support_Alternative_Interface;
    }

    public void setM_Support_Alternative_Interface(boolean m_Support_Alternative_Interface) {
        this.m_Support_Alternative_Interface = m_Support_Alternative_Interface;
    }

    public boolean isM_Support_ExceptionFile() {
        return m_Support_ExceptionFile;
    }

    public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
        this.m_Support_ExceptionFile = m_Support_ExceptionFile;
    }

    public boolean isM_Support_DRL() {
        return m_Support_DRL;
    }

    public void setM_Support_DRL(boolean m_Support_DRL) {
        this.m_Support_DRL = m_Support_DRL;
    }

    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
        this.m_RiskParam_Default = m_RiskParam_Default;
    }

    /**
     * Returns the internal array itself, so writes to its slots change what build emits.
     */
    public QvsdcDrlParam[] getmDrlParams() {
        return mDrlParams;
    }

    /**
     * The array's length drives the loops in both build and parser, so its slot count sets how
     * many tags after 9F05 are written and read.
     */
    public void setmDrlParams(QvsdcDrlParam[] mDrlParams) {
        this.mDrlParams = mDrlParams;
    }

    public boolean isM_Support_TerminalOfflineOnly() {
        return m_Support_TerminalOfflineOnly;
    }

    public void setM_Support_TerminalOfflineOnly(boolean m_Support_TerminalOfflineOnly) {
        this.m_Support_TerminalOfflineOnly = m_Support_TerminalOfflineOnly;
    }

}
