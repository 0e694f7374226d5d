/*
 * Implements the abstract Room database. It supplies the open helper that creates, upgrades and
 * validates the SQLite file, the invalidation tracker, the table wipe, the migration list and
 * lazily built DAOs. Room calls createOpenHelper once while building the database. The delegate
 * then runs createAllTables on a new file, the auto-migrations followed by onValidateSchema on an
 * older one, and onOpen on every open. Table names and column definitions repeat across creation,
 * dropping, validation, tracking, clearing and the 4→5 migration, and all of them must agree with
 * the entity classes.
 */
package com.sdk.common.utils.database.room.common;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sdk.common.utils.database.room.flow.FlowDetailsDAO;
import com.sdk.common.utils.database.room.flow.FlowDetailsDAO_Impl;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO_Impl;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObjectDatabase_Impl extends ObjectDatabase {
  /**
   * Cached DAO instances, created on first request. They are volatile so that the unlocked null
   * check in the getters sees a fully built object.
   */
  private volatile LogSaveDataDAO _logSaveDataDAO;

  private volatile FlowDetailsDAO _flowDetailsDAO;

  private volatile StopListsDAO _stopListsDAO;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper receives version 5 and two hash strings. On open it compares the identity
    // hash stored in room_master_table with them and rejects a file whose schema does not match.
    // After an upgrade it runs onValidateSchema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Builds the full version-5 schema for a new file and after destructive recreation, so the
        // result must equal what applying every migration to an older file produces.
        db.execSQL("CREATE TABLE IF NOT EXISTS `log_save_data` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trx_id` TEXT, `field_name` TEXT, `field_value` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `flow` (`id` TEXT NOT NULL, `hash` TEXT NOT NULL, `isMain` INTEGER NOT NULL, `flowJson` TEXT, PRIMARY KEY(`id`, `hash`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `stop_lists` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `SUPPLIER` TEXT, `SERVER_LAST_UPDATE` INTEGER NOT NULL, `LOCAL_LAST_UPDATE` INTEGER NOT NULL, `TYPE` TEXT, `HASH` TEXT)");
        // Two indexes on stop_lists, one on TYPE and one on TYPE plus HASH. The validation below
        // expects both, in ascending order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stop_lists_TYPE` ON `stop_lists` (`TYPE`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stop_lists_TYPE_HASH` ON `stop_lists` (`TYPE`, `HASH`)");
        // Totals is created here for new files and by the 4→5 migration for upgraded ones, so both
        // statements must stay identical.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Totals` (`CURR` TEXT NOT NULL, `COUNT` TEXT, `AMOUNT` TEXT, PRIMARY KEY(`CURR`))");
        // Records the schema identity in Room's bookkeeping table. INSERT OR REPLACE keeps a
        // single row, which the identity check reads on later opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cf373bee1a5a7e526c41986b6966ff63')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used when Room discards data instead of migrating. The tables are dropped first, and
        // only then are registered callbacks told, so the callbacks see the emptied schema.
        db.execSQL("DROP TABLE IF EXISTS `log_save_data`");
        db.execSQL("DROP TABLE IF EXISTS `flow`");
        db.execSQL("DROP TABLE IF EXISTS `stop_lists`");
        db.execSQL("DROP TABLE IF EXISTS `Totals`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Lets registered callbacks react to a newly created file once its tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database handle and invalidation tracker are set up before user callbacks run, so a
        // callback that queries or observes tables finds them ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's full-text-search sync triggers before any migration SQL runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each table is checked the same way. The expected columns and indexes are compared with
        // what TableInfo.read finds in the file, and the first difference returns a failure that
        // lists both. Each column gives its name, SQL type, not-null flag, position in the primary
        // key and default.
        final HashMap<String, TableInfo.Column> _columnsLogSaveData = new HashMap<String, TableInfo.Column>(4);
        _columnsLogSaveData.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSaveData.put("trx_id", new TableInfo.Column("trx_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSaveData.put("field_name", new TableInfo.Column("field_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSaveData.put("field_value", new TableInfo.Column("field_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogSaveData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogSaveData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogSaveData = new TableInfo("log_save_data", _columnsLogSaveData, _foreignKeysLogSaveData, _indicesLogSaveData);
        final TableInfo _existingLogSaveData = TableInfo.read(db, "log_save_data");
        if (!_infoLogSaveData.equals(_existingLogSaveData)) {
          return new RoomOpenHelper.ValidationResult(false, "log_save_data(com.sdk.common.messages.aria.entities.LogSaveData).\n"
                  + " Expected:\n" + _infoLogSaveData + "\n"
                  + " Found:\n" + _existingLogSaveData);
        }
        final HashMap<String, TableInfo.Column> _columnsFlow = new HashMap<String, TableInfo.Column>(4);
        // id and hash carry key positions 1 and 2, matching PRIMARY KEY(`id`, `hash`). A file
        // keyed on id alone would report a mismatch here.
        _columnsFlow.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlow.put("hash", new TableInfo.Column("hash", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlow.put("isMain", new TableInfo.Column("isMain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlow.put("flowJson", new TableInfo.Column("flowJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFlow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFlow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFlow = new TableInfo("flow", _columnsFlow, _foreignKeysFlow, _indicesFlow);
        final TableInfo _existingFlow = TableInfo.read(db, "flow");
        if (!_infoFlow.equals(_existingFlow)) {
          return new RoomOpenHelper.ValidationResult(false, "flow(com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase).\n"
                  + " Expected:\n" + _infoFlow + "\n"
                  + " Found:\n" + _existingFlow);
        }
        final HashMap<String, TableInfo.Column> _columnsStopLists = new HashMap<String, TableInfo.Column>(6);
        _columnsStopLists.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("SUPPLIER", new TableInfo.Column("SUPPLIER", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both update columns are INTEGER and not null, matching the DDL above. Changing
        // nullability in the entity changes these flags.
        _columnsStopLists.put("SERVER_LAST_UPDATE", new TableInfo.Column("SERVER_LAST_UPDATE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("LOCAL_LAST_UPDATE", new TableInfo.Column("LOCAL_LAST_UPDATE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("TYPE", new TableInfo.Column("TYPE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("HASH", new TableInfo.Column("HASH", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStopLists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStopLists = new HashSet<TableInfo.Index>(2);
        _indicesStopLists.add(new TableInfo.Index("index_stop_lists_TYPE", false, Arrays.asList("TYPE"), Arrays.asList("ASC")));
        _indicesStopLists.add(new TableInfo.Index("index_stop_lists_TYPE_HASH", false, Arrays.asList("TYPE","HASH"), Arrays.asList("ASC","ASC")));
        final TableInfo _infoStopLists = new TableInfo("stop_lists", _columnsStopLists, _foreignKeysStopLists, _indicesStopLists);
        final TableInfo _existingStopLists = TableInfo.read(db, "stop_lists");
        if (!_infoStopLists.equals(_existingStopLists)) {
          return new RoomOpenHelper.ValidationResult(false, "stop_lists(com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject).\n"
                  + " Expected:\n" + _infoStopLists + "\n"
                  + " Found:\n" + _existingStopLists);
        }
        final HashMap<String, TableInfo.Column> _columnsTotals = new HashMap<String, TableInfo.Column>(3);
        // CURR alone forms the primary key of Totals.
        _columnsTotals.put("CURR", new TableInfo.Column("CURR", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTotals.put("COUNT", new TableInfo.Column("COUNT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTotals.put("AMOUNT", new TableInfo.Column("AMOUNT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTotals = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTotals = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTotals = new TableInfo("Totals", _columnsTotals, _foreignKeysTotals, _indicesTotals);
        final TableInfo _existingTotals = TableInfo.read(db, "Totals");
        if (!_infoTotals.equals(_existingTotals)) {
          return new RoomOpenHelper.ValidationResult(false, "Totals(com.sdk.common.entities.Totals).\n"
                  + " Expected:\n" + _infoTotals + "\n"
                  + " Found:\n" + _existingTotals);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cf373bee1a5a7e526c41986b6966ff63", "8807549bd32e0894f1fccaa5a59735d9");
    // Wraps the callback and the file name in a configuration and passes it to the configured
    // factory, which decides how the SQLite file is actually opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Change notifications cover the four entity tables. No full-text shadow tables or views
    // exist, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log_save_data","flow","stop_lists","Totals");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, the checkpoint and the VACUUM below
    // block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `log_save_data`");
      _db.execSQL("DELETE FROM `flow`");
      _db.execSQL("DELETE FROM `stop_lists`");
      _db.execSQL("DELETE FROM `Totals`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint writes pending pages into the main file, and VACUUM then shrinks
      // it. VACUUM is skipped while an enclosing transaction is still open, because SQLite cannot
      // vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that they were supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LogSaveDataDAO.class, LogSaveDataDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(FlowDetailsDAO.class, FlowDetailsDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(StopListsDAO.class, StopListsDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because neither auto-migration declares a spec class.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Room chains these by version, so a version-3 file runs 3→4 and then 4→5. No auto-migration
    // covers versions below 3.
    return Arrays.asList(new Migration[]{new ObjectDatabase_AutoMigration_3_4_Impl(),
        new ObjectDatabase_AutoMigration_4_5_Impl()});
  }

  @Override
  public LogSaveDataDAO logSaveDataDAO() {
    // Double-checked lazy creation. The volatile read skips the lock once the DAO is built, and
    // the re-check under the database's own monitor stops two threads from creating separate DAOs.
    if (_logSaveDataDAO != null) {
      return _logSaveDataDAO;
    } else {
      synchronized(this) {
        if(_logSaveDataDAO == null) {
          _logSaveDataDAO = new LogSaveDataDAO_Impl(this);
        }
        return _logSaveDataDAO;
      }
    }
  }

  @Override
  public FlowDetailsDAO flowDetailsDAO() {
    // Same lazy pattern as logSaveDataDAO, giving one FlowDetailsDAO per database instance.
    if (_flowDetailsDAO != null) {
      return _flowDetailsDAO;
    } else {
      synchronized(this) {
        if(_flowDetailsDAO == null) {
          _flowDetailsDAO = new FlowDetailsDAO_Impl(this);
        }
        return _flowDetailsDAO;
      }
    }
  }

  @Override
  public StopListsDAO stopListsDAO() {
    // Same lazy pattern, giving one StopListsDAO per database instance.
    if (_stopListsDAO != null) {
      return _stopListsDAO;
    } else {
      synchronized(this) {
        if(_stopListsDAO == null) {
          _stopListsDAO = new StopListsDAO_Impl(this);
        }
        return _stopListsDAO;
      }
    }
  }
}
