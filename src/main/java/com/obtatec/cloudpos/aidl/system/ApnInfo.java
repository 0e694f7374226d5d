package com.obtatec.cloudpos.aidl.system;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One access point name as AidlSystem.setAPN stores it and getAPNList returns it. The fields
 * travel in declaration order.
 */
public class ApnInfo implements Parcelable {
    private final String name;
    private final String apn;
    private final String mcc;
    private final String mnc;

    public ApnInfo(String name, String apn, String mcc, String mnc) {
        this.name = name;
        this.apn = apn;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getName() {
        return name;
    }

    public String getApn() {
        return apn;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(apn);
        dest.writeString(mcc);
        dest.writeString(mnc);
    }

    public static final Creator<ApnInfo> CREATOR = new Creator<ApnInfo>() {
        @Override
        public ApnInfo createFromParcel(Parcel in) {
            return new ApnInfo(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ApnInfo[] newArray(int size) {
            return new ApnInfo[size];
        }
    };
}
