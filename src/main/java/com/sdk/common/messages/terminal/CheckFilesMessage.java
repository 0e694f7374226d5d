/*
 * Carries no fields of its own, so copying duplicates only what Message's copy constructor copies.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CheckFilesMessage extends Message {

    public CheckFilesMessage(CheckFilesMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new CheckFilesMessage(this);
    }
}
