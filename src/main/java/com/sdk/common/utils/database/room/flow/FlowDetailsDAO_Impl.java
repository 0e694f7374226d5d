/*
 * Room data access for the flow table. Writes go through one insert adapter or two reusable delete
 * statements, and reads map each cursor row back to a FlowDetailsObjectToDatabase. Every write
 * runs in its own transaction, so a failure rolls back the whole call. Every read closes its
 * cursor and releases its query even when mapping throws. All methods block the calling thread and
 * share the one RoomDatabase handed to the constructor. The row with id LOCAL is treated apart:
 * clearAll leaves it in place and getLocalFlow reads it back.
 */
package com.sdk.common.utils.database.room.flow;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FlowDetailsDAO_Impl implements FlowDetailsDAO {
  private final RoomDatabase __db;

  // Compiles the insert once and binds each entity's four fields in column order for every row
  // written.
  private final EntityInsertionAdapter<FlowDetailsObjectToDatabase> __insertionAdapterOfFlowDetailsObjectToDatabase;

  // Reusable compiled deletes: acquire hands out the statement, and release must follow so the
  // next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfRemoveFlowById;

  public FlowDetailsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFlowDetailsObjectToDatabase = new EntityInsertionAdapter<FlowDetailsObjectToDatabase>(__db) {
      @Override
      public String createQuery() {
        // The key is (id, hash): a flow stored again with the same id and hash replaces its row.
        return "INSERT OR REPLACE INTO `flow` (`id`,`hash`,`isMain`,`flowJson`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FlowDetailsObjectToDatabase value) {
        // Bind indexes are 1-based and follow the column order of createQuery: 1 id, 2 hash, 3
        // isMain, 4 flowJson.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHash());
        }
        // The flag is written as exactly 1 or 0, which is what getMainFlow's "isMain = 1" matches.
        final int _tmp = value.isMain() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getFlowJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFlowJson());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every flow except the LOCAL one, so that row outlives a full clear.
        final String _query = "DELETE FROM flow WHERE NOT id = 'LOCAL'";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveFlowById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so every stored hash of that flow is removed together.
        final String _query = "DELETE FROM flow WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void addAll(final List<FlowDetailsObjectToDatabase> list) {
    // Room refuses this blocking call when it is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction: if one row fails, none of the list is kept.
      __insertionAdapterOfFlowDetailsObjectToDatabase.insert(list);
      // Without this mark, endTransaction rolls back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when the insert throws, so no transaction stays open; the exception still
      // reaches the caller.
      __db.endTransaction();
    }
  }

  @Override
  public void add(final FlowDetailsObjectToDatabase data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The same id with a new hash is a new key, so it adds a second row beside the old one
      // instead of replacing it.
      __insertionAdapterOfFlowDetailsObjectToDatabase.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released only in the finally
    // block, after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count is dropped, so the caller cannot tell how many flows were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void removeFlowById(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFlowById.acquire();
    int _argIndex = 1;
    // A null id binds SQL NULL, and "id = NULL" matches no row, so the call then deletes nothing.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so the shared statement is freed even when the delete throws.
      __preparedStmtOfRemoveFlowById.release(_stmt);
    }
  }

  @Override
  public List<FlowDetailsObjectToDatabase> getAll() {
    final String _sql = "SELECT * FROM flow";
    // Zero arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly rather than copied first, and no cancellation signal is given.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws when its column is missing from the result, so a schema mismatch fails
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfIsMain = CursorUtil.getColumnIndexOrThrow(_cursor, "isMain");
      final int _cursorIndexOfFlowJson = CursorUtil.getColumnIndexOrThrow(_cursor, "flowJson");
      // An empty table yields an empty list, never null.
      final List<FlowDetailsObjectToDatabase> _result = new ArrayList<FlowDetailsObjectToDatabase>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FlowDetailsObjectToDatabase _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        // SQLite has no boolean type: the flag is stored as an integer, and any non-zero value reads
        // as true.
        _tmpIsMain = _tmp != 0;
        final String _tmpFlowJson;
        if (_cursor.isNull(_cursorIndexOfFlowJson)) {
          _tmpFlowJson = null;
        } else {
          _tmpFlowJson = _cursor.getString(_cursorIndexOfFlowJson);
        }
        // Every row becomes an entity; none is skipped, even one whose text columns are all null.
        _item = new FlowDetailsObjectToDatabase(_tmpId,_tmpHash,_tmpIsMain,_tmpFlowJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed and released on every exit, including a throw during mapping.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FlowDetailsObjectToDatabase getMainFlow() {
    // Matches only the stored value 1. The insert adapter writes only 0 or 1, so every main row it
    // stored is found.
    final String _sql = "SELECT * FROM flow WHERE isMain = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfIsMain = CursorUtil.getColumnIndexOrThrow(_cursor, "isMain");
      final int _cursorIndexOfFlowJson = CursorUtil.getColumnIndexOrThrow(_cursor, "flowJson");
      final FlowDetailsObjectToDatabase _result;
      // With several rows flagged main, the first one the cursor returns is used.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        // SQLite has no boolean type: the flag is stored as an integer, and any non-zero value reads
        // as true.
        _tmpIsMain = _tmp != 0;
        final String _tmpFlowJson;
        if (_cursor.isNull(_cursorIndexOfFlowJson)) {
          _tmpFlowJson = null;
        } else {
          _tmpFlowJson = _cursor.getString(_cursorIndexOfFlowJson);
        }
        _result = new FlowDetailsObjectToDatabase(_tmpId,_tmpHash,_tmpIsMain,_tmpFlowJson);
      } else {
        // No main row gives null rather than an empty entity, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FlowDetailsObjectToDatabase getLocalFlow() {
    // LOCAL is a literal in the SQL, not a bound argument, and matches only that exact id.
    final String _sql = "SELECT * FROM flow WHERE id = 'LOCAL'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfIsMain = CursorUtil.getColumnIndexOrThrow(_cursor, "isMain");
      final int _cursorIndexOfFlowJson = CursorUtil.getColumnIndexOrThrow(_cursor, "flowJson");
      final FlowDetailsObjectToDatabase _result;
      // No LOCAL row yields null; ExecFlowDatabase then stores the built-in flow.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        // SQLite has no boolean type: the flag is stored as an integer, and any non-zero value reads
        // as true.
        _tmpIsMain = _tmp != 0;
        final String _tmpFlowJson;
        if (_cursor.isNull(_cursorIndexOfFlowJson)) {
          _tmpFlowJson = null;
        } else {
          _tmpFlowJson = _cursor.getString(_cursorIndexOfFlowJson);
        }
        _result = new FlowDetailsObjectToDatabase(_tmpId,_tmpHash,_tmpIsMain,_tmpFlowJson);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps to a String or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
