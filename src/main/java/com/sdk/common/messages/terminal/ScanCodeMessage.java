/*
 * Message holding the result of a code scan: the scanned DATA and a SECURE value, both plain
 * strings copied by the copy constructor.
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
public class ScanCodeMessage extends Message {
    @SerializedName("SECURE")
    @Expose
    private String secure;
    @SerializedName("DATA")
    @Expose
    private String data;

    /**
     * Both subtype fields are strings, so the copy is fully independent of the source.
     */
    public ScanCodeMessage(ScanCodeMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        secure = message.secure;
        data = message.data;
    }

    @Override
    public Message copy() {
        return new ScanCodeMessage(this);
    }
}
