/*
 * Candidate application entry that converts to and from a fixed 92-byte layout and crosses Binder
 * as that single byte array. toBytes packs the AID, label, preferred name and display name into
 * fixed slots, then the priority, the confirm flag and the reserved bytes. fromBytes reads the
 * same slots back. The parcel constructor simply passes the received array to fromBytes.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

/**
 * EMV候选应用列表项
 */
public class EmvCandidateItem extends BaseStruct implements Parcelable {
    private byte[] aucAID = new byte[0];
    private byte[] aucAppLabel = new byte[0];
    private byte[] aucPreferAppName = new byte[0];
    private byte[] aucDisplayName = new byte[0];
    private byte ucPriority ;
    private byte ucNeedConfirm ;
    /**
     * Six reserved bytes fill the last slot of the layout; fromBytes replaces this with a new
     * 6-byte array whenever it gets past its length check.
     */
    private byte[] aucRFU = new byte[6];

    public EmvCandidateItem() {
    }

    private EmvCandidateItem(Parcel in) {
        fromBytes(in.createByteArray());
    }

    public EmvCandidateItem(byte[] buf) {
        fromBytes(buf);
    }
    /**
     *  将 Emv参数转为字节数组
     */
    public byte[] toBytes() {
        // Layout: AID 0-15 with its length at 16, label 17-32, preferred name 34-49, display name
        // 51-82, priority 84, confirm flag 85, reserved 86-91; bytes 33, 50 and 83 stay zero.
        byte[] param = new byte[92];
        int offset = 0;
        int size = 0;
        int minSize = 0;

        // each of the first four fields is followed by one byte; after the AID it holds the AID length
        minSize = 16;
        // Longer values are cut to the slot and shorter ones leave zero padding; e.g. a 7-byte AID
        // fills bytes 0-6, leaves 7-15 zero and stores 7 at byte 16. A null array here throws
        // NullPointerException.
        size = (aucAID.length > minSize) ? minSize : aucAID.length;
        System.arraycopy(aucAID, 0 , param, offset, size);
        param[offset + minSize] = (byte)size;
        offset += minSize + 1;

        minSize = 16;
        size = (aucAppLabel.length > minSize) ? minSize : aucAppLabel.length;
        System.arraycopy(aucAppLabel, 0 , param, offset, size);
        offset += minSize + 1;

        minSize = 16;
        size = (aucPreferAppName.length > minSize) ? minSize : aucPreferAppName.length;
        System.arraycopy(aucPreferAppName, 0 , param, offset, size);
        offset += minSize + 1;

        minSize = 32;
        size = (aucDisplayName.length > minSize) ? minSize : aucDisplayName.length;
        System.arraycopy(aucDisplayName, 0 , param, offset, size);
        offset += minSize + 1;

        size = 1;
        param[offset] = ucPriority;
        offset += size;

        size = 1;
        param[offset] = ucNeedConfirm;
        offset += size;

        minSize = 6;
        size = (aucRFU.length > minSize) ? minSize : aucRFU.length;
        System.arraycopy(aucRFU, 0 , param, offset, size);

        return param;
    }

    /**
     *  将字节数组转成Emv参数
     */
    public void fromBytes(byte[] param) {
        // Inputs shorter than 86 bytes, the size needed to reach the confirm flag, are ignored and
        // leave every field unchanged.
        if (param == null || param.length < 86) {
            return;
        }

        int unLen = 0;
        int offset = 0;
        int size = 0;

        size = 16;
        // The length byte is signed, so values of 128 and above read as negative and fail the
        // 0..16 test, as does anything over 16; in that case aucAID keeps its previous value.
        if (param[offset + size] >= 0 & param[offset + size] <=size) {
            unLen = (int)param[offset + size];
            aucAID = new byte[unLen];
            System.arraycopy(param, offset , aucAID, 0, unLen);
        }
        offset += size + 1;

        size = 16;
        // Slots are taken at full width, so the zero padding from toBytes comes back: a 5-byte
        // label returns as a 16-byte array.
        aucAppLabel = new byte[size];
        System.arraycopy(param, offset , aucAppLabel, 0, size);
        offset += size + 1;

        size = 16;
        aucPreferAppName = new byte[size];
        System.arraycopy(param, offset , aucPreferAppName, 0, size);
        offset += size + 1;

        size = 32;
        aucDisplayName = new byte[size];
        System.arraycopy(param, offset , aucDisplayName, 0, size);
        offset += size + 1;

        size = 1;
        ucPriority = param[offset];
        offset += size;

        size = 1;
        ucNeedConfirm = param[offset];
        offset += size;

        // Short inputs keep whatever reserved bytes they have; e.g. an 89-byte array copies 3
        // bytes from offset 86 and leaves the last 3 zero.
        if (param.length >= 92) {
            unLen = 6;
        } else {
            unLen = param.length - offset;
        }
        aucRFU = new byte[6];
        System.arraycopy(param, offset , aucRFU, 0, unLen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always writes the 92-byte form from toBytes, so the receiving side passes the length
        // check in fromBytes.
        dest.writeByteArray(toBytes());
    }

    public static final Creator<EmvCandidateItem> CREATOR = new Creator<EmvCandidateItem>() {
        @Override
        public EmvCandidateItem createFromParcel(Parcel in) {
            return new EmvCandidateItem(in);
        }

        @Override
        public EmvCandidateItem[] newArray(int size) {
            return new EmvCandidateItem[size];
        }
    };

    public byte[] getAucAID() {
        return aucAID;
    }

    public void setAucAID(byte[] aucAID) {
        this.aucAID = aucAID;
    }

    public byte[] getAucAppLabel() {
        return aucAppLabel;
    }

    public void setAucAppLabel(byte[] aucAppLabel) {
        this.aucAppLabel = aucAppLabel;
    }

    public byte[] getAucPreferAppName() {
        return aucPreferAppName;
    }

    public void setAucPreferAppName(byte[] aucPreferAppName) {
        this.aucPreferAppName = aucPreferAppName;
    }

    public byte[] getAucDisplayName() {
        return aucDisplayName;
    }

    public void setAucDisplayName(byte[] aucDisplayName) {
        this.aucDisplayName = aucDisplayName;
    }

    public byte getUcPriority() {
        return ucPriority;
    }

    public void setUcPriority(byte ucPriority) {
        this.ucPriority = ucPriority;
    }

    public byte getUcNeedConfirm() {
        return ucNeedConfirm;
    }

    public void setUcNeedConfirm(byte ucNeedConfirm) {
        this.ucNeedConfirm = ucNeedConfirm;
    }

    public byte[] getAucRFU() {
        return aucRFU;
    }

    public void setAucRFU(byte[] aucRFU) {
        this.aucRFU = aucRFU;
    }

}
