/*
 * Carries a batch of offline transactions for upload, each as a field-name-to-value map, and
 * builds that batch from the local log database. collectMessageFromDB lists the rows named
 * "TR_ID", starts at the offset given in from, and for each of up to eight of those rows turns the
 * rows returned for its transaction id into one map. Gson writes the two exposed fields under
 * upper-case keys.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadOfflineTrxMessage extends Message {
    public void setFrom(final String from) {
        this.from = from;
    }

    public void setTransactions(final List<Map<String, String>> transactions) {
        this.transactions = transactions;
    }

    @Override
    public String toString() {
        return "UploadOfflineTrxMessage(transactions=" + this.getTransactions() + ", from=" + this.getFrom() + ")";
    }

    public UploadOfflineTrxMessage() {
    }

    public List<Map<String, String>> getTransactions() {
        return this.transactions;
    }

    public String getFrom() {
        return this.from;
    }

    @SerializedName("TRANSACTIONS")
    @Expose
    private List<Map<String, String>> transactions;
    @SerializedName("FROM")
    @Expose
    private String from;

    /**
     * A null source leaves both fields null; otherwise the new message shares the source's
     * transactions list rather than copying it.
     */
    public UploadOfflineTrxMessage(UploadOfflineTrxMessage other) {
        super(other);
        if (other == null) {
            return;
        }
        this.transactions = other.transactions;
    }

    @Override
    public Message copy() {
        return new UploadOfflineTrxMessage(this);
    }

    /**
     * from is a decimal start offset: null means 0, and non-numeric text makes parseInt throw
     * NumberFormatException. With 20 TR_ID rows and from "8", indexes 8 to 15 are read; with 10
     * rows, only 8 and 9.
     */
    public static UploadOfflineTrxMessage collectMessageFromDB(String from) {
        UploadOfflineTrxMessage message = new UploadOfflineTrxMessage();
        LogSaveDataDAO dao = DatabaseService.getInstance().getService().logSaveDataDAO();
        List<LogSaveData> all = dao.getDataListByName("TR_ID");
        List<Map<String, String>> trx = new ArrayList<>();
        int index = 0;
        if (from != null) {
            index = Integer.parseInt(from);
        }
        // Collect at most 8 transactions per message, starting at the given offset
        while (index < all.size() && trx.size() != 8) {
            LogSaveData data = all.get(index);
            trx.add(logSaveDataListToMap(dao.getDataByTrxId(data.getTrxId())));
            index++;
        }
        message.transactions = trx;
        return message;
    }

    /**
     * When two rows share a field name, the later row's value overwrites the earlier one.
     */
    private static Map<String, String> logSaveDataListToMap(List<LogSaveData> dataList) {
        Map<String, String> trx = new HashMap<>();
        for (LogSaveData saveData : dataList) {
            trx.put(saveData.getFieldName(), saveData.getFieldValue());
        }
        return trx;
    }
}
