/*
 * Represents one field of a transaction as a row to store, holding a row id, transaction id, field
 * name and value, serialized under lowercase keys. getLogSaveDataList splits a field map into such
 * rows, which all carry the same transaction id.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogSaveData {
    @Expose
    @SerializedName("row_id")
    private long rowId;

    @Expose
    @SerializedName("trx_id")
    private String trxId;

    @Expose
    @SerializedName("field_name")
    private String fieldName;

    @Expose
    @SerializedName("field_value")
    private String fieldValue;

    public LogSaveData() {

    }

    public LogSaveData(String trxId, String fieldName, String fieldValue) {
        this.trxId = trxId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * The copy leaves rowId at its default of 0.
     */
    public LogSaveData(LogSaveData obj) {
        this.trxId = obj.trxId;
        this.fieldName = obj.fieldName;
        this.fieldValue = obj.fieldValue;
    }

    public String getTrxId() {
        return trxId;
    }

    public void setTrxId(String trxId) {
        this.trxId = trxId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * Every entry, TR_ID included, becomes a row unless ShieldHelper.havePercents reports true for
     * its value; without a TR_ID key every row gets a null trxId. For {TR_ID=7, AMOUNT=100}, both
     * rows get trxId 7, in the map's iteration order.
     */
    public static List<LogSaveData> getLogSaveDataList(Map<String, String> fields) {
        List<LogSaveData> ret = new ArrayList<>();
        String trxId = fields.get("TR_ID");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!ShieldHelper.havePercents(field.getValue())) {
                ret.add(new LogSaveData(trxId, field.getKey(), field.getValue()));
            }
        }
        return ret;
    }
}
