/*
 * Carries no fields of its own, so copying duplicates only Message's copy-constructor state.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ExecFlowMessage extends Message {
    public ExecFlowMessage(ExecFlowMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new ExecFlowMessage(this);
    }
}
