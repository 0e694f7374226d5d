/*
 * Copies the details' data string, unchanged, into the set-variable entry named by the details'
 * variable, and returns a message carrying an OK error code, the command id and the terminal
 * serial number. Unlike the decrypt counterpart, the variable name is matched exactly as given,
 * with no wrapper stripping. The work is bracketed by setCurrentCommandState true and false on the
 * shared AbstractLogic instance.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EncryptCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.EncryptMessage;
import com.sdk.common.messages.terminal.Message;

public class EncryptCommand extends Command<EncryptCommandDetails> {

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        EncryptMessage message = new EncryptMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        String value = getDetails().getData();
        // With a null setVars list nothing is stored, yet the message still reports OK.
        if (getSetVars() != null) {
            boolean fFound = false;
            // Every entry with this name is updated, so duplicates all receive the value; a new
            // entry is appended only when none matched.
            for (int i = 0; i < getSetVars().size(); i++) {
                if (getSetVars().get(i).getVar().equals(getDetails().getVariable())) {
                    getSetVars().get(i).setValue(value);
                    fFound = true;
                }
            }
            if (!fFound) {
                getSetVars().add(new CommandAction.SetVar(getDetails().getVariable(), value));
            }
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public EncryptCommand copy() {
        return new EncryptCommand(this);
    }

    public EncryptCommand(Command command) {
        super(command);
    }

    public EncryptCommand() {
        super();
    }

    @Override
    public long getDefaultTimeout() {
        // 5 * 60 * 1000 = 300000 ms, five minutes.
        return 5 * 60 * 1000;
    }

    enum EncryptErrors implements ErrorCode {

        ENCRYPT_IS_NOT_SUCCESS(1);

        private final int code;

        EncryptErrors(int c) {
            code = c;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_ENCRYPT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Module value times 1000 plus the entry's value, e.g. a module value of 7 with value
            // 1 gives "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
