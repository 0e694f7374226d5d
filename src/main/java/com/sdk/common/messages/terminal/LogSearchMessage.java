/*
 * Message subtype with no fields of its own; copy() duplicates it through the base copy
 * constructor.
 */
package com.sdk.common.messages.terminal;

public class LogSearchMessage extends Message {

    public LogSearchMessage() {
    }

    public LogSearchMessage(LogSearchMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new LogSearchMessage(this);
    }
}
