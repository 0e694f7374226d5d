/*
 * Shows a numbered form with the command's options and turns the user's answer into an
 * ExecFormMessage. The reply is pre-filled with the command id, the serial number and the paper
 * state. A DK key is stored first when one is given, and a melody is started before the form
 * opens. showForm blocks until it returns a FormResult, which is mapped to one of three replies: a
 * timeout error, the form's own error code with at most one result entry, or error "1" when no
 * result comes back.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.utils.HexUtils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFormCommandDetails;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.MelodyHelper;

import java.util.ArrayList;
import java.util.List;

public class ExecFormCommand extends Command<ExecFormCommandDetails> {
    public ExecFormCommand(ExecFormCommand command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        long timeout = getTimeout();
        List<Option> commandOptionList = details.getCommandOptionList();
        ExecFormMessage message = new ExecFormMessage();
        message.setCommandId(details.getCommandId());
        message.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        int formId = -1;
        try {
            // A non-numeric or null form id is only logged. formId then stays at -1, and that
            // value is still passed to showForm.
            formId = Integer.parseInt(details.getFormId());
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        if (details.getDK() != null) {
            try {
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(HexUtils.hexStringToByteArray(details.getDK()));
            } catch (CryptoDeviceException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                // A failed DK save shows an error form for 5000 and ends the command with the
                // device error code, so no melody or form follows.
                ErrorForm ef = new ErrorForm(e, 5000);
                ef.show();
                message.setErrorCode(e.getErrorCode().code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return message;
            }
        }

        // Включить воспроизведение
        if (details.getMelody() != null) {
            MelodyHelper.onPlay(details.getMelody(), context);
        }

        FormResult formResult = AbstractLogic.getInstance().showForm(formId, commandOptionList, timeout);
        if (formResult != null) {
            // A timed-out form reports ERROR_USER_TIMEOUT, and no results list is set on the
            // reply.
            if (formResult.isExpiredTimeout()) {
                message.setErrorCode(ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code());
            } else {
                message.setErrorCode(formResult.getErrorCode());
                ExecFormMessage.Result temp = new ExecFormMessage.Result();
                List<ExecFormMessage.Result> resultsList = new ArrayList<>();

                String resultId = formResult.getIdControl();
                // A result entry is added only when the control id is non-empty and the value is
                // non-null. Otherwise the reply carries an empty results list rather than a null
                // one.
                if (resultId != null && formResult.getValue() != null && !resultId.isEmpty()) {
                    temp.setResultId(formResult.getIdControl());
                    temp.setResultValue(formResult.getValue());
                    temp.setResultSecure(formResult.isSecure() ? "1" : "0");
                    resultsList.add(temp);
                }
                message.setResultsList(resultsList);
            }
        } else {
            message.setErrorCode("1");
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public Command copy() {
        return new ExecFormCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 30000;
    }
}
