/*
 * Looks up a value in a stop list stored in the Room database and reports a hit through the error
 * code: ERROR_OK when nothing is found, FOUND_STOP_LIST when an entry exists. The details pick the
 * list type and the method. SHA256 hashes the data with MACUtils.calculateHash and queries by the
 * hex digest; STR_PREFIX passes the raw data to the DAO's prefix query.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CheckStopListCommandDetails;
import com.sdk.common.messages.terminal.CheckStopListMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.MACUtils;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

public class CheckStopListCommand extends Command<CheckStopListCommandDetails> {
    public CheckStopListCommand(Command _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        CheckStopListMessage message = new CheckStopListMessage();
        // Preset to OK so that only a found entry changes the result.
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        StopListsDAO stopListsDAO = DatabaseService.getInstance().getService().stopListsDAO();

        CheckStopListCommandDetails d = getDetails();
        CheckStopListCommandDetails.Method method = d.getMethod();
        String data = d.getData();
        String list = d.getList();

        // The method must not be null, because switching on a null enum throws
        // NullPointerException; any other method value leaves ERROR_OK.
        switch (method) {
            case SHA256:
                // The hash is converted to a hex string before the query, so a stored entry
                // matches only if it uses the same hex form.
                if (stopListsDAO.getByTypeAndHash(list, ByteUtils.bytesToHexString(MACUtils.calculateHash(data))) != null)
                    message.setErrorCode(CheckStopListErrors.FOUND_STOP_LIST.code());
                break;
            case STR_PREFIX:
                // The raw data string is passed; how a prefix counts as a match is decided by the
                // DAO query.
                if (stopListsDAO.getByTypeAndPrefix(list, data) != null)
                    message.setErrorCode(CheckStopListErrors.FOUND_STOP_LIST.code());
                break;
            default:
                break;
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return message;
    }

    @Override
    public CheckStopListCommand copy() {
        return new CheckStopListCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }

    /**
     * Error codes used only by this command; FOUND_STOP_LIST gives module value * 1000 + 1 as a
     * decimal string.
     */
    enum CheckStopListErrors implements ErrorCode {
        FOUND_STOP_LIST(1),
        ;

        private final int code;

        CheckStopListErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CHECK_STOP_LIST;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
