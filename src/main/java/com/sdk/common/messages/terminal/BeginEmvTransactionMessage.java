/*
 * Holds the EMV values a terminal reports when a chip transaction begins, as string fields that
 * Gson maps to the JSON keys in each @SerializedName rather than to the Java names; for example,
 * issuerAppData is read and written as "IAPPD". Lombok supplies the accessors and two
 * constructors, and the hand-written copy constructor backs copy().
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-args constructor takes 19 strings in field declaration order, AC1 first and
 * respCode last.
 */
@NoArgsConstructor
@AllArgsConstructor
public class BeginEmvTransactionMessage extends Message {
    @Getter @Setter
    @Expose @SerializedName("AC1")
    private String AC1;
    @Getter @Setter
    @Expose @SerializedName("ATC")
    private String ATC;
    @Getter @Setter
    @Expose @SerializedName("CID1")
    private String CID1;
    @Getter @Setter
    @Expose @SerializedName("CVM_RES")
    private String CVMRes;
    @Getter @Setter
    @Expose @SerializedName("IAPPD")
    private String issuerAppData;
    @Getter @Setter
    @Expose @SerializedName("RND")
    private String RND;
    @Getter @Setter
    @Expose @SerializedName("TERM_CAPS")
    private String termCaps;
    @Getter @Setter
    @Expose @SerializedName("TERM_TYPE")
    private String termType;
    @Getter @Setter
    @Expose @SerializedName("TRX_DATE")
    private String trxDate;
    @Getter @Setter
    @Expose @SerializedName("TSI")
    private String TSI;
    @Getter @Setter
    @Expose @SerializedName("TVR")
    private String TVR;
    @Getter @Setter
    @Expose @SerializedName("T_CNTRY")
    private String termCountry;
    @Getter @Setter
    @Expose @SerializedName("TRX_TIME")
    private String trxTime;
    @Getter @Setter
    @Expose @SerializedName("PINBLOCK")
    private String pinBlock;
    @Getter @Setter
    @Expose @SerializedName("KSN")
    private String KSN;
    @Getter @Setter
    @Expose @SerializedName("KVR")
    private String KVR;
    @Getter @Setter
    @Expose @SerializedName("CDAR")
    private String CDAR;
    @Getter @Setter
    @Expose @SerializedName("AMT_OTHER")
    private String amountOther;
    @Getter @Setter
    @Expose @SerializedName("RC")
    private String respCode;

    /**
     * Passes the source to Message's copy constructor, then copies each field of this class; the
     * fields are immutable Strings, so sharing the references keeps the copy independent.
     */
    public BeginEmvTransactionMessage(BeginEmvTransactionMessage message) {
        super(message);

        // With a null source every field of this class stays null.
        if (message == null) {
            return;
        }

        this.AC1 = message.AC1;
        this.ATC = message.ATC;
        this.CID1 = message.CID1;
        this.CVMRes = message.CVMRes;
        this.issuerAppData = message.issuerAppData;
        this.RND = message.RND;
        this.termCaps = message.termCaps;
        this.termType = message.termType;
        this.trxDate = message.trxDate;
        this.TSI = message.TSI;
        this.TVR = message.TVR;
        this.termCountry = message.termCountry;
        this.trxTime = message.trxTime;
        this.pinBlock = message.pinBlock;
        this.KSN = message.KSN;
        this.KVR = message.KVR;
        this.CDAR = message.CDAR;
        this.amountOther = message.amountOther;
        this.respCode = message.respCode;
    }

    /**
     * Lists trxTime before TSI, unlike the field order, and shows no Message state because
     * super.toString() is not called.
     */
    @Override
    public String toString() {
        return "BeginEmvTransactionMessage(AC1=" + getAC1() + ", ATC=" + getATC() + ", CID1=" + getCID1()
                + ", CVMRes=" + getCVMRes() + ", issuerAppData=" + getIssuerAppData() + ", RND=" + getRND()
                + ", termCaps=" + getTermCaps() + ", termType=" + getTermType() + ", trxDate=" + getTrxDate()
                + ", trxTime=" + getTrxTime() + ", TSI=" + getTSI() + ", TVR=" + getTVR()
                + ", termCountry=" + getTermCountry() + ", pinBlock=" + getPinBlock() + ", KSN=" + getKSN()
                + ", KVR=" + getKVR() + ", CDAR=" + getCDAR() + ", amountOther=" + getAmountOther()
                + ", respCode=" + getRespCode() + ")";
    }

    /**
     * The result is typed as Message, so callers must cast it to reach the EMV getters.
     */
    @Override
    public Message copy() {
        return new BeginEmvTransactionMessage(this);
    }
}
