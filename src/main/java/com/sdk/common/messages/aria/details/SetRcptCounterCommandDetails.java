/*
 * Holds a receipt number string from the RCPT_NO key; it stays a String, so any numeric check or
 * conversion is up to callers.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetRcptCounterCommandDetails extends BaseCommandDetails {
    public SetRcptCounterCommandDetails(SetRcptCounterCommandDetails commandDetails) {
        super(commandDetails);
        this.rcptNo = commandDetails.rcptNo;
    }

    @Override
    public BaseCommandDetails copy() {
        return new SetRcptCounterCommandDetails(this);
    }

    @Expose
    @SerializedName(value = "RCPT_NO")
    private String rcptNo;


    public String getRcptNo() {
        return rcptNo;
    }

    /**
     * Accepts any string, including null, without checking it.
     */
    public void setRcptNo(String rcptNo) {
        this.rcptNo = rcptNo;
    }
}
