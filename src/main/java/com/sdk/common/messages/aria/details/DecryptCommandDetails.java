/*
 * Command details for decryption, read by Gson from the DATA and VARIABLE keys. copy() goes
 * through the copying constructor, and the base fields are handled by super.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for decryption: the data and the name of the variable it is stored in.
 */
public class DecryptCommandDetails extends BaseCommandDetails {

    @SerializedName("DATA")
    @Expose
    private String data;

    @SerializedName("VARIABLE")
    @Expose
    private String variable;

    public DecryptCommandDetails(DecryptCommandDetails source) {
        super(source);
        this.data = source.data;
        this.variable = source.variable;
    }

    @Override
    public BaseCommandDetails copy() {
        return new DecryptCommandDetails(this);
    }

    public String getData() {
        return data;
    }

    public String getVariable() {
        return variable;
    }

    /**
     * Changes only this object, so a copy can be pointed at another variable while the source
     * keeps its own.
     */
    public void setVariable(String variable) {
        this.variable = variable;
    }
}
