/*
 * Carries no fields of its own, so copying duplicates only what Message's copy constructor copies.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class EcrResultMessage extends Message {

    public EcrResultMessage(EcrResultMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new EcrResultMessage(this);
    }
}
