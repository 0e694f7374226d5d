/*
 * Holds the values sent to complete an EMV transaction: five string fields, plus CMD_ID,
 * OP_TIMEOUT and TARGET inherited from BaseCommandDetails, each written under its JSON key. copy
 * builds a new instance through the copy constructor, which has the base class copy the shared
 * fields before it copies the five declared here.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for EMV transaction complete.
 */
@SuppressWarnings("ALL")
public class CompleteEmvTrxCommandDetails extends BaseCommandDetails {
    @SerializedName("CID2")
    @Expose
    public String CID2;

    @SerializedName("RC")
    @Expose
    public String RC;

    @SerializedName("IAD")
    @Expose
    public String IAD;

    @SerializedName("AUTH_CODE")
    @Expose
    public String authCode;

    @SerializedName("SCR")
    @Expose
    public String SCR;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public CompleteEmvTrxCommandDetails(CompleteEmvTrxCommandDetails source) {
        // The base constructor accepts a null source, but the field reads below do not, so source
        // must not be null.
        super(source);

        this.CID2 = source.CID2;
        this.RC = source.RC;
        this.IAD = source.IAD;
        this.authCode = source.authCode;
        this.SCR = source.SCR;
    }

    public BaseCommandDetails copy() {
        return new CompleteEmvTrxCommandDetails(this);
    }

    public String getCID2() {
        return CID2;
    }

    public String getRC() {
        return RC;
    }

    public String getIAD() {
        return IAD;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getSCR() {
        return SCR;
    }
}
