/*
 * Command details that add one serialized value, FROM, to the base state; copy() passes it with
 * the base state to a new instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadOfflineTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FROM")
    private final String from;

    public UploadOfflineTrxCommandDetails(UploadOfflineTrxCommandDetails obj) {
        super(obj);
        this.from = obj.from;
    }

    @Override
    public BaseCommandDetails copy() {
        return new UploadOfflineTrxCommandDetails(this);
    }

    public String getFrom() {
        return from;
    }
}
