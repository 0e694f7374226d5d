/*
 * Holds one stop-list hash update that Gson can map to and from JSON: the time of the last update,
 * plus the lists of entries added and removed. When Gson is set to require @Expose, only these
 * three fields are serialized, under the keys named in @SerializedName.
 */
package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StopListHashObject {

    @Expose
    @SerializedName("lastUpdate")
    private Long lastUpdate;
    @Expose
    @SerializedName("added")
    private List<String> added;
    @Expose
    @SerializedName("removed")
    private List<String> removed;

    /**
     * Stores the given references as they are, so null values are kept and the caller's lists are
     * shared, not copied.
     */
    public StopListHashObject(Long lastUpdate, List<String> added, List<String> removed) {
        this.lastUpdate = lastUpdate;
        this.added = added;
        this.removed = removed;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public List<String> getAdded() {
        return added;
    }

    public List<String> getRemoved() {
        return removed;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setAdded(List<String> added) {
        this.added = added;
    }

    public void setRemoved(List<String> removed) {
        this.removed = removed;
    }
}
