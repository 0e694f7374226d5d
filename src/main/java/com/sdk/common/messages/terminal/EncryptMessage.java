/*
 * Carries no fields of its own, so copying duplicates only Message's copy-constructor state.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class EncryptMessage extends Message {

    public EncryptMessage(EncryptMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new EncryptMessage(this);
    }
}
