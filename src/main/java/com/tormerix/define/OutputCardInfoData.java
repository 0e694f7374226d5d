/*
 * Writes card data into the wrapped Intent under fixed extra keys. Setters return this so calls
 * chain, for example new OutputCardInfoData(i).setPAN(p).setCardSN(s).
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Card data read for the caller to confirm (PAN, track, expiry, card sequence number).
 */
public class OutputCardInfoData extends BaseDecoration {
    public static final String PAN = "pan";
    public static final String TRACK = "track";
    public static final String TRACK_HEX = "track_hex";
    public static final String EXPIRED_DATE = "expired_date";
    /**
     * Stored under "card_sn", while OutputQPBOCResult keeps its sequence number under
     * "card_seq_num".
     */
    public static final String CARD_SN = "card_sn";
    public static final String MASKED_PAN = "masked_pan";

    public OutputCardInfoData(Intent intent) {
        super(intent);
    }

    public OutputCardInfoData setPAN(String value) {
        // putExtra replaces any earlier value under the same key, so a second setPAN overwrites
        // the first.
        intent.putExtra(PAN, value);
        return this;
    }

    public OutputCardInfoData setTrack(String value) {
        intent.putExtra(TRACK, value);
        return this;
    }

    public OutputCardInfoData setTrackHexString(String value) {
        intent.putExtra(TRACK_HEX, value);
        return this;
    }

    public OutputCardInfoData setExpiredDate(String value) {
        intent.putExtra(EXPIRED_DATE, value);
        return this;
    }

    public OutputCardInfoData setCardSN(String value) {
        intent.putExtra(CARD_SN, value);
        return this;
    }

    public OutputCardInfoData setMaskedPAN(String value) {
        intent.putExtra(MASKED_PAN, value);
        return this;
    }
}
