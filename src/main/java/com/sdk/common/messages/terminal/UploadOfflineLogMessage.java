/*
 * Message that reports the offline log: a batch id, the log KCV and a list of totals.
 * getCollectLogMessageFromDB builds one from the log database and the crypto device. It leaves the
 * base fields null. copy() and the copy constructor copy the three fields, sharing the totals
 * list.
 */
package com.sdk.common.messages.terminal;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class UploadOfflineLogMessage extends Message {
    @SerializedName("BATCH_ID")
    @Expose
    private String batchId;

    @SerializedName("LK_KCV")
    @Expose
    private String lkKcv;

    @SerializedName("TOTALS")
    @Expose
    private List<Totals> totals;

    public UploadOfflineLogMessage(UploadOfflineLogMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        batchId = message.batchId;
        lkKcv = message.lkKcv;
        totals = message.totals;
    }

    /**
     * Exceptions from the database lookups are not caught here and reach the caller. A failure
     * while reading the KCV is caught below and does not.
     */
    public static UploadOfflineLogMessage getCollectLogMessageFromDB() throws CryptoDeviceException {
        UploadOfflineLogMessage collectLogMessage = new UploadOfflineLogMessage();

        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();
        // batchId is null when no BATCH_ID row exists. messageToJson then leaves the key out.
        collectLogMessage.batchId = getValueByName(logSaveDataDAO, "BATCH_ID");
        // The log KCV is read directly from the crypto device
        try {
            collectLogMessage.lkKcv = AbstractTerminal.getInstance().getCryptoDevice().getLogKcvStr();
        } catch (Exception e) {
            // Fall back to a zero KCV when it cannot be read
            collectLogMessage.lkKcv = "000000";
        }
        // Totals come from the same DAO, read after the batch id.
        collectLogMessage.totals = logSaveDataDAO.getTotals();

        return collectLogMessage;
    }

    /**
     * Looks up one stored row by name and returns its value, or null when no row matches.
     */
    private static String getValueByName(LogSaveDataDAO logSaveDataDAO, String nameKey) {
        LogSaveData logSaveData;

        logSaveData = logSaveDataDAO.getDataByName(nameKey);
        if (logSaveData != null) {
            return logSaveData.getFieldValue();
        }
        return null;
    }

    @Override
    public Message copy() {
        return new UploadOfflineLogMessage(this);
    }
}
