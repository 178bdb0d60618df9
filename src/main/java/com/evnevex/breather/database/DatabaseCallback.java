/*
 * Room open-helper delegate for the devices schema. It creates and drops the tables, checks after
 * a migration that devices has the expected columns and index, and forwards create and open events
 * to the database's registered callbacks. On open it first hands the connection to
 * AppDatabase_Impl.opened, so the invalidation tracker is running before any callback runs.
 */
package com.evnevex.breather.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

class DatabaseCallback extends RoomOpenHelper.Delegate {
    final AppDatabase_Impl database;

    /**
     * version is the schema version Room compares with the file's stored version to choose between
     * creating, migrating or, with the destructive fallback, dropping and recreating.
     */
    DatabaseCallback(AppDatabase_Impl appDatabase_Impl, int version) {
        super(version);
        this.database = appDatabase_Impl;
    }

    // Creates all tables.
    @Override
    public void createAllTables(SupportSQLiteDatabase db) {
        // uid is AUTOINCREMENT, so ids of deleted rows are not reused. The numeric columns are NOT
        // NULL because Device holds them as primitives.
        db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `name` TEXT, `remain` REAL NOT NULL, `temp` REAL NOT NULL, `direction` INTEGER NOT NULL, `batt_life` INTEGER NOT NULL, `last_sync` INTEGER NOT NULL, `last_index` INTEGER NOT NULL, `packet_count` INTEGER NOT NULL)");
        // A second row with the same non-null address fails this unique index, while SQLite lets
        // several rows hold a NULL address.
        db.execSQL("CREATE UNIQUE INDEX `index_devices_address` ON `devices` (`address`)");
        // The hash written here must match the string in AppDatabase_Impl.createOpenHelper, or
        // Room rejects the file on open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"37bf382f8b240ed9a83ad5467a4b578a\")");
    }

    // Drops all tables.
    @Override
    public void dropAllTables(SupportSQLiteDatabase db) {
        // Only devices is dropped; room_master_table stays and createAllTables rewrites its row.
        db.execSQL("DROP TABLE IF EXISTS `devices`");
    }

    // Notifies the registered callbacks that the database was created.
    @Override
    protected void onCreate(SupportSQLiteDatabase db) {
        // A null list means there are no callbacks to notify.
        if (this.database.callbacks() != null) {
            int size = this.database.callbacks().size();
            for (int i = 0; i < size; i++) {
                this.database.callbacks().get(i).onCreate(db);
            }
        }
    }

    // Stores the opened database and notifies the registered callbacks.
    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        this.database.opened(db);
        if (this.database.callbacks() != null) {
            int size = this.database.callbacks().size();
            for (int i = 0; i < size; i++) {
                this.database.callbacks().get(i).onOpen(db);
            }
        }
    }

    // Checks that the devices table matches the expected schema.
    @Override
    protected void validateMigration(SupportSQLiteDatabase db) {
        // Column arguments are name, SQL type, not-null flag and primary-key position; uid is the
        // only key column, at position 1.
        HashMap<String, TableInfo.Column> columns = new HashMap<>(10);
        columns.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        columns.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        columns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        columns.put("remain", new TableInfo.Column("remain", "REAL", true, 0));
        columns.put("temp", new TableInfo.Column("temp", "REAL", true, 0));
        columns.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0));
        columns.put("batt_life", new TableInfo.Column("batt_life", "INTEGER", true, 0));
        columns.put("last_sync", new TableInfo.Column("last_sync", "INTEGER", true, 0));
        columns.put("last_index", new TableInfo.Column("last_index", "INTEGER", true, 0));
        columns.put("packet_count", new TableInfo.Column("packet_count", "INTEGER", true, 0));
        HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> indices = new HashSet<>(1);
        indices.add(new TableInfo.Index("index_devices_address", true, Arrays.asList("address")));
        TableInfo expected = new TableInfo("devices", columns, foreignKeys, indices);
        // Reads the live schema of devices and compares it with the expected one. Any difference
        // in columns, types, nullability, key or index throws.
        TableInfo read = TableInfo.read(db, "devices");
        if (!expected.equals(read)) {
            throw new IllegalStateException("Migration didn't properly handle devices(com.evnevex.breather.database.Device).\n Expected:\n" + expected + "\n Found:\n" + read);
        }
    }
}
