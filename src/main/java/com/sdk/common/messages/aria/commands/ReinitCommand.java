/*
 * Handles a reinit command by clearing the current command state and returning null in place of a
 * reply message.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ReinitCommandDetails;
import com.sdk.common.messages.terminal.Message;

public class ReinitCommand extends Command<ReinitCommandDetails> {

    public ReinitCommand(Command command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    @Override
    public Message execute(Context context) {
        // No call with true precedes this one here; only the clearing call is made.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return null;
    }

    @Override
    public Command copy() {
        return new ReinitCommand(this);
    }
}
