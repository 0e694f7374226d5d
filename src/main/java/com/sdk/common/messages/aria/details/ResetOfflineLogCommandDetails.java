/*
 * Holds one string, lc, read from the LK JSON key, with a getter, a setter and a copy constructor
 * that passes it on.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetOfflineLogCommandDetails extends BaseCommandDetails {

    public ResetOfflineLogCommandDetails(ResetOfflineLogCommandDetails commandDetails) {
        super(commandDetails);
        this.lc = commandDetails.lc;
    }

    @Override
    public BaseCommandDetails copy() {
        return new ResetOfflineLogCommandDetails(this);
    }

    /**
     * The field name and its JSON key differ, so the JSON must use LK.
     */
    @Expose
    @SerializedName(value = "LK")
    private String lc;

    public String getLc() {
        return lc;
    }

    public void setLc(String lc) {
        this.lc = lc;
    }
}
