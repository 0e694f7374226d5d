/*
 * Replies to a configure command with an ERROR_OK message carrying the command id and terminal
 * serial; it reads no other details and changes no settings.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ConfigureCommandDetails;
import com.sdk.common.messages.terminal.ConfigureMessage;
import com.sdk.common.messages.terminal.Message;

public class ConfigureCommand extends Command <ConfigureCommandDetails> {
    public ConfigureCommand(ConfigureCommand _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        ConfigureMessage message = new ConfigureMessage();

        // Success is reported unconditionally, since no step here checks a result.
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(this.details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Clears the running state set on entry before the reply is returned.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return message;
    }

    @Override
    public Command copy() {
        return new ConfigureCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        // Returns 0 as the default timeout, the same as CompleteEmvTransactionCommand.
        return 0;
    }
}
