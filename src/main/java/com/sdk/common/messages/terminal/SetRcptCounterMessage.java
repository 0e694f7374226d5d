/*
 * Message subtype with only the base fields; copy() uses the copy constructor.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SetRcptCounterMessage extends Message {

    public SetRcptCounterMessage(SetRcptCounterMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new SetRcptCounterMessage(this);
    }
}
