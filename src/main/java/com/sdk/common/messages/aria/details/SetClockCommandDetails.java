/*
 * Holds the TIME and DATE strings of a clock command exactly as received; nothing here parses or
 * checks them, so callers must interpret their format.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetClockCommandDetails extends BaseCommandDetails{

    @Expose
    @SerializedName("TIME")
    private final String time;

    @Expose
    @SerializedName("DATE")
    private final String date;

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    /**
     * Copies base state, then both strings by reference.
     */
    public SetClockCommandDetails(SetClockCommandDetails commandDetails) {
        super(commandDetails);
        this.time = commandDetails.time;
        this.date = commandDetails.date;
    }

    @Override
    public BaseCommandDetails copy() {
        return new SetClockCommandDetails(this);
    }
}
