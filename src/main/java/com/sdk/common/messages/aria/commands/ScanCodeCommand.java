/*
 * Asks the operator to scan a code by showing form 180 with a 60000 timeout, captioned with the
 * request's message when there is one. The scanned text is returned URL-safe Base64-encoded in a
 * ScanCodeMessage, together with the form's error code and the request's secure flag. A missing or
 * empty result yields SCAN_CODE_ERROR instead.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Base64;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ScanCodeCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ScanCodeMessage;
import com.sdk.common.ui.FormResult;

import java.util.ArrayList;

public class ScanCodeCommand extends Command<ScanCodeCommandDetails> {
    /**
     * Constructor from another command
     *
     * @param command command
     */
    public ScanCodeCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        Message message = new ScanCodeMessage();

        message.setCommandId(details.getCommandId());
        ((ScanCodeMessage) message).setTerminalSN(AbstractTerminal.getInstance().getSN());



        ArrayList<Option> options = new ArrayList<>();
        // The caption option is added only when the details carry a message, and both its control
        // id and param id are "2".
        if (details.getMessage() != null)
            options.add(createOption("2", new Option.Params() {{
                setParamId("2");
                setValue((details).getMessage());
            }}));
        FormResult result = AbstractLogic.getInstance().showForm(180, options, 60000L);



        // A null result, a null value and an empty string all count as nothing scanned, and then
        // no data is set. Otherwise the text's bytes, in Android's default UTF-8, are encoded
        // without line breaks, with '-' and '_' in place of '+' and '/'.
        if (result == null || result.getValue() == null || result.getValue().isEmpty()) {
            ((ScanCodeMessage) message).setErrorCode(ScanCodeErrors.SCAN_CODE_ERROR.code());
        } else {
            ((ScanCodeMessage) message).setData(Base64.encodeToString(result.getValue().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            ((ScanCodeMessage) message).setErrorCode(result.getErrorCode());
        }

        ((ScanCodeMessage) message).setSecure(details.getSecure());
        // Clears the current ECR command. Unlike the other commands here, this one sets no
        // running-state flag.
        AbstractLogic.getInstance().setECRCommand(null);
        return message;
    }

    @Override
    public long getDefaultTimeout() {
        return 5 * 60 * 1000;
    }

    @Override
    public ScanCodeCommand copy() {
        return new ScanCodeCommand(this);
    }

    private static Option createOption(String id, Option.Params param) {
        Option option = new Option();
        option.setControlId(id);
        option.setParams(new ArrayList<Option.Params>() {{
            add(param);
        }});
        return option;
    }

    /**
     * Returns true unconditionally.
     */
    public boolean checkMAC() {
        return true;
    }

    enum ScanCodeErrors implements ErrorCode {
        SCAN_CODE_ERROR(1),;
        private final int code;

        ScanCodeErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_SCAN_CODE;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // The code is the module value times 1000 plus the entry's value, so SCAN_CODE_ERROR
            // is the module value × 1000 + 1.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
