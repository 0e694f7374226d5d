/*
 * Moves the schema from version 4 to 5 by creating the Totals table. It uses the same statement as
 * the fresh-install path, so schema validation accepts a file built by either route.
 */
package com.sdk.common.utils.database.room.common;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class ObjectDatabase_AutoMigration_4_5_Impl extends Migration {
  public ObjectDatabase_AutoMigration_4_5_Impl() {
    super(4, 5);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `Totals` (`CURR` TEXT NOT NULL, `COUNT` TEXT, `AMOUNT` TEXT, PRIMARY KEY(`CURR`))");
  }
}
