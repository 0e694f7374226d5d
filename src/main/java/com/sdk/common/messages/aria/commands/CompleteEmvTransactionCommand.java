/*
 * Finishes an EMV transaction by passing the fields from the command details to a native ReadCard
 * routine, then stamps the returned message with the command id and terminal serial. Command state
 * is set to true on entry and to false before returning.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CompleteEmvTrxCommandDetails;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;
import com.sdk.common.messages.terminal.Message;

public class CompleteEmvTransactionCommand extends Command<CompleteEmvTrxCommandDetails> {
    static {
        System.loadLibrary("ReadCard");
    }

    private native CompleteEmvTransactionMessage CompleteTransaction(Context context, String CID2, String RC,
                                                                     String IAD, String authCode, String SCR);

    public CompleteEmvTransactionCommand(CompleteEmvTransactionCommand _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        // The native result is used directly and must not be null, because its setters are called
        // right after.
        CompleteEmvTransactionMessage message = CompleteTransaction(context, details.getCID2(), details.getRC(),
                details.getIAD(), details.getAuthCode(), details.getSCR());

        message.setCommandId(this.details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);

        return message;
    }

    @Override
    public Command copy() {
        return new CompleteEmvTransactionCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        // Returns 0 as the default timeout; the native call here takes no timeout argument.
        return 0;
    }
}
