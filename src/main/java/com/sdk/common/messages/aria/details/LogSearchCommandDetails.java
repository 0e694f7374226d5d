/*
 * Command details for searching the offline log, read by Gson from the PARAM and VALUE keys.
 * copy() goes through the copying constructor, which copies the two strings and lets super handle
 * the base fields.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for searching the offline log: the field name and the value to find.
 */
public class LogSearchCommandDetails extends BaseCommandDetails {

    @SerializedName("PARAM")
    @Expose
    private String param;

    @SerializedName("VALUE")
    @Expose
    private String value;

    public LogSearchCommandDetails(LogSearchCommandDetails source) {
        super(source);
        this.param = source.param;
        this.value = source.value;
    }

    @Override
    public BaseCommandDetails copy() {
        return new LogSearchCommandDetails(this);
    }

    public String getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }
}
