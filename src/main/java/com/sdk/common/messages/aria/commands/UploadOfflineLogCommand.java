/*
 * Answers an offline-log upload request with a log message collected from the database, stamped
 * with the command id and the terminal serial number. Its error code is always OK.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UploadOfflineLogCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UploadOfflineLogMessage;

public class UploadOfflineLogCommand extends Command<UploadOfflineLogCommandDetails> {

    public UploadOfflineLogCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        // An empty message is the fallback kept when collecting from the database throws.
        UploadOfflineLogMessage uploadOfflineLogMessage = new UploadOfflineLogMessage();

        try {
            // A CryptoDeviceException from collection is swallowed, so the empty message above is
            // sent instead.
            uploadOfflineLogMessage = UploadOfflineLogMessage.getCollectLogMessageFromDB();
            uploadOfflineLogMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        } catch (CryptoDeviceException e) {
        }

        // Set again outside the try, so the code is ERROR_OK whether or not collection succeeded.
        uploadOfflineLogMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        uploadOfflineLogMessage.setCommandId(details.getCommandId());
        uploadOfflineLogMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Resets the running flag set at the start. There is no earlier return, so it is always
        // reached unless an unchecked exception escapes.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return uploadOfflineLogMessage;
    }

    @Override
    public UploadOfflineLogCommand copy() {
        return new UploadOfflineLogCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000L;
    }
}
