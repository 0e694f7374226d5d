/*
 * Message that carries stop-list details under STOPLISTS. The details object is serialized as a
 * nested JSON value.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.details.UpdateStopListsCommandDetails;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class UpdateStopListsMessage extends Message {
    @SerializedName("STOPLISTS")
    @Expose
    private UpdateStopListsCommandDetails stopListsCommandDetails;

    public UpdateStopListsMessage(UpdateStopListsMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        // The clone and the source share the same details object, so changes to it show through
        // both messages.
        stopListsCommandDetails = message.stopListsCommandDetails;
    }

    @Override
    public Message copy() {
        return new UpdateStopListsMessage(this);
    }
}
