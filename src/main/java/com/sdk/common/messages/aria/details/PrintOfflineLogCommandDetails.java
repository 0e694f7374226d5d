/*
 * Command details with one Gson-mapped field from the FROM JSON key and no accessors; copy() runs
 * the base copy constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintOfflineLogCommandDetails extends BaseCommandDetails {

    public PrintOfflineLogCommandDetails(PrintOfflineLogCommandDetails commandDetails) {
        super(commandDetails);
    }

    @Override
    public BaseCommandDetails copy() {
        return new PrintOfflineLogCommandDetails(this);
    }

    @Expose
    @SerializedName(value = "FROM")
    private String from;
}
