/*
 * Holds terminal and merchant parameters as raw byte arrays, one per tag. build turns them into a
 * BER-TLV array and parser fills them from a hex string. Every field is optional: build skips null
 * fields, and parser sets only the fields whose tag is present, leaving the rest as they were. The
 * accessors pass array references straight through, so the bytes a caller sets are the bytes build
 * sends. toString shows each field through the private bcdToString helper.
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

public class TerminalInfoKernel implements Serializable, IKernel{


    /**
     * build and parser both pass these tag strings to BerTag unchanged. 9F02 and 9F03 also appear
     * in StartKernel for amount and cash, so the tag values alone do not tell the two layouts
     * apart.
     */
    private static final String TAG_PARAM_TERMINAL_ID = "9F01";

    private static final String TAG_PARAM_TERMINAL_COUNTRY_CODE = "9F02";

    private static final String TAG_PARAM_TERMINAL_ENTRY_MODE = "9F03";

    private static final String TAG_PARAM_MERCHANT_MERCHANT_ID = "9F04";

    private static final String TAG_PARAM_MERCHANT_CATEGORY_CODE = "9F05";

    private static final String TAG_PARAM_MERCHANT_LOCATION = "9F06";

    private static final String TAG_PARAM_TRANS_CURRENCY_CODE = "9F07";

    private static final String TAG_PARAM_TRANS_CURRENCY_EXP = "9F08";

    private static final String TAG_PARAM_TRANS_REF_CURRENCY_CODE = "9F09";

    private static final String TAG_PARAM_TRANS_REF_CURRENCY_EXP = "9F10";

    private static final String TAG_PARAM_IFD_SERIAL_NUMBER = "9F11";

    /**
     * Each array is sent exactly as stored; neither the setters nor build check its length or
     * contents, so the caller decides the encoding.
     */
    private byte[] m_TerminalID;

    private byte[] m_TerminalCountryCode;

    private byte[] m_TerminalEntryMode;

    private byte[] m_Merchant_ID;

    private byte[] m_Merchant_Category_Code;

    private byte[] m_Merchant_Location;

    private byte[] m_Trans_Currency_Code;

    private byte[] m_Trans_Currency_Exp;

    private byte[] m_Trans_Ref_Currency_Code;

    private byte[] m_Trans_Ref_Currency_Exp;

    private byte[] m_IFD_Serial_Number;

    /**
     * Returns the stored array itself, so writing into it changes what the next build sends.
     */
    public byte[] getM_TerminalID() {
        return m_TerminalID;
    }

    /**
     * Stores the caller's array without copying, so later changes to that array by the caller
     * reach the next build; the other setters work the same way.
     */
    public void setM_TerminalID(byte[] m_TerminalID) {
        this.m_TerminalID = m_TerminalID;
    }

    public byte[] getM_TerminalCountryCode() {
        return m_TerminalCountryCode;
    }

    public void setM_TerminalCountryCode(byte[] m_TerminalCountryCode) {
        this.m_TerminalCountryCode = m_TerminalCountryCode;
    }

    public byte[] getM_Merchant_ID() {
        return m_Merchant_ID;
    }

    public void setM_Merchant_ID(byte[] m_Merchant_ID) {
        this.m_Merchant_ID = m_Merchant_ID;
    }

    public byte[] getM_Merchant_Category_Code() {
        return m_Merchant_Category_Code;
    }

    public void setM_Merchant_Category_Code(byte[] m_Merchant_Category_Code) {
        this.m_Merchant_Category_Code = m_Merchant_Category_Code;
    }

    public byte[] getM_Merchant_Location() {
        return m_Merchant_Location;
    }

    public void setM_Merchant_Location(byte[] m_Merchant_Location) {
        this.m_Merchant_Location = m_Merchant_Location;
    }

    public byte[] getM_Trans_Currency_Code() {
        return m_Trans_Currency_Code;
    }

    public void setM_Trans_Currency_Code(byte[] m_Trans_Currency_Code) {
        this.m_Trans_Currency_Code = m_Trans_Currency_Code;
    }

    public byte[] getM_Trans_Ref_Currency_Code() {
        return m_Trans_Ref_Currency_Code;
    }

    public void setM_Trans_Ref_Currency_Code(byte[] m_Trans_Ref_Currency_Code) {
        this.m_Trans_Ref_Currency_Code = m_Trans_Ref_Currency_Code;
    }

    public byte[] getM_Trans_Currency_Exp() {
        return m_Trans_Currency_Exp;
    }

    public void setM_Trans_Currency_Exp(byte[] m_Trans_Currency_Exp) {
        this.m_Trans_Currency_Exp = m_Trans_Currency_Exp;
    }

    public byte[] getM_Trans_Ref_Currency_Exp() {
        return m_Trans_Ref_Currency_Exp;
    }

    public void setM_Trans_Ref_Currency_Exp(byte[] m_Trans_Ref_Currency_Exp) {
        this.m_Trans_Ref_Currency_Exp = m_Trans_Ref_Currency_Exp;
    }

    /**
     * The entry-mode and serial-number accessors follow the same pattern as the ones above.
     */
    public byte[] getM_TerminalEntryMode() {
        return m_TerminalEntryMode;
    }

    public void setM_TerminalEntryMode(byte[] m_TerminalEntryMode) {
        this.m_TerminalEntryMode = m_TerminalEntryMode;
    }

    public byte[] getM_IFD_Serial_Number() {
        return m_IFD_Serial_Number;
    }

    public void setM_IFD_Serial_Number(byte[] m_IFD_Serial_Number) {
        this.m_IFD_Serial_Number = m_IFD_Serial_Number;
    }

    @Override
    public byte[] build() {
        // Fields are added in the fixed order below, and only when non-null. An empty array still
        // produces its tag with a zero-length value.
        BerTlvBuilder builder = new BerTlvBuilder();
        if (m_TerminalID != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TERMINAL_ID), m_TerminalID)
            );
        }
        if (m_TerminalCountryCode != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TERMINAL_COUNTRY_CODE), m_TerminalCountryCode)
            );
        }
        if (m_TerminalEntryMode != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TERMINAL_ENTRY_MODE), m_TerminalEntryMode)
            );
        }
        if (m_Merchant_ID != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_MERCHANT_MERCHANT_ID), m_Merchant_ID)
            );
        }
        if (m_Merchant_Category_Code != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_MERCHANT_CATEGORY_CODE), m_Merchant_Category_Code)
            );
        }
        if (m_Merchant_Location != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_MERCHANT_LOCATION), m_Merchant_Location)
            );
        }
        if (m_Trans_Currency_Code != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TRANS_CURRENCY_CODE), m_Trans_Currency_Code)
            );
        }
        if (m_Trans_Currency_Exp != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TRANS_CURRENCY_EXP), m_Trans_Currency_Exp)
            );
        }
        if (m_Trans_Ref_Currency_Code != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TRANS_REF_CURRENCY_CODE), m_Trans_Ref_Currency_Code)
            );
        }
        if (m_Trans_Ref_Currency_Exp != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_TRANS_REF_CURRENCY_EXP), m_Trans_Ref_Currency_Exp)
            );
        }
        // The serial number is the last tag written, so it ends the output array.
        if (m_IFD_Serial_Number != null) {
            builder.addBerTlv(
                    new BerTlv(new BerTag(TAG_PARAM_IFD_SERIAL_NUMBER), m_IFD_Serial_Number)
            );
        }
        byte[] result = builder.buildArray();
        // The result is logged as text through BCDHelper before it is returned, including when no
        // field was set.
        LogUtil.si(getClass(),"TerminalInfoKernel:"+BCDHelper.bcdToString(result, 0, result.length));
        return result;
    }



    @Override
    public String toString() {
        // Every field goes through the null-tolerant helper, so a partly filled object can be
        // printed without failing.
        return "TerminalInfoKernel [m_TerminalID=" + bcdToString(m_TerminalID)
                + ", m_TerminalCountryCode=" + bcdToString(m_TerminalCountryCode)
                + ", m_TerminalEntryMode=" + bcdToString(m_TerminalEntryMode)
                + ", m_Merchant_ID=" + bcdToString(m_Merchant_ID)
                + ", m_Merchant_Category_Code=" + bcdToString(m_Merchant_Category_Code)
                + ", m_Merchant_Location=" + bcdToString(m_Merchant_Location)
                + ", m_Trans_Currency_Code=" + bcdToString(m_Trans_Currency_Code)
                + ", m_Trans_Currency_Exp=" + bcdToString(m_Trans_Currency_Exp)
                + ", m_Trans_Ref_Currency_Code=" + bcdToString(m_Trans_Ref_Currency_Code)
                + ", m_Trans_Ref_Currency_Exp=" + bcdToString(m_Trans_Ref_Currency_Exp) + "]" + ", m_IFD_Serial_Number="
                + bcdToString(m_IFD_Serial_Number) + "]";
    }



    private static final long serialVersionUID = 1L;

    @Override
    public void parser(String result) {
        // The input hex text is turned into bytes with StrToBCD before TLV parsing, so it must be
        // the text form of the TLV data.
        BerTlvParser parser = new BerTlvParser();
        BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(result));
        // Each tag is looked up twice, once to test and once to read. A missing tag leaves the
        // current field unchanged, so parsing into an object that already holds values can leave
        // old and new values side by side.
        if (tlvs.find(new BerTag(TAG_PARAM_TERMINAL_ID)) != null) {
            this.setM_TerminalID(tlvs.find(new BerTag(TAG_PARAM_TERMINAL_ID)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_TERMINAL_COUNTRY_CODE)) != null) {
            this.setM_TerminalCountryCode(tlvs.find(new BerTag(TAG_PARAM_TERMINAL_COUNTRY_CODE)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_TERMINAL_ENTRY_MODE)) != null) {
            this.setM_TerminalEntryMode(tlvs.find(new BerTag(TAG_PARAM_TERMINAL_ENTRY_MODE)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_MERCHANT_MERCHANT_ID)) != null) {
            this.setM_Merchant_ID(tlvs.find(new BerTag(TAG_PARAM_MERCHANT_MERCHANT_ID)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_MERCHANT_CATEGORY_CODE)) != null) {
            this.setM_Merchant_Category_Code(tlvs.find(new BerTag(TAG_PARAM_MERCHANT_CATEGORY_CODE)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_MERCHANT_LOCATION)) != null) {
            this.setM_Merchant_Location(tlvs.find(new BerTag(TAG_PARAM_MERCHANT_LOCATION)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_TRANS_CURRENCY_CODE)) != null) {
            this.setM_Trans_Currency_Code(tlvs.find(new BerTag(TAG_PARAM_TRANS_CURRENCY_CODE)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_TRANS_CURRENCY_EXP)) != null) {
            this.setM_Trans_Currency_Exp(tlvs.find(new BerTag(TAG_PARAM_TRANS_CURRENCY_EXP)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_TRANS_REF_CURRENCY_CODE)) != null) {
            this.setM_Trans_Ref_Currency_Code(tlvs.find(new BerTag(TAG_PARAM_TRANS_REF_CURRENCY_CODE)).getBytesValue());
        }

        if (tlvs.find(new BerTag(TAG_PARAM_TRANS_REF_CURRENCY_EXP)) != null) {
            this.setM_Trans_Ref_Currency_Exp(tlvs.find(new BerTag(TAG_PARAM_TRANS_REF_CURRENCY_EXP)).getBytesValue());
        }

        // After the last lookup, every field whose tag was present holds the value array the
        // parser returned for it.
        if (tlvs.find(new BerTag(TAG_PARAM_IFD_SERIAL_NUMBER)) != null) {
            this.setM_IFD_Serial_Number(tlvs.find(new BerTag(TAG_PARAM_IFD_SERIAL_NUMBER)).getBytesValue());
        }
    }

    /**
     * A null array is shown as null.
     */
    private String bcdToString(byte[] data) {
        // A non-null array is converted over its full range, from 0 to data.length, so an empty
        // array gives the helper a length of 0.
        return data == null ? "null" : BCDHelper.bcdToString(data, 0, data.length);
    }

}
