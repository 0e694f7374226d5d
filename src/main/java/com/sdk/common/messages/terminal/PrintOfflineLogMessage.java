/*
 * Message subtype with only the base fields; copy() builds a new instance through the copy
 * constructor.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class PrintOfflineLogMessage extends Message {
    public PrintOfflineLogMessage(PrintOfflineLogMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new PrintOfflineLogMessage(this);
    }
}
