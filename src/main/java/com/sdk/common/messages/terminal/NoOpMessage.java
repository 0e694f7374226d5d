/*
 * Message that carries a SET_VARS list of variable assignments in addition to the base fields.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class NoOpMessage extends Message {
    @SerializedName("SET_VARS")
    @Expose
    private List<CommandAction.SetVar> setVars;

    public NoOpMessage(NoOpMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        // Only the list reference is copied. The clone and the source share one list, so changing
        // its contents through either message shows in both.
        setVars = message.setVars;
    }

    @Override
    public Message copy() {
        return new NoOpMessage(this);
    }
}
