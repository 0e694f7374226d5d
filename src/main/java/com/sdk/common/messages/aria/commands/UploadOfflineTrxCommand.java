/*
 * Answers an offline transaction upload request. It builds a message from database records
 * selected by the request's "from" value, then stamps it with the command id, terminal serial
 * number, an OK code and that same "from" value.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UploadOfflineTrxCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UploadOfflineTrxMessage;

public class UploadOfflineTrxCommand extends Command<UploadOfflineTrxCommandDetails> {

    public UploadOfflineTrxCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        // The request's "from" value selects which stored transactions are collected. Its exact
        // meaning depends on collectMessageFromDB.
        UploadOfflineTrxMessage uploadOfflineTrxMessage = UploadOfflineTrxMessage.collectMessageFromDB(getDetails().getFrom());

        uploadOfflineTrxMessage.setCommandId(details.getCommandId());
        uploadOfflineTrxMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        uploadOfflineTrxMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        // Echoes "from" back into the reply so the receiver can match the returned batch to its
        // request.
        uploadOfflineTrxMessage.setFrom(details.getFrom());

        // Reset only on the normal path. An exception thrown while collecting would skip it.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return uploadOfflineTrxMessage;
    }

    @Override
    public UploadOfflineTrxCommand copy() {
        return new UploadOfflineTrxCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000L;
    }
}
