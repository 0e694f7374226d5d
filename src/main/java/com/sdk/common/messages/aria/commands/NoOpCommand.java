/*
 * Answers a no-op command with a NoOpMessage that carries OK and the terminal serial number, and
 * does no other work. It echoes the command id when details are present, and it sets the command
 * state flag on entry and clears it before returning.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.NoOpCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.NoOpMessage;

public class NoOpCommand extends Command<NoOpCommandDetails> {

    public NoOpCommand(NoOpCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 45000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        NoOpMessage message = new NoOpMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Details may be null here; in that case the reply goes out without a command id.
        if (details != null) {
            message.setCommandId(details.getCommandId());
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return message;
    }

    @Override
    public Command copy() {
        return new NoOpCommand(this);
    }
}
