package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Stop list type with its last update time, which is kept as a string in the JSON.
 */
public class StopList {
    @Expose
    @SerializedName("TYPE")
    private String type;
    @Expose
    @SerializedName("LAST_UPDATE")
    private String lastUpdate;

    /**
     * The time is stored in text form, so a null argument becomes the text "null".
     */
    public StopList(Long lastUpdate, String type) {
        this.lastUpdate = String.valueOf(lastUpdate);
        this.type = type;
    }

    /**
     * Parses the stored text back to a Long; the value is null when the field is null or holds the text "null".
     */
    public Long getLastUpdate() {
        return lastUpdate != null && !"null".equals(lastUpdate) ? Long.parseLong(lastUpdate) : null;
    }

    public String getType() {
        return type;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = String.valueOf(lastUpdate);
    }

    public void setType(String type) {
        this.type = type;
    }
}
