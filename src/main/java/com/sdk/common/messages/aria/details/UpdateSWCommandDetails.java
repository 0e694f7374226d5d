/*
 * Holds a software update's file, version, hash and size strings, read from the FILE, VERSION,
 * HASH and SIZE keys, with getters only.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateSWCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName(value = "FILE")
    private String file;

    @Expose
    @SerializedName(value = "VERSION")
    private String version;

    @Expose
    @SerializedName(value = "HASH")
    private String hash;

    @Expose
    @SerializedName(value = "SIZE")
    private String size;

    public String getFile() {
        return file;
    }

    public String getHash() {
        return hash;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public UpdateSWCommandDetails(UpdateSWCommandDetails updateSWCommandDetails) {
        super(updateSWCommandDetails);

        // A null source is passed to the base constructor first and then leaves every field of
        // this class null; copy() always passes this, so the null path arises only when this
        // constructor is called directly with null.
        if(updateSWCommandDetails == null) {
            return;
        }

        this.file = updateSWCommandDetails.file;
        this.hash = updateSWCommandDetails.hash;
        this.size = updateSWCommandDetails.size;
        this.version = updateSWCommandDetails.version;
    }

    @Override
    public BaseCommandDetails copy() {
        return new UpdateSWCommandDetails(this);
    }
}
