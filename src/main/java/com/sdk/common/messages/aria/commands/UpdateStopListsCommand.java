/*
 * Synchronises a supplier's stored stop lists with the server and reports the result. execute
 * rejects a request without lists. Otherwise updateStopLists downloads, for each requested type
 * whose stored timestamp differs, a zip archive, unzips it and reads JSON files of added and
 * removed hashes into the stop list table. The reply is then filled from the table as it stands
 * after the update. A service receipt is printed, or shown on a form in the emulator flavor. The
 * receiptLine field carries the "before" part of the receipt from updateStopLists to getReceipt,
 * so the update must run first.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.common.utils.JSONUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.StopListHashObject;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UpdateStopListsCommandDetails;
import com.sdk.common.messages.aria.entities.StopList;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UpdateStopListsMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.PosCommandsService;
import com.sdk.common.services.aria.T2PCommandService;
import com.sdk.common.utils.PrintUtils;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateStopListsCommand extends Command<UpdateStopListsCommandDetails> {

    /**
     * The "before" block of the receipt. It is reassigned for every requested list, so after the
     * loop it describes only the last one, and it stays empty when the list is empty.
     */
    private String receiptLine = "";

    public UpdateStopListsCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        // Marks the command as running; both return paths below reset the flag.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        UpdateStopListsMessage updateMessage = new UpdateStopListsMessage();
        updateMessage.setCommandId(details.getCommandId());
        updateMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Starts as OK. Later failures overwrite it and nothing sets it back, so with several
        // types the last failure wins.
        updateMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());


        // A null list set returns at once, with no database work and no receipt. An empty list
        // gets past this check and still prints.
        if (details.getLists() == null) {
            updateMessage.setErrorCode(UpdateStopListsErrors.STOP_LISTS_IS_NULL.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return updateMessage;
        }

        StopListsDAO stopListsDAO = DatabaseService.getInstance().getService().stopListsDAO();
        updateStopLists(context, stopListsDAO, updateMessage);
        // Runs after updateStopLists, so the reply lists what is stored after the changes, not
        // what was requested.
        setStopListCommandDetailsToMessage(updateMessage, stopListsDAO);

        printCheck(context, stopListsDAO);
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return updateMessage;
    }

    @Override
    public UpdateStopListsCommand copy() {
        return new UpdateStopListsCommand(this);
    }

    /**
     * Applies the server changes for each requested type. Removals go to the DAO immediately,
     * while added rows are collected and inserted in one addAll at the end.
     */
    private void updateStopLists(Context context, StopListsDAO stopListsDAO, UpdateStopListsMessage updateMessage) {
        ArrayList<StopListDatabaseObject> stopListDatabaseObjectsToInsertOrUpdate = new ArrayList<>();

        // Rows for this supplier are read once, before any removal, and this snapshot feeds both
        // removeByType and the per-type timestamp lookup.
        List<StopListDatabaseObject> stopListDatabaseObjectsDB = stopListsDAO.getBySuppler(details.getSupplier());
        if (stopListDatabaseObjectsDB.isEmpty()) {
            // With no stored rows for this supplier, the whole table is cleared through removeAll
            // before downloading.
            stopListsDAO.removeAll();
        } else {
            removeByType(stopListDatabaseObjectsDB, details.getLists(), stopListsDAO);
        }
        File zipFile;
        File folder;

        String absoluteConfFilesPath = context.getFilesDir().getAbsolutePath();
        for (StopList stopList : details.getLists()) {
            // Highest timestamp stored for this type, or 0 when none is stored. For example,
            // stored rows of the type with 100 and 250 give 250.
            long serverLastUpdate = getLastUpdate(stopList, stopListDatabaseObjectsDB);

            // A stored value of 0 prints the "missing" text instead of a date.
            if (serverLastUpdate == 0)
                receiptLine = Translator.getInstance().get("STOP_LISTS_BEFORE") + "\r\n" + PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), Translator.getInstance().get("IS_MISSING"), 32) + "\r\n";
            else
                receiptLine = Translator.getInstance().get("STOP_LISTS_BEFORE") + "\r\n" + PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(serverLastUpdate)), 32) + "\r\n";

            // Only list types whose stored timestamp differs from the server's are downloaded;
            // equal ones are left untouched. A missing server timestamp counts as different.
            if (stopList.getLastUpdate() == null || serverLastUpdate != stopList.getLastUpdate()) {
                folder = new File(absoluteConfFilesPath, "conffiles");
                zipFile = folder;
                // The archive is written to conffiles/stop_list.new under the app files directory.
                // The Tap2Phone or POS service is chosen by the mode, and either gets the
                // supplier, the type and the stored timestamp.
                Boolean serverResponse = AbstractLogic.isTap2Phone() ? T2PCommandService.INSTANCE.downloadStopListsSync(details.getSupplier(), stopList.getType(), serverLastUpdate, zipFile.getAbsolutePath(), "stop_list.new")
                        : PosCommandsService.INSTANCE.downloadStopListsSync(details.getSupplier(), stopList.getType(), serverLastUpdate, zipFile.getAbsolutePath(), "stop_list.new");

                // A null result skips this type without touching the error code.
                if (serverResponse == null) {
                    continue;
                }

                if (serverResponse) {
                    try {
                        boolean zipResult;
                        String filesPathFolderAfterUnzip = "conffiles" + "/" + "unzip";
                        zipFile = FilesUtils.getFile(context, "conffiles", "stop_list.new");
                        // Old unzip output is deleted before extracting, so files from an earlier
                        // archive are not parsed again.
                        FilesUtils.deleteFile(context, "conffiles", "unzip");
                        zipResult = FilesUtils.unzip(context, zipFile, filesPathFolderAfterUnzip);

                        // Lists the same conffiles/unzip folder by absolute path that unzip wrote
                        // to by relative path.
                        File[] unzipFolder = new File(folder.getAbsolutePath(), "unzip").listFiles();
                        if (zipResult) {
                            for (int i = 0; i < unzipFolder.length; i++) {

                                String fileName = unzipFolder[i].getName();

                                BufferedReader bufferedReader = new BufferedReader(FilesUtils.getFileReader(context, filesPathFolderAfterUnzip, fileName));
                                StringBuilder response = new StringBuilder();
                                String line;
                                // readLine drops line breaks, so the file is joined into one
                                // string before JSON parsing.
                                while ((line = bufferedReader.readLine()) != null) {
                                    response.append(line);
                                }
                                bufferedReader.close();

                                StopListHashObject stopListAddedAndRemoved = JSONUtils.fromJSON(response.toString(), StopListHashObject.class);
                                // A file that does not parse into the added/removed object is
                                // skipped, and the remaining files are still processed.
                                if (stopListAddedAndRemoved == null) {
                                    continue;
                                }

                                if (stopListAddedAndRemoved.getRemoved() != null) {
                                    for (int j = 0; j < stopListAddedAndRemoved.getRemoved().size(); j++) {
                                        stopListsDAO.removeByHash(stopListAddedAndRemoved.getRemoved().get(j));
                                    }
                                }

                                if (stopListAddedAndRemoved.getAdded() != null) {
                                    // One record time is shared by every row added from this file.
                                    long recordTime = System.currentTimeMillis();

                                    for (int j = 0; j < stopListAddedAndRemoved.getAdded().size(); j++) {
                                        // New rows carry the server timestamp of the list (0 if it
                                        // has none), so the next run compares against it through
                                        // getLastUpdate.
                                        stopListDatabaseObjectsToInsertOrUpdate.add(new StopListDatabaseObject(details.getSupplier(), stopList.getLastUpdate() != null ? stopList.getLastUpdate() : 0L, recordTime, stopList.getType(), stopListAddedAndRemoved.getAdded().get(j)));
                                    }
                                }
                            }
                        } else {
                            // An unzip failure only sets the error code. The loop then goes on
                            // with the next type.
                            updateMessage.setErrorCode(UpdateStopListsErrors.UNZIP_EXCEPTION.code());
                        }
                    } catch (IOException e) {
                        // An IOException while reading stops the rest of this type's files. Rows
                        // already collected from earlier files are still inserted at the end.
                        updateMessage.setErrorCode(UpdateStopListsErrors.READ_FILE_EXCEPTION.code());
                    }
                } else {
                    // False from the download service means the server call failed.
                    updateMessage.setErrorCode(UpdateStopListsErrors.NETWORK_ERROR.code());
                }
            }
        }

        // Added rows are inserted only once every type has been processed.
        if (!stopListDatabaseObjectsToInsertOrUpdate.isEmpty()) {
            stopListsDAO.addAll(stopListDatabaseObjectsToInsertOrUpdate);
        }
    }

    /**
     * For each requested type that has no row among the supplier's stored rows, calls the DAO's
     * removeByType for that type. Types that do have such rows are left alone here.
     */
    private void removeByType(List<StopListDatabaseObject> stopListDatabaseObjectsDB, List<StopList> stopListsDetails, StopListsDAO stopListsDAO) {
        boolean removeAllByType;

        for (int i = 0; i < stopListsDetails.size(); i++) {
            removeAllByType = true;

            for (int j = 0; j < stopListDatabaseObjectsDB.size(); j++) {
                if (stopListsDetails.get(i).getType().equals(stopListDatabaseObjectsDB.get(j).getType())) {
                    removeAllByType = false;
                }
            }

            if (removeAllByType) {
                stopListsDAO.removeByType(stopListsDetails.get(i).getType());
            }
        }
    }

    /**
     * Returns 0 when the snapshot holds no row of this type, which the caller treats as "never
     * updated".
     */
    private long getLastUpdate(StopList stopList, List<StopListDatabaseObject> stopListDatabaseObjectsDB) {
        long lastUpdateMax = 0;

        for (int i = 0; i < stopListDatabaseObjectsDB.size(); i++) {
            if (stopListDatabaseObjectsDB.get(i).getType().equals(stopList.getType())) {
                if (lastUpdateMax < stopListDatabaseObjectsDB.get(i).getServerLastUpdate()) {
                    lastUpdateMax = stopListDatabaseObjectsDB.get(i).getServerLastUpdate();
                }
            }
        }

        return lastUpdateMax;
    }

    /**
     * Re-reads the supplier's rows and adds one StopList per stored row, so a type with many rows
     * appears many times in the reply.
     */
    private void setStopListCommandDetailsToMessage(UpdateStopListsMessage updateMessage, StopListsDAO stopListsDAO) {
        UpdateStopListsCommandDetails stopListCommandDetails = new UpdateStopListsCommandDetails();
        List<StopListDatabaseObject> stopListDatabaseObjectList = stopListsDAO.getBySuppler(details.getSupplier());
        List<StopList> stopListArrayList = new ArrayList<>();
        for (int i = 0; i < stopListDatabaseObjectList.size(); i++) {
            stopListArrayList.add(new StopList(stopListDatabaseObjectList.get(i).getServerLastUpdate(), stopListDatabaseObjectList.get(i).getType()));
        }

        stopListCommandDetails.setSupplier(this.details.getSupplier());
        stopListCommandDetails.setLists(stopListArrayList);

        updateMessage.setStopListsCommandDetails(stopListCommandDetails);
    }

    /**
     * Builds a 32-column text receipt with a header, the current time, the count from
     * logSaveDataDAO, the stored "before" line and an "after" line. The "after" line is computed
     * from all rows in the table, not only this supplier's.
     */
    private String getReceipt(StopListsDAO stopListsDAO) {
        LogSaveDataDAO logTrxDao = DatabaseService.getInstance().getService().logSaveDataDAO();
        List<StopListDatabaseObject> stopListDatabaseObjectList = stopListsDAO.getAll();
        StringBuilder receipt = new StringBuilder();

        receipt.append(PrintUtils.fillInEdges(Translator.getInstance().get("SERVICE_RECEIPT"), '=', 32)).append("\r\n");
        receipt.append(PrintUtils.fillInEdges("UPDATE STOP LISTS", '-', 32)).append("\r\n");
        receipt.append(PrintUtils.fillInEdges(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())), '-', 32)).append("\r\n");
        receipt.append(Translator.getInstance().get("OPERATION_COUNT_AT")).append("\r\n");
        receipt.append(PrintUtils.fillSpace(Translator.getInstance().get("LOG_BEFORE_RECONCILIATION"), String.valueOf(logTrxDao.getTotalsCount()), 32)).append("\r\n");

        receipt.append(receiptLine);

        if (stopListDatabaseObjectList.isEmpty()) {
            receipt.append(Translator.getInstance().get("STOP_LISTS_AFTER")).append("\r\n");
            receipt.append(PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), Translator.getInstance().get("IS_MISSING"), 32)).append("\r\n");
            receipt.append("\r\n");

            return receipt.toString();
        } else {
            // The DAO returns the maximum as a string. When it is null or empty, the current time
            // is printed instead.
            String maxData = stopListsDAO.getMaxServerUpdate();
            long unixTime = System.currentTimeMillis();

            if (maxData != null && !maxData.isEmpty()) {
                unixTime = Long.parseLong(maxData);
            }

            receipt.append(Translator.getInstance().get("STOP_LISTS_AFTER")).append("\r\n");
            receipt.append(PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(unixTime)), 32)).append("\r\n");
            receipt.append("\r\n");

            return receipt.toString();
        }
    }

    /**
     * Builds the receipt and shows form 189 with a "stop lists uploaded" option. A PrintException
     * is swallowed, and since showForm comes after print, the form is then not shown.
     */
    private void printCheck(Context context, StopListsDAO stopListsDAO) {
        try {
            String check = getReceipt(stopListsDAO);

            ArrayList<Option> options = new ArrayList<>();
            options.add(createOptionCheck("check", new Option.Params() {{
                setParamId("CHECK_VALUE");
                setValue(Translator.getInstance().get("STOP_LISTS_WAS_UPLOADED"));
            }}));

            // The emulator flavor has no printer, so the receipt text goes to the form as a second
            // option instead of being printed.
            if (CommonConfig.getFlavor().equals("Emulator")) {
                options.add(createOptionCheck("check", new Option.Params() {{
                    setParamId("CHECK_VALUE");
                    setValue(check);
                }}));
            } else {
                AbstractTerminal.getInstance().getPrinter().print(context, check);
            }

            AbstractLogic.getInstance().showForm(189, options, 30000L);
        } catch (PrintException e) {
        }
    }

    /**
     * Wraps one parameter in an Option whose control id has the resource-id form
     * "<applicationId>:id/<controlId>".
     */
    private Option createOptionCheck(String controlId, Option.Params param) {
        Option option = new Option();
        option.setControlId(CommonConfig.getApplicationId() + ":id/" + controlId);
        option.setParams(new ArrayList<Option.Params>() {{
            add(param);
        }});

        return option;
    }

    @Override
    public long getDefaultTimeout() {
        return 300000L;
    }

    /**
     * Error codes local to this command, reported under the stop list update module.
     */
    enum UpdateStopListsErrors implements ErrorCode {
        STOP_LISTS_IS_NULL(1),
        NETWORK_ERROR(2),
        READ_FILE_EXCEPTION(3),
        UNZIP_EXCEPTION(4);

        private final int code;

        private UpdateStopListsErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_UPDATE_STOP_LISTS;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Module value times 1000 plus the local code. For example, a module value of 7 with
            // NETWORK_ERROR (2) gives "7002".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
