/*
 * Holds a set of one-byte settings plus 13 reserved bytes, and converts them to and from a fixed
 * 40-byte array that also serves as the Parcel form. getBytes writes the settings at offsets 0-26
 * in declaration order and puts the reserved bytes at 27-39. fromBytes reads the same offsets
 * back, so the two methods must change together. writeToParcel sends the getBytes result, and the
 * Parcel constructor reads 40 bytes and passes them to fromBytes, so every Parcel round trip goes
 * through this byte layout.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

public class EmvKernelConfig implements Parcelable {
    /**
     * Each b-prefixed field is one raw byte. Its offset in the 40-byte layout follows declaration
     * order, from 0 for this field to 26 for bTerminalSupportAccountTypeSelection.
     */
    private byte bPSE;
    private byte bCardHolderConfirm;
    private byte bPreferredDisplayOrder;
    private byte bLanguateSelect;
    private byte bRevocationOfIssuerPublicKey;
    private byte bDefaultDDOL;
    private byte bBypassPINEntry;
    private byte bSubBypassPINEntry;
    private byte bGetdataForPINTryCounter;
    private byte bFloorLimitCheck;
    private byte bRandomTransSelection;
    private byte bVelocityCheck;
    private byte bTransactionLog;
    private byte bExceptionFile;
    private byte bTerminalActionCode;
    private byte bDefaultActionCodeMethod;
    private byte bTACIACDefaultSkipedWhenUnableToGoOnline;
    private byte bCDAFailureDetectedPriorTerminalActionAnalysis;
    private byte bCDAMethod;
    private byte bForcedOnline;
    private byte bForcedAcceptance;
    private byte bAdvices;
    private byte bIssuerReferral;
    private byte bBatchDataCapture;
    private byte bOnlineDataCapture;
    private byte bDefaultTDOL;
    private byte bTerminalSupportAccountTypeSelection;
    /**
     * This reserved tail is copied unchanged to offsets 27-39. Its length of 13 is what makes 27 +
     * 13 equal the fixed 40-byte size.
     */
    private byte[] aucRFU = new byte[13];


    /**
     * Leaves every setting and every reserved byte at 0.
     */
    public EmvKernelConfig() {
    }

    /**
     * Reads the array that writeToParcel wrote. Parcel.readByteArray needs the stored length to
     * equal this buffer's length, which holds because getBytes always returns 40 bytes.
     */
    protected EmvKernelConfig(Parcel in) {
        byte[] tempAIDParams = new byte[40];
        in.readByteArray(tempAIDParams);
        fromBytes(tempAIDParams);
    }

    /**
     * Follows the rules of fromBytes, so a null array or one shorter than 27 bytes gives an
     * all-zero config rather than an error.
     */
    public EmvKernelConfig(byte[] data) {
        this.fromBytes(data);
    }

    /**
     * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
     */
    public static final Creator<EmvKernelConfig> CREATOR = new Creator<EmvKernelConfig>() {
        @Override
        public EmvKernelConfig createFromParcel(Parcel in) {
            return new EmvKernelConfig(in);
        }

        @Override
        public EmvKernelConfig[] newArray(int size) {
            return new EmvKernelConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sends the whole layout as one length-prefixed byte array rather than field by field, so
        // the Parcel form and the raw array stay identical.
        byte[] bytes = getBytes();
        dest.writeByteArray(bytes);
    }

    /**
     * Overwrites fields only when the array holds at least the 27 setting bytes. Otherwise every
     * field keeps its current value and no error is raised. Bytes past offset 39 are ignored.
     */
    public void fromBytes(byte[] data) {
        if ((data != null) && (data.length >= 27)) {
            bPSE = data[0];
            bCardHolderConfirm = data[1];
            bPreferredDisplayOrder = data[2];
            bLanguateSelect = data[3];
            bRevocationOfIssuerPublicKey = data[4];
            bDefaultDDOL = data[5];
            bBypassPINEntry = data[6];
            bSubBypassPINEntry = data[7];
            bGetdataForPINTryCounter = data[8];
            bFloorLimitCheck = data[9];
            bRandomTransSelection = data[10];
            bVelocityCheck = data[11];
            bTransactionLog = data[12];
            bExceptionFile = data[13];

            bTerminalActionCode = data[14];
            bDefaultActionCodeMethod = data[15];
            bTACIACDefaultSkipedWhenUnableToGoOnline = data[16];
            bCDAFailureDetectedPriorTerminalActionAnalysis = data[17];
            bCDAMethod = data[18];
            bForcedOnline = data[19];
            bForcedAcceptance = data[20];

            bAdvices = data[21];
            bIssuerReferral = data[22];
            bBatchDataCapture = data[23];
            bOnlineDataCapture = data[24];
            bDefaultTDOL = data[25];
            bTerminalSupportAccountTypeSelection = data[26];
            // Copies as many reserved bytes as are present, up to 13. A 30-byte array gives 30 -
            // 27 = 3, filling aucRFU[0..2] and leaving aucRFU[3..12] as before. A 27-byte array
            // copies nothing, and 40 or more bytes copy all 13.
            int rfulen = ((data.length < 40) ? data.length - 27 : 13);
            System.arraycopy(data, 27, aucRFU, 0, rfulen);
        }
    }

    /**
     * Always builds a new 40-byte array. The offsets here must match fromBytes, or settings would
     * land in the wrong fields after each Parcel round trip.
     */
    public byte[] getBytes() {
        byte[] data = new byte[40];
        data[0] = bPSE;
        data[1] = bCardHolderConfirm;
        data[2] = bPreferredDisplayOrder;
        data[3] = bLanguateSelect;
        data[4] = bRevocationOfIssuerPublicKey;
        data[5] = bDefaultDDOL;
        data[6] = bBypassPINEntry;
        data[7] = bSubBypassPINEntry;
        data[8] = bGetdataForPINTryCounter;
        data[9] = bFloorLimitCheck;
        data[10] = bRandomTransSelection;
        data[11] = bVelocityCheck;
        data[12] = bTransactionLog;
        data[13] = bExceptionFile;

        data[14] = bTerminalActionCode;
        data[15] = bDefaultActionCodeMethod;
        data[16] = bTACIACDefaultSkipedWhenUnableToGoOnline;
        data[17] = bCDAFailureDetectedPriorTerminalActionAnalysis;
        data[18] = bCDAMethod;
        data[19] = bForcedOnline;
        data[20] = bForcedAcceptance;

        data[21] = bAdvices;
        data[22] = bIssuerReferral;
        data[23] = bBatchDataCapture;
        data[24] = bOnlineDataCapture;
        data[25] = bDefaultTDOL;
        data[26] = bTerminalSupportAccountTypeSelection;
        // Copies exactly 13 reserved bytes to offsets 27-39, so aucRFU must hold at least 13 bytes
        // when this runs.
        System.arraycopy(aucRFU, 0, data, 27, 13);
        return data;
    }

    /**
     * Each getter and setter below reads or replaces one setting byte with no range check. Any
     * value from -128 to 127 is stored as given and serialized unchanged.
     */
    public byte getbPSE() {
        return bPSE;
    }

    public void setbPSE(byte bPSE) {
        this.bPSE = bPSE;
    }

    public byte getbCardHolderConfirm() {
        return bCardHolderConfirm;
    }

    public void setbCardHolderConfirm(byte bCardHolderConfirm) {
        this.bCardHolderConfirm = bCardHolderConfirm;
    }

    public byte getbPreferredDisplayOrder() {
        return bPreferredDisplayOrder;
    }

    public void setbPreferredDisplayOrder(byte bPreferredDisplayOrder) {
        this.bPreferredDisplayOrder = bPreferredDisplayOrder;
    }

    public byte getbLanguateSelect() {
        return bLanguateSelect;
    }

    public void setbLanguateSelect(byte bLanguateSelect) {
        this.bLanguateSelect = bLanguateSelect;
    }

    public byte getbRevocationOfIssuerPublicKey() {
        return bRevocationOfIssuerPublicKey;
    }

    public void setbRevocationOfIssuerPublicKey(byte bRevocationOfIssuerPublicKey) {
        this.bRevocationOfIssuerPublicKey = bRevocationOfIssuerPublicKey;
    }

    public byte getbDefaultDDOL() {
        return bDefaultDDOL;
    }

    public void setbDefaultDDOL(byte bDefaultDDOL) {
        this.bDefaultDDOL = bDefaultDDOL;
    }

    public byte getbBypassPINEntry() {
        return bBypassPINEntry;
    }

    public void setbBypassPINEntry(byte bBypassPINEntry) {
        this.bBypassPINEntry = bBypassPINEntry;
    }

    public byte getbSubBypassPINEntry() {
        return bSubBypassPINEntry;
    }

    public void setbSubBypassPINEntry(byte bSubBypassPINEntry) {
        this.bSubBypassPINEntry = bSubBypassPINEntry;
    }

    public byte getbGetdataForPINTryCounter() {
        return bGetdataForPINTryCounter;
    }

    public void setbGetdataForPINTryCounter(byte bGetdataForPINTryCounter) {
        this.bGetdataForPINTryCounter = bGetdataForPINTryCounter;
    }

    public byte getbFloorLimitCheck() {
        return bFloorLimitCheck;
    }

    public void setbFloorLimitCheck(byte bFloorLimitCheck) {
        this.bFloorLimitCheck = bFloorLimitCheck;
    }

    public byte getbRandomTransSelection() {
        return bRandomTransSelection;
    }

    public void setbRandomTransSelection(byte bRandomTransSelection) {
        this.bRandomTransSelection = bRandomTransSelection;
    }

    public byte getbVelocityCheck() {
        return bVelocityCheck;
    }

    public void setbVelocityCheck(byte bVelocityCheck) {
        this.bVelocityCheck = bVelocityCheck;
    }

    public byte getbTransactionLog() {
        return bTransactionLog;
    }

    public void setbTransactionLog(byte bTransactionLog) {
        this.bTransactionLog = bTransactionLog;
    }

    public byte getbExceptionFile() {
        return bExceptionFile;
    }

    public void setbExceptionFile(byte bExceptionFile) {
        this.bExceptionFile = bExceptionFile;
    }

    public byte getbTerminalActionCode() {
        return bTerminalActionCode;
    }

    public void setbTerminalActionCode(byte bTerminalActionCode) {
        this.bTerminalActionCode = bTerminalActionCode;
    }

    public byte getbDefaultActionCodeMethod() {
        return bDefaultActionCodeMethod;
    }

    public void setbDefaultActionCodeMethod(byte bDefaultActionCodeMethod) {
        this.bDefaultActionCodeMethod = bDefaultActionCodeMethod;
    }

    public byte getbTACIACDefaultSkipedWhenUnableToGoOnline() {
        return bTACIACDefaultSkipedWhenUnableToGoOnline;
    }

    public void setbTACIACDefaultSkipedWhenUnableToGoOnline(byte bTACIACDefaultSkipedWhenUnableToGoOnline) {
        this.bTACIACDefaultSkipedWhenUnableToGoOnline = bTACIACDefaultSkipedWhenUnableToGoOnline;
    }

    public byte getbCDAFailureDetectedPriorTerminalActionAnalysis() {
        return bCDAFailureDetectedPriorTerminalActionAnalysis;
    }

    public void setbCDAFailureDetectedPriorTerminalActionAnalysis(byte bCDAFailureDetectedPriorTerminalActionAnalysis) {
        this.bCDAFailureDetectedPriorTerminalActionAnalysis = bCDAFailureDetectedPriorTerminalActionAnalysis;
    }

    public byte getbCDAMethod() {
        return bCDAMethod;
    }

    public void setbCDAMethod(byte bCDAMethod) {
        this.bCDAMethod = bCDAMethod;
    }

    public byte getbForcedOnline() {
        return bForcedOnline;
    }

    public void setbForcedOnline(byte bForcedOnline) {
        this.bForcedOnline = bForcedOnline;
    }

    public byte getbForcedAcceptance() {
        return bForcedAcceptance;
    }

    public void setbForcedAcceptance(byte bForcedAcceptance) {
        this.bForcedAcceptance = bForcedAcceptance;
    }

    public byte getbAdvices() {
        return bAdvices;
    }

    public void setbAdvices(byte bAdvices) {
        this.bAdvices = bAdvices;
    }

    public byte getbIssuerReferral() {
        return bIssuerReferral;
    }

    public void setbIssuerReferral(byte bIssuerReferral) {
        this.bIssuerReferral = bIssuerReferral;
    }

    public byte getbBatchDataCapture() {
        return bBatchDataCapture;
    }

    public void setbBatchDataCapture(byte bBatchDataCapture) {
        this.bBatchDataCapture = bBatchDataCapture;
    }

    public byte getbOnlineDataCapture() {
        return bOnlineDataCapture;
    }

    public void setbOnlineDataCapture(byte bOnlineDataCapture) {
        this.bOnlineDataCapture = bOnlineDataCapture;
    }

    public byte getbDefaultTDOL() {
        return bDefaultTDOL;
    }

    public void setbDefaultTDOL(byte bDefaultTDOL) {
        this.bDefaultTDOL = bDefaultTDOL;
    }

    public byte getbTerminalSupportAccountTypeSelection() {
        return bTerminalSupportAccountTypeSelection;
    }

    public void setbTerminalSupportAccountTypeSelection(byte bTerminalSupportAccountTypeSelection) {
        this.bTerminalSupportAccountTypeSelection = bTerminalSupportAccountTypeSelection;
    }

    /**
     * Returns the live array, not a copy, so writes into it appear in the next getBytes result.
     */
    public byte[] getAucRFU() {
        return aucRFU;
    }

    /**
     * Keeps the caller's array by reference. getBytes later reads its first 13 bytes, and
     * fromBytes writes into it.
     */
    public void setAucRFU(byte[] aucRFU) {
        this.aucRFU = aucRFU;
    }
}
