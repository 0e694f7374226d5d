/*
 * Resets the offline transaction log. If the details carry an Lc value, it is passed to the crypto
 * device's saveLog, and the device's log KCV goes into the reply. The command then builds a
 * 32-column summary of the old log with getReceipt. It replaces all stored log rows with one fresh
 * batch-id row and restarts receipt numbering at "1". Finally it prints the summary, or shows it
 * on form 189 through showForm and createOption. The running-state flag in AbstractLogic is set at
 * the start and cleared just before the reply is returned.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ResetOfflineLogCommandDetails;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ResetOfflineLogMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.PrintUtils;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ResetOfflineLogCommand extends Command<ResetOfflineLogCommandDetails> {

    public ResetOfflineLogCommand(Command command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 5 * 60 * 1000;
    }


    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        Message message = new ResetOfflineLogMessage();


        ((ResetOfflineLogMessage)message).setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());

        message.setCommandId(details.getCommandId());
        ((ResetOfflineLogMessage)message).setTerminalSN(AbstractTerminal.getInstance().getSN());
        // With no details or an empty Lc, nothing is written to the device and the KCV field gets
        // the fixed default "000000". The ERROR_OK code set above is replaced only by a
        // CryptoDeviceException in the else branch.
        if (getDetails() == null || getDetails().getLc() == null || getDetails().getLc().isEmpty()) {
            ((ResetOfflineLogMessage) message).setKcv("000000");
        } else
        try {
            // Lc is read as a hex string and its decoded bytes are handed to saveLog. The KCV
            // string is read from the device only after saveLog returns.
            AbstractTerminal.getInstance().getCryptoDevice().saveLog(ByteUtils.hexStringToByteArray(getDetails().getLc()));
            ((ResetOfflineLogMessage)message).setKcv(AbstractTerminal.getInstance().getCryptoDevice().getLogKcvStr());
        } catch (CryptoDeviceException e1) {
            ((ResetOfflineLogMessage)message).setKcv("000000");
            ((ResetOfflineLogMessage)message).setErrorCode(e1.getErrorCode().code());
            // On failure the reply keeps the default KCV and takes the device's error code, and an
            // ErrorForm is shown with argument 5000. Processing does not stop here: the log is
            // still cleared and the summary still produced.
            new ErrorForm(e1, 5000).show();
        }

        // The receipt is built while the log still holds its operations, so the count is kept.
        String receipt = getReceipt(DatabaseService.getInstance().getService().stopListsDAO());
        // The batch id is a random UUID with its hyphens removed, which gives 32 hex characters.
        LogSaveData data = new LogSaveData(null, "BATCH_ID", UUID.randomUUID().toString().replaceAll("-", ""));
        // The table is cleared before the add, so the new batch-id row is not wiped together with
        // the old log rows.
        DatabaseService.getInstance().getService().logSaveDataDAO().clearAll();
        DatabaseService.getInstance().getService().logSaveDataDAO().add(data);

        // Receipt numbering restarts at "1". This is the same counter that SetRcptCounterCommand
        // writes.
        ReceiptNumberDatabase.getInstance().setRcptNo(context, "1");
        try {
            StopListsDAO stopListsDAO = DatabaseService.getInstance().getService().stopListsDAO();
            String noStopListsEARIC = PrintUtils.fillSpace(Translator.getInstance().get("STOP_LISTS"),
                    Translator.getInstance().get("IS_MISSING"), 32) + "\r\n";
            String noStopListsForPrinter = "================================\r\n" + noStopListsEARIC + "================================\r\n";
            List<StopListDatabaseObject> listStoplists = stopListsDAO.getAll();
            // When the flavor is "Emulator", nothing is printed: the summary, or the
            // missing-stop-list line, is shown on form 189. Otherwise the summary is printed when
            // at least one stop list exists. With a null or empty list, the unframed line is shown
            // and its '='-framed version is printed instead of the summary.
            if (CommonConfig.getFlavor().equals("Emulator")) {
                if (listStoplists != null && !listStoplists.isEmpty()) {
                    showForm(receipt);

                } else {
                    showForm(noStopListsEARIC);
                }
            } else
                if (listStoplists != null && !listStoplists.isEmpty()) {
                    AbstractTerminal.getInstance().getPrinter().print(context, receipt);
                } else {
                    showForm(noStopListsEARIC);
                    AbstractTerminal.getInstance().getPrinter().print(context, noStopListsForPrinter);
                }
        } catch (PrintException e) {
        }


        // A PrintException from either print call ends up here too, because the catch above is
        // empty, so the reply is returned unchanged.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public ResetOfflineLogCommand copy() {
        return new ResetOfflineLogCommand(this);
    }

    /**
     * Each line ends in CRLF. The lines are a dash-filled title, then the current time in
     * dd.MM.yyyy HH:mm using the default locale and time zone. Next comes the OPERATION_COUNT
     * line, or, when the count is 0 or less, the ALL_OPERATION_ARE_UPLOADED and LOG_IS_EMPTY
     * lines. After that comes the stop-list line, and a 32-character '=' rule closes the summary.
     */
    private String getReceipt(StopListsDAO stopListsDAO){
        LogSaveDataDAO dao = DatabaseService.getInstance().getService().logSaveDataDAO();
        StringBuilder builder = new StringBuilder();
        // A null value prints STOP_LISTS with IS_MISSING. Any other value must be decimal epoch
        // milliseconds, because Long.parseLong and new Date(long) read it that way; non-numeric
        // text throws NumberFormatException out of execute.
        String stopListDateStr = stopListsDAO.getMaxServerUpdate();
        int count = dao.getTotalsCount();
        builder.append(PrintUtils.fillInEdges("RESET OFFLINE LOG", '-', 32));
        builder.append("\r\n");
        builder.append(PrintUtils.fillInEdges(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())), '-', 32));
        builder.append("\r\n");
        if (count > 0) {
            builder.append(PrintUtils.fillSpace(Translator.getInstance().get("OPERATION_COUNT"),
                    String.valueOf(count) , 32));
            builder.append("\r\n");
        } else {
            builder.append(Translator.getInstance().get("ALL_OPERATION_ARE_UPLOADED"));
            builder.append("\r\n");
            builder.append(Translator.getInstance().get("LOG_IS_EMPTY"));
            builder.append("\r\n");
        }
        if (stopListDateStr == null) {
            builder.append(PrintUtils.fillSpace(Translator.getInstance().get("STOP_LISTS"),
                    Translator.getInstance().get("IS_MISSING"), 32));
            builder.append("\r\n");
        } else {
            builder.append(PrintUtils.fillSpace(Translator.getInstance().get("STOP_LISTS"),
                    new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(stopListDateStr))), 32));
            builder.append("\r\n");
        }
        builder.append("================================\r\n");
        return builder.toString();
    }

    private Option createOption(String id, Option.Params param) {
        Option option = new Option();
        // The control id takes Android's "package:id/name" resource form, built from the
        // application id, unlike ScanCodeCommand, which passes the bare id.
        option.setControlId(CommonConfig.getApplicationId() + ":id/" + id);
        option.setParams(new ArrayList<Option.Params>() {{
            add(param);
        }});
        return option;
    }

    /**
     * Puts the text into the CHECK_VALUE parameter of control "check" on form 189 with a 30000
     * timeout. The returned FormResult is not used.
     */
    private void showForm(String viewKasaInfo) {
        ArrayList<Option> options = new ArrayList<>();
        options.add(createOption("check", new Option.Params() {{
            setParamId("CHECK_VALUE");
            setValue(viewKasaInfo);
        }}));
        AbstractLogic.getInstance().showForm(189, options, 30000L);
    }
}
