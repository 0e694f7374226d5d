/*
 * Starts an EMV transaction through a native ReadCard routine and returns the resulting message,
 * stamped with the command id and terminal serial. When the crypto device has DUKPT enabled, the
 * current KSN is read before the native call, appended to any PIN block that comes back, and then
 * advanced. execute sets the command state to true on entry and to false just before it returns.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.BeginEmvTrxCommandDetails;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.ErrorForm;

public class BeginEmvTransactionCommand extends Command<BeginEmvTrxCommandDetails> {
    static {
        // Runs once when the class is initialized; if the native library is missing, class loading
        // fails before any command can run.
        System.loadLibrary("ReadCard");
    }

    private native BeginEmvTransactionMessage BeginTransaction(Context context, long timeout, String emvTrxType,
                                                               String amount, String amountOther,
                                                               String currency, String SPIN);

    public BeginEmvTransactionCommand(BeginEmvTransactionCommand _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        String emvTrxType = this.details.getEmvTrxType();
        String amount     = this.details.getAmount();
        String amountOther= this.details.getAmountOther();
        String currency   = this.details.getCurrency();
        String SPIN       = this.details.getSPIN();
        String  ksn       = null;
        ErrorCode errorCode = null;

        // A failed KSN read is shown in an ErrorForm and its error code is kept for the reply, but
        // the transaction still starts.
        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            try {
                ksn = AbstractTerminal.getInstance().getCryptoDevice().getKSNStr();
            } catch (CryptoDeviceException e) {
                errorCode = e.getErrorCode();
                new ErrorForm(e ,5000).show();
            }
        }

        com.sdk.common.messages.terminal.BeginEmvTransactionMessage message = null;
        message = BeginTransaction(context, this.getTimeout(), emvTrxType, amount, amountOther, currency, SPIN);

        // The DUKPT flag is checked again here. The KSN is appended only when a non-empty PIN
        // block came back; for example, PIN block "ABCD" with KSN "1234" becomes "ABCD1234".
        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            String pinBlock = message.getPinBlock();
            if (pinBlock != null && !pinBlock.isEmpty()) {
                message.setPinBlock(pinBlock + ksn);

                try {
                    // The KSN is advanced only after a PIN block has used it. A failure here goes
                    // into the message's error code, but an earlier KSN read error replaces it
                    // below.
                    AbstractTerminal.getInstance().getCryptoDevice().increaseKSN();
                } catch (CryptoDeviceException e) {
                    message.setErrorCode(e.getErrorCode().code());
                }
            }
        }

        message.setCommandId(this.details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Set last, so a KSN read failure takes precedence over any error code already in the
        // message.
        if (errorCode != null)
            message.setErrorCode(errorCode.code());

        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);

        return message;
    }

    @Override
    public Command copy() {
        return new BeginEmvTransactionCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        // Default timeout for this command, lower than the 300000 that the offline begin and check
        // commands return.
        return 45000;
    }
}
