/*
 * Holds the encrypted value from the KLK key and its signature, both fixed after construction,
 * plus a salt that is set separately through its setter.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKLKCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("KLK")
    private final String encryptedKLK;

    @Expose
    @SerializedName("SIGNATURE")
    private final String signature;

    public String getEncryptedKLK() {
        return encryptedKLK;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Carries no Expose or SerializedName annotation, so a Gson instance that excludes unannotated
     * fields neither reads nor writes it.
     */
    private String salt;

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public LoadKLKCommandDetails(LoadKLKCommandDetails commandDetails) {
        super(commandDetails);
        this.encryptedKLK = commandDetails.encryptedKLK;
        this.signature = commandDetails.signature;
    }

    @Override
    public BaseCommandDetails copy() {
        return new LoadKLKCommandDetails(this);
    }
}
