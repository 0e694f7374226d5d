/*
 * Command details for saving a transaction to the offline log; its fields are read by Gson as a
 * string-to-string map under the DATA key. copy() goes through the copying constructor, which
 * copies the map.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Details information for saving a transaction to the offline log: its fields by name.
 */
public class LogSaveTrxCommandDetails extends BaseCommandDetails {

    @SerializedName("DATA")
    @Expose
    private Map<String, String> data;

    public LogSaveTrxCommandDetails(LogSaveTrxCommandDetails source) {
        super(source);
        // The map is copied, so edits to the copy do not reach the source; null stays null.
        if (source.data != null) {
            // LinkedHashMap keeps the source's key order; the keys and values are Strings, so this
            // one-level copy is enough.
            this.data = new LinkedHashMap<>(source.data);
        }
    }

    @Override
    public BaseCommandDetails copy() {
        return new LogSaveTrxCommandDetails(this);
    }

    public Map<String, String> getData() {
        // Returns the live map, so edits made through it change these details.
        return data;
    }
}
