/*
 * Command details for encryption, read by Gson from the DATA and VARIABLE keys. copy() goes
 * through the copying constructor, and the base fields are handled by super.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for encryption: the data and the name of the variable it is stored in.
 */
public class EncryptCommandDetails extends BaseCommandDetails {

    @SerializedName("DATA")
    @Expose
    private String data;

    @SerializedName("VARIABLE")
    @Expose
    private String variable;

    public EncryptCommandDetails(EncryptCommandDetails source) {
        super(source);
        this.data = source.data;
        this.variable = source.variable;
    }

    @Override
    public BaseCommandDetails copy() {
        return new EncryptCommandDetails(this);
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
