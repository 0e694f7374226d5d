/*
 * Declares the SQL that StopListsDAO_Impl runs against the stop_lists table. It covers a batch
 * insert that replaces conflicting rows and deletes by type, by hash or of every row. It also
 * covers lookups by supplier, by exact type and hash, or by type and a hash that is a prefix of
 * given data, and the largest local and server update values. The single-row lookups return null
 * when nothing matches.
 */
package com.sdk.common.utils.database.room.stoplist;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StopListsDAO {
    /**
     * With REPLACE, a row that has the same rowid is removed before the insert, so adding an
     * object that was read back updates that row.
     */
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<StopListDatabaseObject> stopListDatabaseObjects);

    @Query("DELETE FROM stop_lists WHERE TYPE = :type")
    void removeByType(String type);

    @Query("DELETE FROM stop_lists WHERE HASH = :hash")
    void removeByHash(String hash);

    @Query("DELETE FROM stop_lists")
    void removeAll();

    @Query("SELECT * FROM stop_lists")
    List<StopListDatabaseObject> getAll();

    @Query("SELECT * FROM stop_lists WHERE SUPPLIER = :supplier")
    List<StopListDatabaseObject> getBySuppler(String supplier);

    /**
     * Both columns must match exactly; the second argument is compared against HASH as given.
     */
    @Query("SELECT * FROM stop_lists WHERE TYPE = :type AND HASH = :encryptedData")
    StopListDatabaseObject getByTypeAndHash(String type, String encryptedData);

    /**
     * Finds an entry of the given type whose hash equals one of the first 1 to 19 characters of data.
     */
    @Query(
            "SELECT * \n" +
            "FROM stop_lists \n" +
            "WHERE TYPE = :type AND (\n" +
            "  HASH = substr(:data, 1, 1) OR \n" +
            "  HASH = substr(:data, 1, 2) OR\n" +
            "  HASH = substr(:data, 1, 3) OR\n" +
            "  HASH = substr(:data, 1, 4) OR\n" +
            "  HASH = substr(:data, 1, 5) OR\n" +
            "  HASH = substr(:data, 1, 6) OR\n" +
            "  HASH = substr(:data, 1, 7) OR\n" +
            "  HASH = substr(:data, 1, 8) OR\n" +
            "  HASH = substr(:data, 1, 9) OR\n" +
            "  HASH = substr(:data, 1, 10) OR\n" +
            "  HASH = substr(:data, 1, 11) OR\n" +
            "  HASH = substr(:data, 1, 12) OR\n" +
            "  HASH = substr(:data, 1, 13) OR\n" +
            "  HASH = substr(:data, 1, 14) OR\n" +
            "  HASH = substr(:data, 1, 15) OR\n" +
            "  HASH = substr(:data, 1, 16) OR\n" +
            "  HASH = substr(:data, 1, 17) OR\n" +
            "  HASH = substr(:data, 1, 18) OR\n" +
            "  HASH = substr(:data, 1, 19)\n" +
            ")"
    )
    StopListDatabaseObject getByTypeAndPrefix(String type, String data);

    /**
     * The largest value comes back as text rather than a number, and as null when the table has no
     * rows.
     */
    @Query("SELECT max(LOCAL_LAST_UPDATE) FROM stop_lists")
    String getMaxLocalUpdate();

    @Query("SELECT max(SERVER_LAST_UPDATE) FROM stop_lists")
    String getMaxServerUpdate();
}
