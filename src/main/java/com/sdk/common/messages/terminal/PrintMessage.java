/*
 * Message subtype with only the base fields, which are copied through the base copy constructor.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class PrintMessage extends Message {

    public PrintMessage(PrintMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new PrintMessage(this);
    }
}
