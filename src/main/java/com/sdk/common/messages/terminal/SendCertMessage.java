/*
 * Message that carries a device certificate, a CAD certificate and a salt as strings. The copy
 * constructor copies all three along with the base fields.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class SendCertMessage extends Message {
    @SerializedName("DEVICE_CERT")
    @Expose
    private String deviceCert;
    @SerializedName("CAD_CERT")
    @Expose
    private String cadCert;
    @SerializedName("SALT")
    @Expose
    private String salt;

    /**
     * A null source returns early, which leaves every field null.
     */
    public SendCertMessage(SendCertMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        cadCert = message.cadCert;
        deviceCert = message.deviceCert;
        salt = message.salt;
    }

    @Override
    public Message copy() {
        return new SendCertMessage(this);
    }
}
