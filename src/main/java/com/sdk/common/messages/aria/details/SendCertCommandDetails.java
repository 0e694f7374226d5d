/*
 * Holds one certificate string from the CERTIFICATE key, fixed after construction and passed on by
 * copy().
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendCertCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("CERTIFICATE")
    private final String certificate;

    public String getCertificate() {
        return certificate;
    }

    public SendCertCommandDetails(SendCertCommandDetails commandDetails) {
        super(commandDetails);
        this.certificate = commandDetails.certificate;
    }

    @Override
    public BaseCommandDetails copy() {
        return new SendCertCommandDetails(this);
    }
}
