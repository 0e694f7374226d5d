/*
 * Implements the log_save_data queries on one RoomDatabase. Writes go through a reusable insertion
 * adapter or shared delete statements, each run inside its own transaction. Reads acquire a pooled
 * RoomSQLiteQuery, bind the arguments, run it through DBUtil.query and map each cursor row into a
 * LogSaveData or Totals object. The cursor and query are then released in a finally block. The
 * totals queries join each transaction's "currency" row to its "amount" row on trx_id and group
 * the result by currency value.
 */
package com.sdk.common.utils.database.room.logtrx;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogSaveDataDAO_Impl implements LogSaveDataDAO {
  private final RoomDatabase __db;

  // Compiled once per DAO instance and reused by add and addAll; its bind method maps one
  // LogSaveData onto the four placeholders of the insert statement.
  private final EntityInsertionAdapter<LogSaveData> __insertionAdapterOfLogSaveData;

  // Shared statements are compiled on first acquire and handed out again after release, so each
  // must be released after use, or a fresh statement is compiled the next time.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfRemove;

  public LogSaveDataDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogSaveData = new EntityInsertionAdapter<LogSaveData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL, so SQLite assigns a new rowid; for example,
        // rowId 0 inserts a new row, while rowId 7 is written as 7, and OR REPLACE deletes any
        // existing row that conflicts on a unique key first.
        return "INSERT OR REPLACE INTO `log_save_data` (`rowId`,`trx_id`,`field_name`,`field_value`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogSaveData value) {
        // The rowId is a primitive long and is always bound, so an unsaved entity must carry 0 to
        // get a generated id.
        stmt.bindLong(1, value.getRowId());
        // Null strings are bound as SQL NULL rather than an empty string, so getters later read
        // them back as null.
        if (value.getTrxId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTrxId());
        }
        if (value.getFieldName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFieldName());
        }
        if (value.getFieldValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFieldValue());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log_save_data";
        return _query;
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log_save_data WHERE field_name = ? AND trx_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(final LogSaveData row) {
    // Room's check that this blocking call isn't made on a thread holding a coroutine-based
    // transaction.
    __db.assertNotSuspendingTransaction();
    // The single insert runs in its own transaction, or joins the caller's transaction if one is
    // already open.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogSaveData.insert(row);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when setTransactionSuccessful was reached; if insert throws,
      // the insert is rolled back and the exception propagates.
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(final List<LogSaveData> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction, so a failure on any row rolls back every row of the
      // list; an empty list commits nothing.
      __insertionAdapterOfLogSaveData.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins, and it is released only after the
    // transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing the statement here returns it for reuse even when the delete threw.
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void remove(final String fieldName, final String trxId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    int _argIndex = 1;
    // A null argument is bound as NULL, and the comparison field_name = NULL is never true in SQL,
    // so a null fieldName or trxId deletes nothing.
    if (fieldName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fieldName);
    }
    _argIndex = 2;
    if (trxId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trxId);
    }
    // The arguments are bound before the transaction opens; the delete itself runs inside the
    // transaction.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public List<LogSaveData> getAll() {
    final String _sql = "SELECT * FROM log_save_data";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil.query not to copy the cursor into memory, and null supplies no
    // cancellation signal, so the query runs to completion on this thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; a column missing from the
      // table throws here rather than returning wrong data.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      // The list is presized to the cursor's row count and is empty, never null, when the table
      // has no rows.
      final List<LogSaveData> _result = new ArrayList<LogSaveData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogSaveData _item;
        _item = new LogSaveData();
        final long _tmpRowId;
        // rowId is read with getLong without a null check, because it is the numeric key column.
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpTrxId;
        // The isNull check keeps a stored NULL as null instead of letting getString decide what to
        // return for it.
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _item.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _item.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _item.setFieldValue(_tmpFieldValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen in finally, so an exception from
      // mapping still frees both.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogSaveData getDataByName(final String fieldName) {
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As with the deletes, a null fieldName is bound as NULL and can never match, so the lookup
    // returns null.
    if (fieldName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fieldName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final LogSaveData _result;
      // Only the first row is mapped even if several transactions store this field name; which row
      // comes first is not fixed, because the query has no ORDER BY.
      if(_cursor.moveToFirst()) {
        _result = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _result.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _result.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _result.setFieldValue(_tmpFieldValue);
      } else {
        // No matching row yields null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LogSaveData> getDataListByName(final String fieldName) {
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fieldName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fieldName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      // Returns every row carrying this field name across all transactions, or an empty list when
      // there are none.
      final List<LogSaveData> _result = new ArrayList<LogSaveData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogSaveData _item;
        _item = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _item.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _item.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _item.setFieldValue(_tmpFieldValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Totals> getTotals() {
    // Example: trx A has currency EUR and amount 10, trx B has EUR and 5, and trx C has USD and 7;
    // this gives rows (EUR, 15, 2) and (USD, 7, 1). A transaction without both rows is left out. A
    // transaction with two amount rows is counted twice.
    final String _sql = "SELECT lsd1.field_value CURR, sum(lsd2.field_value) AMOUNT, COUNT(*) COUNT FROM (SELECT * FROM  log_save_data lsd WHERE lsd.field_name='currency') lsd1 JOIN(SELECT * FROM  log_save_data lsd WHERE lsd.field_name='amount') lsd2 \n"
            + "ON lsd1.trx_id = lsd2.trx_id \n"
            + "GROUP BY lsd1.field_value";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No column indexes are looked up by name here: CURR, AMOUNT and COUNT are read by position
      // 0, 1 and 2, matching their order in the SELECT.
      final List<Totals> _result = new ArrayList<Totals>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpCur;
        if (_cursor.isNull(0)) {
          _tmpCur = null;
        } else {
          _tmpCur = _cursor.getString(0);
        }
        final String _tmpAmo;
        if (_cursor.isNull(1)) {
          _tmpAmo = null;
        } else {
          // The SQLite sum of text values is numeric, so it reads as a string such as "15", or
          // "15.5" when any amount is fractional. Amount text that doesn't look like a number adds
          // 0.
          _tmpAmo = _cursor.getString(1);
        }
        final String _tmpCot;
        if (_cursor.isNull(2)) {
          _tmpCot = null;
        } else {
          _tmpCot = _cursor.getString(2);
        }
        // The constructor receives the count as its second argument and the amount as its third,
        // which is the reverse of the column order read above.
        final Totals _item = new Totals(_tmpCur,_tmpCot,_tmpAmo);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getTotalsCount() {
    // The per-currency counts from the same join as getTotals are summed into one number; with the
    // example trx A, B and C this is 2 + 1 = 3, the number of currency and amount pairs.
    final String _sql = "SELECT sum(lsd3.COUNT) FROM (SELECT count(*) COUNT from (select * from  log_save_data lsd where lsd.field_name='currency') lsd1 \n"
            + "join \n"
            + " (select * from  log_save_data lsd where lsd.field_name='amount') lsd2 \n"
            + "on lsd1.trx_id = lsd2.trx_id \n"
            + "group by lsd1.field_value) lsd3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate query always yields one row; when no pairs exist the sum is NULL, and the
      // Android SQLite cursor reads that as 0 through getInt.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // This default only applies when the cursor has no row at all.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogSaveData getDataByNameAndTrxId(final String fieldName, final String trxId) {
    // Both the field name and the transaction id must match, which picks out one field of one
    // transaction.
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ? AND trx_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fieldName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fieldName);
    }
    _argIndex = 2;
    if (trxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trxId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final LogSaveData _result;
      // When the same field was stored more than once for a transaction, only the first row
      // returned is mapped; an absent field gives null.
      if(_cursor.moveToFirst()) {
        _result = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _result.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _result.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _result.setFieldValue(_tmpFieldValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogSaveData getDataByNameAndValue(final String fieldName, final String fieldValue) {
    // The lookup matches the stored text exactly, so a value such as "10" won't match "10.0"; if
    // several transactions share the value, only one row is returned.
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ? AND field_value = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fieldName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fieldName);
    }
    _argIndex = 2;
    if (fieldValue == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fieldValue);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final LogSaveData _result;
      if(_cursor.moveToFirst()) {
        _result = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _result.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _result.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _result.setFieldValue(_tmpFieldValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public List<LogSaveData> getDataByTrxId(final String trxId) {
    // Returns every field row of one transaction, for example both its currency and amount rows.
    final String _sql = "SELECT * FROM log_save_data WHERE trx_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (trxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trxId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      // The list is empty, not null, when no row carries this trx_id or when trxId is null.
      final List<LogSaveData> _result = new ArrayList<LogSaveData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogSaveData _item;
        _item = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _item.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _item.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _item.setFieldValue(_tmpFieldValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because every column maps directly to a long or a String, so no type
  // converters are needed to read or write LogSaveData.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
