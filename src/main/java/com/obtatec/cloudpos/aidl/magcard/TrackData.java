package com.obtatec.cloudpos.aidl.magcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The three tracks read from one magnetic stripe swipe; a track that was not read is "".
 */
public class TrackData implements Parcelable {
    private final String firstTrackData;
    private final String secondTrackData;
    private final String thirdTrackData;

    public TrackData(String firstTrackData, String secondTrackData, String thirdTrackData) {
        this.firstTrackData = firstTrackData == null ? "" : firstTrackData;
        this.secondTrackData = secondTrackData == null ? "" : secondTrackData;
        this.thirdTrackData = thirdTrackData == null ? "" : thirdTrackData;
    }

    public String getFirstTrackData() {
        return firstTrackData;
    }

    public String getSecondTrackData() {
        return secondTrackData;
    }

    public String getThirdTrackData() {
        return thirdTrackData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstTrackData);
        dest.writeString(secondTrackData);
        dest.writeString(thirdTrackData);
    }

    public static final Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel in) {
            return new TrackData(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };
}
