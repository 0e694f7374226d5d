/*
 * Message subtype with no fields of its own; copy() duplicates it only through the base copy
 * constructor.
 */
package com.sdk.common.messages.terminal;

public class LocalReadCardMessage extends Message {

    public LocalReadCardMessage() {
    }

    public LocalReadCardMessage(LocalReadCardMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new LocalReadCardMessage(this);
    }
}
