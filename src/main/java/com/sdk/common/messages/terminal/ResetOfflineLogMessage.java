/*
 * Message that carries a log key check value under LK_KCV, copied by value in the copy constructor
 * along with the base fields.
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
public class ResetOfflineLogMessage extends Message {
    @SerializedName("LK_KCV")
    @Expose
    private String kcv;

    /**
     * A null source yields a message with every field null.
     */
    public ResetOfflineLogMessage(ResetOfflineLogMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        kcv = message.kcv;
    }

    @Override
    public Message copy() {
        return new ResetOfflineLogMessage(this);
    }
}
