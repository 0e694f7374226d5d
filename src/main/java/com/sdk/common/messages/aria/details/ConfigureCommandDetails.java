package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for terminal configuration.
 */
@SuppressWarnings("ALL")
public class ConfigureCommandDetails extends BaseCommandDetails {
    @SerializedName("TID")
    @Expose
    private final String TID;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public ConfigureCommandDetails(ConfigureCommandDetails source) {
        super(source);
        // TID is final, so besides Gson this constructor is the only place it gets a value.
        this.TID = source.TID;
    }

    /**
     * Terminal identifier.
     */
    public String getTID() {
        return TID;
    }

    public BaseCommandDetails copy() {
        return new ConfigureCommandDetails(this);
    }
}
