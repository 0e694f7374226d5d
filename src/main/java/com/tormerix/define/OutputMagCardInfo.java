/*
 * Builder over an Intent for swiped-card output: each setter puts one extra and returns this for
 * chaining.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * A swiped magnetic card: its tracks (and which were read), PAN, masked PAN, expiry date and service code.
 */
public class OutputMagCardInfo extends BaseDecoration {
    public static final String TRACKS = "tracks";
    public static final String HAS_TRACKS = "has_tracks";
    public static final String TRACK2 = "track2";
    public static final String TRACK3 = "track3";
    /**
     * These use the same "pan" and "masked_pan" keys as the other output classes, so a reader
     * fetches them the same way.
     */
    public static final String PAN = "pan";
    public static final String MASKED_PAN = "masked_pan";
    public static final String EXPIRED_DATE = "expired_date";
    public static final String SERVICE_CODE = "service_code";

    public OutputMagCardInfo(Intent intent) {
        super(intent);
    }

    public OutputMagCardInfo setTracks(String[] value) {
        // Stored as a String[] extra and read back with getStringArrayExtra. The HAS_TRACKS flags
        // are stored as a boolean[] extra and read with getBooleanArrayExtra.
        intent.putExtra(TRACKS, value);
        return this;
    }

    public OutputMagCardInfo setHasTracks(boolean[] value) {
        intent.putExtra(HAS_TRACKS, value);
        return this;
    }

    /**
     * Track 2 and track 3 go under their own keys, apart from the TRACKS array, and are present
     * only when these setters are called.
     */
    public OutputMagCardInfo setTrack2HexString(String value) {
        intent.putExtra(TRACK2, value);
        return this;
    }

    public OutputMagCardInfo setTrack3HexString(String value) {
        intent.putExtra(TRACK3, value);
        return this;
    }

    public OutputMagCardInfo setPAN(String value) {
        intent.putExtra(PAN, value);
        return this;
    }

    public OutputMagCardInfo setMaskedPAN(String value) {
        intent.putExtra(MASKED_PAN, value);
        return this;
    }

    public OutputMagCardInfo setExpiredDate(String value) {
        intent.putExtra(EXPIRED_DATE, value);
        return this;
    }

    public OutputMagCardInfo setServiceCode(String value) {
        intent.putExtra(SERVICE_CODE, value);
        return this;
    }
}
