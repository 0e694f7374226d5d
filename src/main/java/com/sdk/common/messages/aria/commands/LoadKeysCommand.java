/*
 * Loads up to three hex-encoded keys from the command details into the terminal's crypto device.
 * It replies with a LoadKeysMessage that carries an error code, the command id and the terminal
 * serial number. After the keys are written, and unless running as tap-to-phone, it recomputes the
 * MAC of each command held in RetrospectiveCommandsStorage and compares it with the MAC stored
 * with it. A mismatch or a crypto failure becomes the reply's error code and clears the keys, and
 * the storage is emptied whether that check passes or fails.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.MacException;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LoadKeysCommandDetails;
import com.sdk.common.messages.terminal.LoadKeysMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.CommandMac;
import com.sdk.common.services.RetrospectiveCommandsStorage;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.KeysUtils;
import com.sdk.common.utils.MACUtils;

import java.util.Map;
import java.util.Set;

public class LoadKeysCommand extends Command<LoadKeysCommandDetails> {


    public LoadKeysCommand(LoadKeysCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        LoadKeysMessage message = new LoadKeysMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        // The saves run in the order MMAC, MPIN, SMAC, and each is skipped when its detail is
        // null. A CryptoDeviceException stops the remaining saves, so after an MPIN failure the
        // SMAC is not saved.
        try {
            if (details.getMMAC() != null) {
                byte[] mmac = ByteUtils.hexStringToByteArray(details.getMMAC());
                AbstractTerminal.getInstance().getCryptoDevice().saveMMAC(mmac);
            }

            if (details.getMPIN() != null) {
                byte[] mpin = ByteUtils.hexStringToByteArray(details.getMPIN());
                AbstractTerminal.getInstance().getCryptoDevice().saveMPIN(mpin);
            }

            if (details.getSMAC() != null) {
                byte[] smac = ByteUtils.hexStringToByteArray(details.getSMAC());
                AbstractTerminal.getInstance().getCryptoDevice().saveSMAC(smac);
            }
        } catch (CryptoDeviceException exc) {
            message.setErrorCode(exc.getErrorCode().code());
            new ErrorForm(exc, 5000).show();
        }

        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // This check runs even after a failed key save, and a failure here replaces the earlier
        // error code with its own.
        if (!AbstractLogic.isTap2Phone()) {
            try {
                checkRetrospectiveCommands();
            } catch (CryptoDeviceException | MacException exception) {
                Logger.instance().e(TAG, "Retrospective mac calculation is fail");
                message.setErrorCode(exception instanceof CryptoDeviceException
                        ? ((CryptoDeviceException) exception).getErrorCode().code()
                        : ErrorCode.CommonErrors.ERROR_INVALID_ARG.code());
                KeysUtils.clearKeys(context);
            } finally {
                // The storage is cleared whether the check passes or throws, so the same stored
                // commands are not checked again by a later load.
                RetrospectiveCommandsStorage.clear();
            }
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return message;
    }

    @Override
    public Command copy() {
        return new LoadKeysCommand(this);
    }

    // Verifies the MACs of commands received before the keys were loaded
    private void checkRetrospectiveCommands() throws CryptoDeviceException, MacException {
        // An entry with no value or no stored MAC is skipped, and an empty storage passes. The
        // first stored MAC that differs from the recomputed one, compared as exact strings, ends
        // the loop with ERROR_INVALID_ARG.
        Set<Map.Entry<String, CommandMac>> set = RetrospectiveCommandsStorage.getCommands().entrySet();
        for (Map.Entry<String, CommandMac> entry : set) {
            if (entry.getValue() != null && entry.getValue().getMac() != null) {
                String mac = MACUtils.calculateMAC(entry.getValue().getJson());
                if (!entry.getValue().getMac().equals(mac)) {
                    throw new MacException(ErrorCode.CommonErrors.ERROR_INVALID_ARG);
                }
            }
        }
    }
}
