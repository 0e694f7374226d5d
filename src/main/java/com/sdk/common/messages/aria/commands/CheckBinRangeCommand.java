/*
 * Checks whether a PAN falls inside any of the BIN ranges given in the command details. The
 * outcome is reported only as an error code: ERROR_OK on a match, otherwise
 * CHECK_BIN_IS_NOT_SUCCESS from the check-bin-range module. Values are compared as BigInteger, so
 * PANs too long for a long still compare numerically.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CheckBinRangeCommandDetails;
import com.sdk.common.messages.terminal.CheckBinRangeMessage;
import com.sdk.common.messages.terminal.Message;

import java.math.BigInteger;
import java.util.List;

public class CheckBinRangeCommand extends Command<CheckBinRangeCommandDetails> {
    public CheckBinRangeCommand(Command _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        CheckBinRangeMessage message = new CheckBinRangeMessage();

        if (checkRanges())
            message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        else
            message.setErrorCode(CheckBinRangeErrors.CHECK_BIN_IS_NOT_SUCCESS.code());

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    /**
     * Returns on the first matching range; an empty range list gives false.
     */
    private boolean checkRanges() {
        List<CheckBinRangeCommandDetails.Ranges> ranges = this.details.getRanges();
        String pan = this.details.getPan();

        for (CheckBinRangeCommandDetails.Ranges r : ranges) {
            if (checkRange(pan, r))
                return true;
        }
        return false;
    }

    /**
     * A range matches only if the PAN string has exactly the stated length and lies between low
     * and high, inclusive. PAN "4111111111111111" with length "16", low "4000000000000000" and
     * high "4999999999999999" matches, but the same PAN with length "19" does not. Every value is
     * parsed before the length test, so any non-numeric field throws NumberFormatException.
     */
    private boolean checkRange(String pan, CheckBinRangeCommandDetails.Ranges r) {
        BigInteger bigPan = new BigInteger(pan);
        int length    = Integer         .parseInt(r.getLength());
        BigInteger rangeBot = new BigInteger(r.getRangeLow());
        BigInteger rangeTop = new BigInteger(r.getRangeHigh());

        if (pan.length() != length)
            return false;

        if (bigPan.compareTo(rangeBot) < 0 || bigPan.compareTo(rangeTop) > 0)
            return false;

        return true;
    }

    @Override
    public CheckBinRangeCommand copy() {
        return new CheckBinRangeCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }

    /**
     * Error codes used only by this command; code() gives module value * 1000 + 1 for its single
     * failure.
     */
    enum CheckBinRangeErrors implements ErrorCode {

        CHECK_BIN_IS_NOT_SUCCESS(1),
        ;

        private final int code;

        CheckBinRangeErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_CHECK_BIN_RANGE;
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
