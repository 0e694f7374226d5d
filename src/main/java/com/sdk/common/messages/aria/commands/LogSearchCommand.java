/*
 * Finds a logged transaction by one field name and value, then copies all of its stored fields
 * into the command's set vars. The first lookup only identifies the transaction id, and the second
 * fetches every row with that id. The reply carries the command id, the serial number and either
 * OK or this module's LOG_NOT_FOUND code.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LogSearchCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.LogSearchMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.List;

public class LogSearchCommand extends Command<LogSearchCommandDetails> {

    public LogSearchCommand(Command command) {
        super(command);
    }

    enum LogSearchErrors implements ErrorCode {
        LOG_NOT_FOUND(1);

        private final int code;

        LogSearchErrors(int code) {
            this.code = code;
        }
        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_LOG_SEARCH;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Combines the module and local values as module * 1000 + value. For example, a module
            // value of 7 with LOG_NOT_FOUND gives the string "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        LogSearchMessage message = new LogSearchMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        LogSaveDataDAO dao = DatabaseService.getInstance().getService().logSaveDataDAO();

        LogSaveData logSaveData = dao.getDataByNameAndValue(getDetails().getParam(), getDetails().getValue());

        if (logSaveData != null) {
            List<CommandAction.SetVar> setVars = getSetVars();
            if (setVars == null){
                setVars = new ArrayList<>();
            }

            List<LogSaveData> logSaveDataList = dao.getDataByTrxId(logSaveData.getTrxId());

            for (LogSaveData item : logSaveDataList) {
                // Each field gets an LS_ prefix, so a stored TR_ID becomes LS_TR_ID. Existing set
                // vars are kept, and these are appended after them.
                setVars.add(new CommandAction.SetVar("LS_" + item.getFieldName(), item.getFieldValue()));
            }
            setSetVars(setVars);
            message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        } else {
            // The set vars are left untouched when no record matches.
            message.setErrorCode(LogSearchErrors.LOG_NOT_FOUND.code());
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return message;
    }

    @Override
    public LogSearchCommand copy() {
        return new LogSearchCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }
}
