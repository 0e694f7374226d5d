package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

/**
 * Message subtype with only the base fields that never reports an error.
 */
@NoArgsConstructor
public class UpdateSWMessage extends Message {
    public UpdateSWMessage(UpdateSWMessage message) {
        super(message);
    }

    /**
     * Returns false whatever errorCode holds, including null or non-"0" values.
     */
    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public Message copy() {
        return new UpdateSWMessage(this);
    }
}
