/*
 * Carries no fields of its own; the no-argument constructor builds a fresh instance, and copy()
 * duplicates only the base state.
 */
package com.sdk.common.messages.aria.details;

public class LocalReadCardCommandDetails extends BaseCommandDetails {
    public LocalReadCardCommandDetails(LocalReadCardCommandDetails commandDetails) {
        super(commandDetails);
    }

    public LocalReadCardCommandDetails() {

    }

    @Override
    public BaseCommandDetails copy() {
        return new LocalReadCardCommandDetails(this);
    }
}
