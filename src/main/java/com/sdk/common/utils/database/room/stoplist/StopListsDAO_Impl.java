/*
 * Implements StopListsDAO on a RoomDatabase by running SQL on the stop_lists table and mapping
 * each row to a StopListDatabaseObject. The batch insert and the three deletes each run inside a
 * transaction that commits only once setTransactionSuccessful is reached, so a statement that
 * throws leaves the table unchanged. The deletes reuse a SharedSQLiteStatement held by this DAO
 * and must release it after the transaction ends. The reads take a pooled RoomSQLiteQuery, bind
 * arguments by position and read a Cursor, then close the cursor and release the query in finally.
 * A null String argument is bound as SQL NULL, and because NULL = NULL is not true in SQL, such a
 * call matches no rows.
 */
package com.sdk.common.utils.database.room.stoplist;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method works through the single RoomDatabase passed to the constructor. The statement
 * holders below are built once there and shared by later calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StopListsDAO_Impl implements StopListsDAO {
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE used by addAll. The bind positions must follow the
  // column list in createQuery.
  private final EntityInsertionAdapter<StopListDatabaseObject> __insertionAdapterOfStopListDatabaseObject;

  // Each delete holder hands out a compiled statement on acquire. The caller must return it with
  // release so that later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfRemoveByType;

  private final SharedSQLiteStatement __preparedStmtOfRemoveByHash;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public StopListsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStopListDatabaseObject = new EntityInsertionAdapter<StopListDatabaseObject>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a rowId of 0 into NULL, so SQLite assigns the next rowid. Any other rowId
        // overwrites the row with that id because of OR REPLACE. Example: an object made by the
        // constructor has rowId 0 and gets a fresh id, while one with rowId 7 replaces row 7.
        return "INSERT OR REPLACE INTO `stop_lists` (`rowid`,`SUPPLIER`,`SERVER_LAST_UPDATE`,`LOCAL_LAST_UPDATE`,`TYPE`,`HASH`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StopListDatabaseObject value) {
        // Positions 1 to 6 follow the column order in createQuery. The rowId is bound even when it
        // is 0, which relies on nullif to turn 0 into a fresh id.
        stmt.bindLong(1, value.getRowId());
        // A null string must be bound with bindNull, because bindString rejects null.
        if (value.getSupplier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSupplier());
        }
        // The two update values are primitive longs, so they never need a null check.
        stmt.bindLong(3, value.getServerLastUpdate());
        stmt.bindLong(4, value.getLocalLastUpdate());
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getHash() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHash());
        }
      }
    };
    this.__preparedStmtOfRemoveByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists WHERE TYPE = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveByHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists WHERE HASH = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists";
        return _query;
      }
    };
  }

  @Override
  public void addAll(final List<StopListDatabaseObject> stopListDatabaseObjects) {
    // Checks that no suspending transaction is active before this blocking call goes ahead.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every object is inserted in one transaction. If any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
      __insertionAdapterOfStopListDatabaseObject.insert(stopListDatabaseObjects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeByType(final String type) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before beginTransaction. The statement is released only after
    // endTransaction in finally, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByType.acquire();
    int _argIndex = 1;
    // A null type binds NULL, and TYPE = NULL never holds, so the call deletes nothing.
    if (type == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, type);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveByType.release(_stmt);
    }
  }

  @Override
  public void removeByHash(final String hash) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByHash.acquire();
    int _argIndex = 1;
    // As with type, a null hash matches no row and deletes nothing.
    if (hash == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, hash);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveByHash.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    __db.assertNotSuspendingTransaction();
    // Uses the same acquire, transaction and release order as the other deletes, but with no
    // argument, so every row is cleared.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<StopListDatabaseObject> getAll() {
    final String _sql = "SELECT * FROM stop_lists";
    // The second argument is the number of bind arguments, zero here. The release in finally
    // returns the query to the pool even if reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query instead of once per row.
      // getColumnIndexOrThrow throws if the result lacks a column.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      // getCount presizes the list. An empty table gives an empty list, never null.
      final List<StopListDatabaseObject> _result = new ArrayList<StopListDatabaseObject>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StopListDatabaseObject _item;
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        // The constructor has no row id parameter, so the id is set afterwards from the rowid
        // column.
        _item = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StopListDatabaseObject> getBySuppler(final String supplier) {
    final String _sql = "SELECT * FROM stop_lists WHERE SUPPLIER = ?";
    // Takes one argument, so a null supplier makes SUPPLIER = NULL and returns an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (supplier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, supplier);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      final List<StopListDatabaseObject> _result = new ArrayList<StopListDatabaseObject>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StopListDatabaseObject _item;
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _item = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StopListDatabaseObject getByTypeAndHash(final String type, final String encryptedData) {
    final String _sql = "SELECT * FROM stop_lists WHERE TYPE = ? AND HASH = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 2;
    if (encryptedData == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, encryptedData);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      final StopListDatabaseObject _result;
      // Only the first row is read. Rows after it with the same type and hash are ignored, and
      // with no matching row the result is null.
      if(_cursor.moveToFirst()) {
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _result = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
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
  public StopListDatabaseObject getByTypeAndPrefix(final String type, final String data) {
    // Each use of the named data parameter becomes its own placeholder, so the query has 20
    // arguments: type at position 1 and data at positions 2 through 20. substr(data, 1, n) gives
    // the first n characters, or the whole string when data is shorter. Example: for data
    // "ABCDEF", a HASH of "ABC" matches at n = 3, and a HASH of "ABCDEF" matches at n = 6 through
    // 19. A HASH longer than 19 characters can never match.
    final String _sql = "SELECT * \n"
            + "FROM stop_lists \n"
            + "WHERE TYPE = ? AND (\n"
            + "  HASH = substr(?, 1, 1) OR \n"
            + "  HASH = substr(?, 1, 2) OR\n"
            + "  HASH = substr(?, 1, 3) OR\n"
            + "  HASH = substr(?, 1, 4) OR\n"
            + "  HASH = substr(?, 1, 5) OR\n"
            + "  HASH = substr(?, 1, 6) OR\n"
            + "  HASH = substr(?, 1, 7) OR\n"
            + "  HASH = substr(?, 1, 8) OR\n"
            + "  HASH = substr(?, 1, 9) OR\n"
            + "  HASH = substr(?, 1, 10) OR\n"
            + "  HASH = substr(?, 1, 11) OR\n"
            + "  HASH = substr(?, 1, 12) OR\n"
            + "  HASH = substr(?, 1, 13) OR\n"
            + "  HASH = substr(?, 1, 14) OR\n"
            + "  HASH = substr(?, 1, 15) OR\n"
            + "  HASH = substr(?, 1, 16) OR\n"
            + "  HASH = substr(?, 1, 17) OR\n"
            + "  HASH = substr(?, 1, 18) OR\n"
            + "  HASH = substr(?, 1, 19)\n"
            + ")";
    // The count 20 must stay equal to the number of placeholders in the query above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 20);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // The same data value is bound to all 19 substr placeholders. When data is null, every substr
    // yields NULL, no row matches and the method returns null.
    _argIndex = 2;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 3;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 4;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 5;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 6;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 7;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 8;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 9;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 10;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 11;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 12;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 13;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 14;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 15;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 16;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 17;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 18;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 19;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 20;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      final StopListDatabaseObject _result;
      // When more than one stored prefix matches, such as "AB" and "ABC" for data "ABCD", only the
      // first row the cursor returns is used. The query asks for no order, so which of those rows
      // comes first is not fixed.
      if(_cursor.moveToFirst()) {
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _result = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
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
  public String getMaxLocalUpdate() {
    // max over an empty table still returns one row, holding NULL, and that maps to a null result
    // here.
    final String _sql = "SELECT max(LOCAL_LAST_UPDATE) FROM stop_lists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          // getString on the integer column gives its decimal text, so a largest stored value of
          // 1234 is returned as "1234".
          _result = _cursor.getString(0);
        }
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
  public String getMaxServerUpdate() {
    // Reads the server column through the same single-row path: null when the table is empty,
    // otherwise the largest value as text.
    final String _sql = "SELECT max(SERVER_LAST_UPDATE) FROM stop_lists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every field maps straight from an int, long or String, so no
  // type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
