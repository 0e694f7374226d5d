/*
 * Holds three values from the MMAC, MPIN and SMAC JSON keys; they are final, read through getters,
 * and passed on unchanged by copy().
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKeysCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName(value = "MMAC")
    private final String MMAC;

    @Expose
    @SerializedName(value = "MPIN")
    private final String MPIN;

    @Expose
    @SerializedName(value = "SMAC")
    private final String SMAC;

    /**
     * Base state is copied first, then the three strings by reference.
     */
    public LoadKeysCommandDetails(LoadKeysCommandDetails details) {
        super(details);
        this.MMAC = details.MMAC;
        this.MPIN = details.MPIN;
        this.SMAC = details.SMAC;
    }

    public String getMMAC() {
        return MMAC;
    }

    public String getMPIN() {
        return MPIN;
    }

    public String getSMAC() {
        return SMAC;
    }

    @Override
    public BaseCommandDetails copy() {
        return new LoadKeysCommandDetails(this);
    }
}
