/*
 * Collects a PIN through the native ReadCard library and returns it in an EnterPinMessage. Before
 * the prompt it may store a DK key on the crypto device, reads the current KSN when DUKPT is on,
 * and decrypts a Base64 PAN for the native call. After the prompt, a non-empty PIN block gets the
 * KSN appended and the device KSN is advanced. The command state is set active on entry and
 * inactive on every return, including the early error returns.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Base64;

import com.torrovik.asap.utils.HexUtils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EnterPinCommandDetails;
import com.sdk.common.messages.terminal.EnterPinMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ReadCardMessage;

public class EnterPinCommand extends Command<EnterPinCommandDetails> {
    static {
        System.loadLibrary("ReadCard");
    }

    public EnterPinCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        EnterPinMessage message;
        String mKsn = null;
        ErrorCode errCode = null;
        String panIn = null;

        try {
            boolean isUseKsn = AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT();
            if (isUseKsn) {
                // The KSN is read before the PIN block is built, and increaseKSN runs only
                // afterwards. The value appended to the block is therefore the one that was
                // current for this PIN.
                mKsn = AbstractTerminal.getInstance().getCryptoDevice().getKSNStr();
            }

            if (details.getDk() != null) {
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(HexUtils.hexStringToByteArray(details.getDk()));
            }

            if (details.getEncryptedPan() != null) {
                byte[] encryptedPinData = Base64.decode(details.getEncryptedPan(), Base64.NO_WRAP);
                byte[] decryptData = AbstractTerminal.getInstance().getCryptoDevice().decryptData(encryptedPinData);
                panIn = new String(decryptData);
                // Every 'F' character is dropped from the decrypted text, so a decrypted value
                // such as 1234FFFF reaches the native call as 1234.
                panIn = panIn.replaceAll("F", "");
            }
        } catch (CryptoDeviceException ex) {
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            // Crypto failures keep the device's own error code, while any other failure here, such
            // as bad Base64 or hex, is reported as ERROR_INVALID_ARG. Both error replies are
            // ReadCardMessage instances built by getErrorMessage.
            return getErrorMessage(ex.getErrorCode());
        } catch (Exception e) {
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return getErrorMessage(ErrorCode.CommonErrors.ERROR_INVALID_ARG);
        }

        message = EnterPin(context, details.getAmount(), details.getCurrency(), details.getLangCode(), details.getMessage(), details.getSPIN(), panIn);
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            String pin = message.getPinblock();
            if (pin != null && !pin.isEmpty()) {
                // The KSN is appended after the block. For example, a 16-character block with a
                // 20-character KSN gives a 36-character value, block first.
                message.setPinblock(pin + mKsn);

                try {
                    AbstractTerminal.getInstance().getCryptoDevice().increaseKSN();
                } catch (CryptoDeviceException e) {
                    // If the KSN cannot be advanced, the reply still carries the PIN block with
                    // the KSN attached, and only the device error code is added.
                    errCode = e.getErrorCode();
                }
            }
        }

        if (errCode != null) {
            message.setErrorCode(errCode.code());
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public Command copy() {
        return new EnterPinCommand(this);
    }

    private Message getErrorMessage(ErrorCode errCode) {
        Message message = new ReadCardMessage();
        message.setCommandId(getDetails().getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setErrorCode(errCode.code());
        return message;
    }

    @Override
    public long getDefaultTimeout() {
        return 30000;
    }

    private native EnterPinMessage EnterPin(Context context, String amount, String currency, String lang_code, String message, String spin, String pan);
}
