/*
 * Message subtype with no fields of its own; copy() duplicates it through the base copy
 * constructor.
 */
package com.sdk.common.messages.terminal;

public class LogSaveTrxMessage extends Message {

    public LogSaveTrxMessage() {
    }

    public LogSaveTrxMessage(LogSaveTrxMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new LogSaveTrxMessage(this);
    }
}
