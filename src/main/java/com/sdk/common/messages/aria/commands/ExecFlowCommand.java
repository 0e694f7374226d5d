/*
 * Stores the received flow details in the Room flow database and raises the flow flag in
 * preferences, then returns an empty ExecFlowMessage. No device or UI work happens here, and the
 * command state is held active only while both writes run.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPrefDatabase;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

public class ExecFlowCommand extends Command<ExecFlowCommandDetails> {
    public ExecFlowCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        // Saving comes first, so if it throws, the preferences flag is not raised.
        ExecFlowDatabase.getInstance().saveExecFlow(details);
        ExecFlowPrefDatabase.getInstance().setIsFlow(context, true);
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return new ExecFlowMessage();
    }

    @Override
    public ExecFlowCommand copy() {
        return new ExecFlowCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }
}
