/*
 * Message subtype with only the base fields, copied through the base constructor.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SetClockMessage extends Message {
    public SetClockMessage(SetClockMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new SetClockMessage(this);
    }
}
