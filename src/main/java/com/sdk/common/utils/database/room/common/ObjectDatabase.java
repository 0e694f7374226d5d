/*
 * Declares the Room database: four entity tables at schema version 5, and automatic migrations for
 * the 3→4 and 4→5 steps. It has one abstract accessor per DAO, which Room's implementation class
 * fills in. The schema is exported because Room derives auto-migrations from the exported schema
 * files.
 */
package com.sdk.common.utils.database.room.common;

import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.utils.database.room.flow.FlowDetailsDAO;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

@Database(
        entities = {
                LogSaveData.class,
                FlowDetailsObjectToDatabase.class,
                StopListDatabaseObject.class,
                Totals.class
        },
        autoMigrations = {
                @AutoMigration(from = 3, to = 4),
                @AutoMigration(from = 4, to = 5)
        },
        version = 5,
        exportSchema = true
)
public abstract class ObjectDatabase extends RoomDatabase {

    // Totals has no accessor of its own among these three.
    public abstract LogSaveDataDAO logSaveDataDAO();

    public abstract FlowDetailsDAO flowDetailsDAO();

    public abstract StopListsDAO stopListsDAO();

}
