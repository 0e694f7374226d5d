/*
 * Stores transaction log fields from the command's data map in the database, keyed by its TR_ID
 * entry, and replies with an empty ExecFlowMessage on each path. If a TR_ID row for that
 * transaction already exists with a value, only the TR_CANCELLED field is replaced; otherwise
 * every entry of the map is added.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LogSaveTrxCommandDetails;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;

public class LogSaveTrxCommand extends Command<LogSaveTrxCommandDetails> {

    public LogSaveTrxCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);


        if (((LogSaveTrxCommandDetails) getDetails()).getData() != null) {

            // A missing TR_ID gives null, and a non-String value throws and is swallowed, leaving
            // the empty string. Either case skips any database write.
            String trxId = "";
            try {
                trxId = (String) ((LogSaveTrxCommandDetails) getDetails()).getData().get("TR_ID");
            } catch (Exception e) {}

            if (trxId != null && !trxId.isEmpty()) {
                LogSaveData data = DatabaseService.getInstance().getService().logSaveDataDAO().getDataByNameAndTrxId("TR_ID", trxId);

                // For an existing row, the old TR_CANCELLED is removed before the new one is
                // added, so the new entry replaces the old. trCancelled is null when the map lacks
                // that key.
                if (data != null && data.getFieldValue() != null && !data.getFieldValue().isEmpty()) {
                    String trCancelled = (String) ((LogSaveTrxCommandDetails) getDetails()).getData().get("TR_CANCELLED");
                    DatabaseService.getInstance().getService().logSaveDataDAO().remove("TR_CANCELLED", trxId);
                    DatabaseService.getInstance().getService().logSaveDataDAO().add(new LogSaveData(trxId, "TR_CANCELLED", trCancelled));
                } else {
                    DatabaseService.getInstance().getService().logSaveDataDAO().addAll(LogSaveData.getLogSaveDataList(((LogSaveTrxCommandDetails) getDetails()).getData()));
                }
            }
        }

        ExecFlowMessage message = new ExecFlowMessage();

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public LogSaveTrxCommand copy() {
        return new LogSaveTrxCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }
}
