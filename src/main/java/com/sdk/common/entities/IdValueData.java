/*
 * Gson-bound pair read from the uppercase ID and VALUE keys. It has no setters, so its values come
 * from deserialization.
 */
package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item of a list the host sends with a transaction result: an id and its value.
 */
public class IdValueData {

    @Expose
    @SerializedName("ID")
    private String id;

    @Expose
    @SerializedName("VALUE")
    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Written out by hand in the same format that Lombok's @ToString uses.
        return "IdValueData(id=" + this.getId() + ", value=" + this.getValue() + ")";
    }
}
