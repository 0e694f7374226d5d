/*
 * Carries no fields of its own, so copying duplicates only what Message's copy constructor copies.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CheckBinRangeMessage extends Message {

    public CheckBinRangeMessage(CheckBinRangeMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new CheckBinRangeMessage(this);
    }
}
