/*
 * Message subtype with no fields of its own; copy() duplicates it through the base copy
 * constructor.
 */
package com.sdk.common.messages.terminal;

public class LoadKeysMessage extends Message {

    public LoadKeysMessage() {
    }

    public LoadKeysMessage(LoadKeysMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new LoadKeysMessage(this);
    }
}
