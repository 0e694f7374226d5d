/*
 * Carries no fields of its own, so copying duplicates only what Message's copy constructor copies.
 */
package com.sdk.common.messages.terminal;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ConfigureMessage extends Message {
    public ConfigureMessage(ConfigureMessage message) {
        super(message);
    }

    @Override
    public Message copy() {
        return new ConfigureMessage(this);
    }
}
