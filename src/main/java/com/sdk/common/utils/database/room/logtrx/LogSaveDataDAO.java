/*
 * Declares the Room queries over log_save_data, a key-value table in which each row holds one
 * named field value for a transaction id, so one transaction is the set of rows that share a
 * trx_id. Inserts replace rows on conflict. Deletes and lookups filter by field name, transaction
 * id or value. Two aggregate queries pair each transaction's currency row with its amount row to
 * give totals per currency.
 */
package com.sdk.common.utils.database.room.logtrx;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;

import java.util.List;

@Dao
public interface LogSaveDataDAO {

    String TR_ID_SERIALIZED_NAME = "TR_ID";
    String KCV_SERIALIZED_NAME = "LK_KCV";
    String BATCH_ID_SERIALIZED_NAME = "BATCH_ID";
    /**
     * The values "amount" and "currency" are the same field names that getTotals and
     * getTotalsCount filter on as SQL literals, so changing one side alone makes the totals come
     * back empty.
     */
    String AMOUNT_SERIALIZED_NAME = "amount";
    String CURRENCY_SERIALIZED_NAME = "currency";

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(LogSaveData row);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<LogSaveData> rows);

    @Query("DELETE FROM log_save_data")
    void clearAll();

    @Query("DELETE FROM log_save_data WHERE field_name = :fieldName AND trx_id = :trxId")
    void remove(String fieldName, String trxId);

    @Query("SELECT * FROM log_save_data")
    List<LogSaveData> getAll();

    /**
     * When several transactions store this field name, only one of the matching rows is returned;
     * getDataListByName returns all of them.
     */
    @Query("SELECT * FROM log_save_data WHERE field_name = :fieldName")
    LogSaveData getDataByName(String fieldName);

    @Query("SELECT * FROM log_save_data WHERE field_name = :fieldName")
    List<LogSaveData> getDataListByName(String fieldName);

    @Query("SELECT lsd1.field_value CURR, sum(lsd2.field_value) AMOUNT, COUNT(*) COUNT FROM (SELECT * FROM  log_save_data lsd WHERE lsd.field_name='currency') lsd1 " +
            "JOIN(SELECT * FROM  log_save_data lsd WHERE lsd.field_name='amount') lsd2 \n" +
            "ON lsd1.trx_id = lsd2.trx_id \n" +
            "GROUP BY lsd1.field_value")
    List<Totals> getTotals();

    @Query("SELECT sum(lsd3.COUNT) FROM (SELECT count(*) COUNT from (select * from  log_save_data lsd where lsd.field_name='currency') lsd1 \n" +
            "join \n" +
            " (select * from  log_save_data lsd where lsd.field_name='amount') lsd2 \n" +
            "on lsd1.trx_id = lsd2.trx_id \n" +
            "group by lsd1.field_value) lsd3")
    int getTotalsCount();

    @Query("SELECT * FROM log_save_data WHERE field_name = :fieldName AND trx_id = :trxId")
    LogSaveData getDataByNameAndTrxId(String fieldName, String trxId);

    @Query("SELECT * FROM log_save_data WHERE field_name = :fieldName AND field_value = :fieldValue")
    LogSaveData getDataByNameAndValue(String fieldName, String fieldValue);

    @Query("SELECT * FROM log_save_data WHERE trx_id = :trxId")
    List<LogSaveData> getDataByTrxId(String trxId);

}
