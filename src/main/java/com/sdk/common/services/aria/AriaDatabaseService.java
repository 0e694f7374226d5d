/*
 * Builds the single Room database for the service, using DATABASE_NAME and the ObjectDatabase
 * schema. Before building, init reads the schema version of any existing database file. If that
 * version is below MIN_AUTOMIGRATION_VERSION, or the read throws, every file in the database
 * directory whose name contains the database name is copied into the app's files directory, and
 * the builder falls back to destructive migration. A missing file, or a version at or above the
 * threshold, keeps normal migration.
 */
package com.sdk.common.services.aria;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.common.ObjectDatabase;

import java.io.File;

public class AriaDatabaseService extends DatabaseService<ObjectDatabase> {

    private static final String TAG = AriaDatabaseService.class.getCanonicalName();
    private static final String DATABASE_NAME = "AriaDatabase";
    private static final int MIN_AUTOMIGRATION_VERSION = 3;

    /**
     * Monitor for the double-checked creation in getInstance.
     */
    private static final Object lock = new Object();

    public static AriaDatabaseService getInstance() {
        // Reads the inherited ourInstance into a local and checks it again under the lock, so
        // callers that race on first use still create only one service.
        AriaDatabaseService service = (AriaDatabaseService) ourInstance;
        if (service == null) {
            synchronized (lock) {
                service = (AriaDatabaseService) ourInstance;
                if (service == null) {
                    service = new AriaDatabaseService();
                    ourInstance = service;
                }
            }
        }
        return service;
    }

    // True when an existing database is older than the auto-migration version (or unreadable);
    // its files are then backed up before a destructive migration.
    private boolean forceUpdate(Context context) {
        // Starts true so that an exception anywhere in the check counts as needing the backup. For
        // example, a stored version of 2 keeps it true, while a stored version of 3 clears it.
        boolean updated = true;
        try {
            File file = new File(context.getDatabasePath(DATABASE_NAME).getPath());
            if (file.exists()) {
                SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(),
                        null, SQLiteDatabase.OPEN_READONLY);
                int version = database.getVersion();
                // Closes the read-only handle before Room builds its own connection to the same
                // file.
                database.close();
                if (version >= MIN_AUTOMIGRATION_VERSION) {
                    updated = false;
                }
            } else {
                updated = false;
            }

        } catch (Exception e) {
        }
        if (updated) {
            copyDbFiles(context);
        }
        return updated;
    }

    private void copyDbFiles(Context context) {
        try {
            // Matching by substring also picks up companion files that share the base name, such
            // as -wal, -shm or -journal. Each copy keeps its name in getFilesDir, and any
            // exception is only logged, so init still goes on to build the database.
            for (File dbFile : new File(context.getDatabasePath(DATABASE_NAME).getParent()).listFiles()) {
                if (dbFile.getName().contains(DATABASE_NAME)) {
                    FilesUtils.copy(dbFile, new File(context.getFilesDir(), dbFile.getName()));
                }
            }
        } catch (Exception e) {
            Logger.instance().w(TAG, "Failed to save AriaDatabase on fallbackToDestructiveMigration");
        }
    }

    @Override
    public void init(Context context) {
        RoomDatabase.Builder builder = Room.databaseBuilder(context, ObjectDatabase.class, DATABASE_NAME);
        // Runs before build so the backup copies exist before Room may later drop and recreate the
        // tables.
        if (forceUpdate(context)) {
            builder.fallbackToDestructiveMigration();
        }
        setService((ObjectDatabase) builder.build());
    }
}
