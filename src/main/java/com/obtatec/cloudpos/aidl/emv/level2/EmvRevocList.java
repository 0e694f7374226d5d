/*
 * Pairs a 5-byte array, an int and a 3-byte array, and moves them through an Android Parcel in
 * that fixed order.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class EmvRevocList extends BaseStruct implements Parcelable {
    private byte[] ucRid = new byte[5];
    private int ucIndex;
    private byte[] ucCertSn = new byte[3];


    public EmvRevocList() {

    }
    /**
     * Reads into the preallocated 5-byte and 3-byte arrays, so readByteArray succeeds only when
     * the writer sent arrays of exactly those lengths. Fields must be read in the order
     * writeToParcel wrote them.
     */
    protected EmvRevocList(Parcel in) {
        in.readByteArray(ucRid);
        ucIndex = in.readInt();
        if (ucCertSn == null) {
            ucCertSn = new byte[3];
        }
        in.readByteArray(ucCertSn);
    }

    public static final Creator<EmvRevocList> CREATOR = new Creator<EmvRevocList>() {
        @Override
        public EmvRevocList createFromParcel(Parcel in) {
            return new EmvRevocList(in);
        }

        @Override
        public EmvRevocList[] newArray(int size) {
            return new EmvRevocList[size];
        }
    };

    /**
     * Stores the given arrays by reference with no length checks. To survive a Parcel round trip,
     * ucRid must be 5 bytes and ucCertSn must be 3 bytes.
     */
    public EmvRevocList(byte[] ucRid, int ucIndex, byte[] ucCertSn) {
        this.ucRid = ucRid;
        this.ucIndex = ucIndex;
        this.ucCertSn = ucCertSn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(ucRid);
        dest.writeInt(ucIndex);
        dest.writeByteArray(ucCertSn);
    }

    public byte[] getUcRid() {
        return ucRid;
    }

    public int getUcIndex() {
        return ucIndex;
    }

    public byte[] getUcCertSn() {
        return ucCertSn;
    }

    public void setUcRid(byte[] ucRid) {
        this.ucRid = ucRid;
    }

    public void setUcIndex(int ucIndex) {
        this.ucIndex = ucIndex;
    }

    public void setUcCertSn(byte[] ucCertSn) {
        this.ucCertSn = ucCertSn;
    }

}
