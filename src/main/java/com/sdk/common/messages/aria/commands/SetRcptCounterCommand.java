/*
 * Sets the receipt counter by storing the request's value in ReceiptNumberDatabase. It replies
 * with ERROR_OK, the command id and the terminal serial, between setting and clearing the
 * running-state flag.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.SetRcptCounterCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.SetRcptCounterMessage;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;

public class SetRcptCounterCommand extends Command<SetRcptCounterCommandDetails> {
    /**
     * Constructor from another command
     *
     * @param command command
     */
    public SetRcptCounterCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        Message message = new SetRcptCounterMessage();


        // The value is stored as given, with no check here. This is the same counter that
        // ResetOfflineLogCommand resets to "1".
        ReceiptNumberDatabase.getInstance().setRcptNo(context, getDetails().getRcptNo());
        ((SetRcptCounterMessage) message).setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());

        message.setCommandId(details.getCommandId());
        ((SetRcptCounterMessage) message).setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public long getDefaultTimeout() {
        // 5 × 60 × 1000 = 300000, the same value ResetOfflineLogCommand returns.
        return 5 * 60 * 1000;
    }


    @Override
    public SetRcptCounterCommand copy() {
        return new SetRcptCounterCommand(this);
    }
}
