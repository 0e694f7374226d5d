/*
 * Carries no fields of its own, so copying duplicates only Message's copy-constructor state.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class FinishMessage extends Message {

    public FinishMessage(FinishMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new FinishMessage(this);
    }
}
