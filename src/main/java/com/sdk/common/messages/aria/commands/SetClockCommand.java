/*
 * Sets the terminal clock by passing the request's date and time values to
 * AbstractTerminal.setDateTime. It replies with the command id, the terminal serial and ERROR_OK,
 * inside the usual running-state flag.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.SetClockCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.SetClockMessage;

public class SetClockCommand extends Command<SetClockCommandDetails> {
    /**
     * Create from another command
     *
     * @param command command
     */
    public SetClockCommand(SetClockCommand command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        Message message = new SetClockMessage();

        SetClockCommandDetails data = (SetClockCommandDetails) details;

        message.setCommandId(details.getCommandId());
        ((SetClockMessage) message).setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Date and time are forwarded as received, with no parsing or range check here. Once
        // setDateTime returns, the reply always carries ERROR_OK.
        AbstractTerminal.getInstance().setDateTime(context, data.getDate(), data.getTime());

        ((SetClockMessage) message).setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }


    @Override
    public Command copy() {
        return new SetClockCommand(this);

    }
}
