/*
 * Copies the details' data string, unchanged, into the set-variable entry named by the details'
 * variable, and returns a message carrying an OK error code, the command id and the terminal
 * serial number. Before matching, the variable name loses its wrapper if ShieldHelper reports
 * percent or sharp marks in it. The work is bracketed by setCurrentCommandState true and false on
 * the shared AbstractLogic instance. The nested enum builds this module's numeric error codes.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.DecryptCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.DecryptMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

public class DecryptCommand extends Command<DecryptCommandDetails> {

    @Override
    public Message execute(Context context) {
        // Marks this command as running; there is no early return, so the false call at the end
        // follows unless an exception is thrown.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        DecryptMessage message = new DecryptMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        String value = getDetails().getData();
        // Matching below uses exact equals, so the name is unwrapped first to compare against
        // names stored without the wrapper.
        if(ShieldHelper.havePercents(getDetails().getVariable()) || ShieldHelper.haveSharp(getDetails().getVariable())){
            getDetails().setVariable(ShieldHelper.clearWrapper(getDetails().getVariable()));
        }
        // With a null setVars list nothing is stored, yet the message still reports OK.
        if (getSetVars() != null) {
            boolean fFound = false;
            // Every entry with this name gets the value, not only the first; a new entry is
            // appended only when none matched.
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
    public DecryptCommand copy() {
        return new DecryptCommand(this);
    }

    public DecryptCommand(Command command) {
        super(command);
    }

    public DecryptCommand() {
        super();
    }

    @Override
    public long getDefaultTimeout() {
        // 5 * 60 * 1000 = 300000 ms, five minutes.
        return 5 * 60 * 1000;
    }

    enum DecryptErrors implements ErrorCode {

        DECRYPT_IS_NOT_SUCCESS(1);

        private final int code;

        DecryptErrors(int c) {
            code = c;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_DECRYPT;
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
