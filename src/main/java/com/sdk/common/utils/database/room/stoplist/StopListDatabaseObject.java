package com.sdk.common.utils.database.room.stoplist;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "stop_lists")
public class StopListDatabaseObject {
    /**
     * Stays at the int default 0 after the constructor runs. The insert binds 0 as NULL, so SQLite
     * picks the id. A nonzero value replaces the row that already has that id.
     */
    @PrimaryKey (autoGenerate = true)
    @ColumnInfo (name = "rowid")
    private int rowId;

    @ColumnInfo (name = "SUPPLIER")
    private String supplier;

    @ColumnInfo (name = "SERVER_LAST_UPDATE")
    private long serverLastUpdate;

    @ColumnInfo (name = "LOCAL_LAST_UPDATE")
    private long localLastUpdate;

    @ColumnInfo (name = "TYPE")
    private String type;

    @ColumnInfo (name = "HASH")
    private String hash;

    /**
     * Takes every column except the row id, which stays 0 until setRowId is called or the object
     * is read back from the database.
     */
    public StopListDatabaseObject(String supplier, long serverLastUpdate, long localLastUpdate, String type, String hash) {
        this.supplier = supplier;
        this.serverLastUpdate = serverLastUpdate;
        this.localLastUpdate = localLastUpdate;
        this.type = type;
        this.hash = hash;
    }

    public int getRowId() {
        return rowId;
    }
    public String getSupplier() {
        return supplier;
    }
    public long getServerLastUpdate() {
        return serverLastUpdate;
    }
    public long getLocalLastUpdate() {
        return localLastUpdate;
    }
    public String getType() {
        return type;
    }
    public String getHash() {
        return hash;
    }

    public void setRowId(int value) {
        rowId = value;
    }
    public void setSupplier(String value) {
        supplier = value;
    }
    public void setServerLastUpdate(long value) {
        serverLastUpdate = value;
    }
    public void setLocalLastUpdate(long value) {
        localLastUpdate = value;
    }
    public void setType(String value) {
        type = value;
    }
    public void setHash(String value) {
        hash = value;
    }
}
