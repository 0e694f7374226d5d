/*
 * Reads a card through a native routine, passing the transaction details, enabled entry methods,
 * form id, timeout and display options. Before reading, an optional hex key from the details is
 * stored in the crypto device; if that fails, an error form is shown and an error reply is
 * returned without reading. After reading, the reply gets the command id and terminal serial
 * number, and its set-vars are appended to this command's own list when that list exists.
 * createOptions builds separate display options for the amount and currency.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.TLVParser;
import com.sdk.common.entities.Currency;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ReadCardCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.utils.ErrorForm;

import java.util.ArrayList;
import java.util.List;

public class ReadCardCommand extends Command<ReadCardCommandDetails> {

    static {
        // The native library is loaded once, when the class is initialised, before any ReadCard
        // call.
        System.loadLibrary("ReadCard");
    }

    public ReadCardCommand(ReadCardCommand command) {
        super(command);
    }

    public ReadCardCommand() {
        super();
    }

    @Override
    public long getDefaultTimeout() {
        return 45000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        long timeout = getTimeout();
        String serialNumber = AbstractTerminal.getInstance().getSN();
        int formId = getFormId();
        String trxType = details.getEmvTrxType();
        String amount = details.getAmount();
        String amountOther = details.getAmountOther();
        String currency = details.getCurrency();
        String dk = details.getDK();
        // An entry method counts as enabled only for the exact string "1"; null or any other value
        // disables it.
        boolean isICC = "1".equals(details.getICC());
        boolean isMSR = "1".equals(details.getMagstripe());
        boolean isCTLS = "1".equals(details.getCTLS());
        boolean isManual = "1".equals(details.getManualEntry());
        Option[] options = null;
        if (((ReadCardCommandDetails)details).getOptions() != null) {
            // Options are copied into an array for the native call; with no options, null is
            // passed.
            options = new Option[((ReadCardCommandDetails) details).getOptions().size()];
            ((ReadCardCommandDetails) details).getOptions().toArray(options);
        }
        ReadCardMessage message = new ReadCardMessage();

        if (dk != null) {
            // The key arrives as a hex string and is stored before reading starts, so the native
            // read runs with it in place.
            byte[] keyData = ByteUtils.hexStringToByteArray(dk);
            try {
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(keyData);
            } catch (CryptoDeviceException e) {
                ErrorCode errCode = e.getErrorCode();
                message.setErrorCode(errCode.code());
                // The error form shows for 5000 ms, and the command state is cleared before the
                // early return.
                new ErrorForm(e, 5000).show();
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return message;
            }
        }

        // The native result replaces the message created above, which served only the key error
        // path.
        message = ReadCard(context, formId, timeout, trxType, amount, amountOther, currency, isICC, isMSR, isCTLS, isManual, dk, isFlow(),
                details.isIgnorMagstripeError(), options);
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(serialNumber);
        // Reply set-vars are merged only when this command already holds a list; otherwise they
        // stay on the message alone.
        if (getSetVars() != null) {
            List<CommandAction.SetVar> lastSetVars = getSetVars();
            List<CommandAction.SetVar> currentSetVars = message.getSetVars();
            if (currentSetVars != null && !currentSetVars.isEmpty()) {
                lastSetVars.addAll(currentSetVars);
            }
            setSetVars(lastSetVars);
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public Command copy() {
        return new ReadCardCommand(this);
    }

    /**
     * Returns the details' own options followed by two STATIC options. Control 3 gets the
     * formatted amount and the currency title, and control 1 gets the currency title. A null
     * amount or currency is treated as empty.
     */
    public List<Option> createOptions(Context context) {
        List<Option> result = new ArrayList<>();

        String lastCurrency = getDetails().getCurrency();
        String lastAmount = getDetails().getAmount();
        lastCurrency = lastCurrency == null ? "" : lastCurrency;
        lastAmount = lastAmount == null ? "" : lastAmount;
        Currency currency = TLVParser.getCurrencyFromTLV(context, lastCurrency);

        if (((ReadCardCommandDetails)getDetails()).getOptions() != null) {
            result.addAll(((ReadCardCommandDetails)getDetails()).getOptions());
        }

        Option totalMiddleOption = new Option();
        Option currencyMiddleOption = new Option();

        List<Option.Params> totalParams = new ArrayList<>();
        List<Option.Params> currencyParams = new ArrayList<>();

        Option.Params amountParam = new Option.Params();
        Option.Params currenciesParam = new Option.Params();
        Option.Params currencyParam = new Option.Params();

        amountParam.setParamId("1");
        // The minor-unit amount is split by the currency exponent, so "12345" with exponent 2
        // becomes "123.45". An amount no longer than the exponent, including an empty one, is
        // first padded with leading zeros.
        while (lastAmount.length() <= currency.getExponent()) {
            lastAmount = "0" + lastAmount;
        }
        amountParam.setValue(lastAmount.substring(0, lastAmount.length() - currency.getExponent())
                + "." + lastAmount.substring(lastAmount.length() - currency.getExponent()));

        currenciesParam.setParamId("2");
        currenciesParam.setValue(currency.getTitle());

        currencyParam.setParamId("1");
        currencyParam.setValue(currency.getTitle());

        totalParams.add(amountParam);
        totalParams.add(currenciesParam);
        currencyParams.add(currencyParam);

        totalMiddleOption.setControlId(0x0000003);
        totalMiddleOption.setControlType("STATIC");
        totalMiddleOption.setParams(totalParams);
        currencyMiddleOption.setControlId(0x0000001);
        currencyMiddleOption.setControlType("STATIC");
        currencyMiddleOption.setParams(currencyParams);

        result.add(totalMiddleOption);
        result.add(currencyMiddleOption);

        return result;
    }

    /**
     * Returns -1 when the form id is null or not an integer.
     */
    private int getFormId() {
        int fId = -1;
        try {
            fId = Integer.parseInt(details.getFormId());
        } catch (Exception e) {
        }
        return fId;
    }

    /**
     * Native entry point. formId is widened to long, and data is the options array, which may be
     * null.
     */
    private native ReadCardMessage ReadCard(
            Context context,
            long formId,
            long cardReadTimeMillis,
            String trxType,
            String amount,
            String amountOther,
            String currency,
            boolean isICC,
            boolean isMSR,
            boolean isCTLS,
            boolean isManual,
            String dk,
            boolean isFlow,
            boolean ignorMagstripeError,
            Option[] data
    );

    private static final String READ_TYPE_SUPPORTED = "1";

    public enum ReadCardErrorCommand implements ErrorCode {
        CAMERA_IN_USE(10);

        private int code;

        ReadCardErrorCommand(int code) {
            this.code = code;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_READ_CARD;
        }

        @Override
        public String code() {
            // Combines module and error as module value times 1000 plus the error value; a module
            // value of 7 would give "7010" for CAMERA_IN_USE.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
