/*
 * Writes the record count and each record into the wrapped Intent.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * The card's offline transaction log: how many records and each record (hex).
 */
public class OutputOfflineRecord extends BaseDecoration {
    public static final String RECORD_SIZE = "record_size";
    public static final String RECORD = "record_";

    public OutputOfflineRecord(Intent intent) {
        super(intent);
    }

    public OutputOfflineRecord setRecordSize(int size) {
        intent.putExtra(RECORD_SIZE, size);
        return this;
    }

    public OutputOfflineRecord addRecord(int index, String record) {
        // Each record gets its own key: index 0 writes "record_0". A reader can loop from 0 up to
        // the RECORD_SIZE value when indexes were filled without gaps.
        intent.putExtra(RECORD + index, record);
        return this;
    }
}
