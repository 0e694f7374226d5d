/*
 * Starts a software download from the request's file, hash and size, then replies with a status
 * code. The status is read from SoftwareDownloader before start is called, so the reply shows the
 * earlier state unless there was none. A SUCCESS status is replaced by the terminal's install
 * state. UpdateSWError supplies the codes, each built as module value × 1000 + entry value.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.SoftwareDownloader;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UpdateSWCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UpdateSWMessage;

public class UpdateSWCommand extends Command<UpdateSWCommandDetails> {

    public enum UpdateSWError implements ErrorCode {
        /**
         * SUCCESS, DOWNLOAD_IN_QUEUE and ERROR_DOWNLOAD_RESTARTED all have value 0, so their
         * code() strings are identical.
         */
        SUCCESS(0),
        DOWNLOAD_IN_QUEUE(0),
        DOWNLOAD_IN_QUEUE_BUT_NOT_START(1),
        DOWNLOAD_IN_PROGRESS(2),
        ERROR_DOWNLOADED_INCORRECT_HASH(100),
        ERROR_DOWNLOADED_INCORRECT_FILE(101),
        ERROR_DOWNLOAD_RESTARTED(0);

        private final int code;

        UpdateSWError(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_UPGRADE_SW;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

        /**
         * Lookup by code
         *
         * @param eCode code
         * @return enum
         */
        static UpdateSWError lookup(int eCode) {
            // values() runs in declaration order, so lookup(0) returns SUCCESS and never the other
            // two value-0 entries. A value with no match gives null.
            for (UpdateSWError c : values()) {
                if (c.getValue() == eCode)
                    return c;
            }
            return null;
        }
    }

    /**
     * Constructor from another command
     *
     * @param command command
     */
    public UpdateSWCommand(UpdateSWCommand command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        Message message = new UpdateSWMessage();

        message.setCommandId(details.getCommandId());
        ((UpdateSWMessage) message).setTerminalSN(AbstractTerminal.getInstance().getSN());

        ErrorCode state = SoftwareDownloader.getInstance().getStatus();

        // start download
        SoftwareDownloader.getInstance().start(context, details.getFile(), details.getHash(), getSize());

        // The status is re-read only when none existed before start, and then it picks up whatever
        // start has set.
        if (state == null) {
            state = SoftwareDownloader.getInstance().getStatus();
        }

        // This is an identity check: only SUCCESS itself switches to the install state, not the
        // other value-0 entries.
        if (state == UpdateSWError.SUCCESS) {
            state = AbstractTerminal.getInstance().getInstallState();
        }

        ((UpdateSWMessage) message).setErrorCode(state.code());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    /**
     * Null or unparseable size text falls back to 0, so "2048" gives 2048 but "2 KB" gives 0.
     */
    private long getSize() {
        long size = 0;
        try {
            size = Long.parseLong(details.getSize());
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public Command copy() {
        return new UpdateSWCommand(this);
    }
}
