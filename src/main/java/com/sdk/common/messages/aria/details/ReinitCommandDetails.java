/*
 * Holds no fields of its own; its constructor accepts any BaseCommandDetails and passes it to the
 * base copy constructor.
 */
package com.sdk.common.messages.aria.details;

public class ReinitCommandDetails extends BaseCommandDetails {
    public ReinitCommandDetails(BaseCommandDetails commandDetails) {
        super(commandDetails);
    }

    @Override
    public BaseCommandDetails copy() {
        return new ReinitCommandDetails(this);
    }
}
