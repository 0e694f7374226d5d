/*
 * Starts an offline transaction through a native ReadCard routine. The returned message is then
 * filled with the command id, the terminal serial, a new random UUID as the transaction id, and a
 * receipt number from ReceiptNumberDatabase. Set-vars carried by the native result are appended to
 * the command's own list. Command state is set to true on entry and to false before returning.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.BeginOfflineTrxCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;

import java.util.List;
import java.util.UUID;

public class BeginOfflineTrxCommand extends Command<BeginOfflineTrxCommandDetails> {
    static {
        System.loadLibrary("ReadCard");
    }

    private native BeginOfflineTrxMessage BeginOfflineTransaction(Context context, long timeout, String evmTrxType,
                                                                  String amt, String curr);

    public BeginOfflineTrxCommand(Command _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        String evmTrxType = this.details.getEvmTrxType();
        String amt        = this.details.getAmt();
        String curr       = this.details.getCurr();

        BeginOfflineTrxMessage message = BeginOfflineTransaction(context, this.getTimeout(), evmTrxType, amt, curr);

        message.setCommandId(this.details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // A new UUID is generated on every execution, so running the command again gives a
        // different transaction id.
        message.setTransactionId(UUID.randomUUID().toString());
        message.setRcptNo(ReceiptNumberDatabase.getInstance().getRcptNo(context));

        // Merging happens only when the command already has a list. The message's entries are
        // appended after the command's own, and the same list is stored back; if the command has
        // no list, the message's set-vars are not copied.
        if (getSetVars() != null) {
            List<CommandAction.SetVar> setVars = getSetVars();
            List<CommandAction.SetVar> messageSetVars = message.getSetVars();
            if (messageSetVars != null && !messageSetVars.isEmpty())
                setVars.addAll(messageSetVars);
            setSetVars(setVars);
        }

        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);

        return message;
    }

    @Override
    public BeginOfflineTrxCommand copy() {
        return new BeginOfflineTrxCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }
}
