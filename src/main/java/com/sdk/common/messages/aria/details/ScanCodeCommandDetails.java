/*
 * Holds a scan command's message, secure and DK values from the MESSAGE, SECURE and DK keys.
 * Lombok generates the setters, toString and a no-argument constructor, while the getters and the
 * copy constructor are written by hand.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@NoArgsConstructor
public class ScanCodeCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName(value = "MESSAGE")
    private String message;

    @Expose
    @SerializedName(value = "SECURE")
    private String secure;

    @Expose
    @SerializedName(value = "DK")
    private String dk;

    public String getMessage() {
        return message;
    }

    public String getSecure() {
        return secure;
    }

    public String getDk() {
        return dk;
    }

    public ScanCodeCommandDetails(ScanCodeCommandDetails commandDetails) {
        super(commandDetails);
        this.message = commandDetails.message;
        this.secure = commandDetails.secure;
        this.dk = commandDetails.dk;
    }

    @Override
    public ScanCodeCommandDetails copy() {
        return new ScanCodeCommandDetails(this);
    }
}
