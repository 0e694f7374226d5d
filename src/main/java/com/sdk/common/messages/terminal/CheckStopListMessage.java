/*
 * Carries no fields of its own, so copying duplicates only what Message's copy constructor copies.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CheckStopListMessage extends Message {

    public CheckStopListMessage(CheckStopListMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new CheckStopListMessage(this);
    }
}
