package com.evnevex.breather.database;

import a.a.b.b.h;
import a.a.b.b.j;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Schema callback for version 3. The table SQL, the stored identity hash and the validation below
 * must all describe the same devices schema.
 */
class DatabaseCallback extends j.a_2 {
    final AppDatabase_Impl database;

    DatabaseCallback(AppDatabase_Impl appDatabase_Impl, int version) {
        super(version);
        this.database = appDatabase_Impl;
    }

    // Creates all tables.
    @Override
    public void a(a.a.b.a.b_2 db) {
        // AUTOINCREMENT together with NOT NULL matches the insert's nullif(?, 0), so a uid of 0
        // gets a generated id.
        db.a("CREATE TABLE IF NOT EXISTS `devices` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `name` TEXT, `remain` REAL NOT NULL, `temp` REAL NOT NULL, `direction` INTEGER NOT NULL, `batt_life` INTEGER NOT NULL, `last_sync` INTEGER NOT NULL, `last_index` INTEGER NOT NULL, `packet_count` INTEGER NOT NULL)");
        // The unique index on address makes inserting a second row with the same non-null address
        // fail.
        db.a("CREATE UNIQUE INDEX `index_devices_address` ON `devices` (`address`)");
        db.a("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash must equal the one passed to the open helper in AppDatabase_Impl. On a
        // mismatch, the open is refused.
        db.a("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"37bf382f8b240ed9a83ad5467a4b578a\")");
    }

    // Drops all tables.
    @Override
    public void b(a.a.b.a.b_2 db) {
        // Only devices is dropped. The master table is left alone.
        db.a("DROP TABLE IF EXISTS `devices`");
    }

    // Notifies the registered callbacks that the database was created.
    @Override
    protected void c(a.a.b.a.b_2 db) {
        if (this.database.e != null) {
            int size = this.database.e.size();
            for (int i = 0; i < size; i++) {
                ((h.b_2) this.database.e.get(i)).a(db);
            }
        }
    }

    // Stores the opened database and notifies the registered callbacks.
    @Override
    public void d(a.a.b.a.b_2 db) {
        // The database is stored before callbacks run, so they can use it.
        this.database.a_5 = db;
        this.database.a(db);
        if (this.database.e != null) {
            int size = this.database.e.size();
            for (int i = 0; i < size; i++) {
                ((h.b_2) this.database.e.get(i)).b(db);
            }
        }
    }

    // Checks that the devices table matches the expected schema.
    @Override
    protected void e(a.a.b.a.b_2 db) {
        // The expected columns must mirror the CREATE TABLE exactly. The primary-key position is 1
        // for uid and 0 for every other column.
        HashMap columns = new HashMap(10);
        columns.put("uid", new a.a.b.b.b.a_2.a_3("uid", "INTEGER", true, 1));
        columns.put("address", new a.a.b.b.b.a_2.a_3("address", "TEXT", false, 0));
        columns.put("name", new a.a.b.b.b.a_2.a_3("name", "TEXT", false, 0));
        columns.put("remain", new a.a.b.b.b.a_2.a_3("remain", "REAL", true, 0));
        columns.put("temp", new a.a.b.b.b.a_2.a_3("temp", "REAL", true, 0));
        columns.put("direction", new a.a.b.b.b.a_2.a_3("direction", "INTEGER", true, 0));
        columns.put("batt_life", new a.a.b.b.b.a_2.a_3("batt_life", "INTEGER", true, 0));
        columns.put("last_sync", new a.a.b.b.b.a_2.a_3("last_sync", "INTEGER", true, 0));
        columns.put("last_index", new a.a.b.b.b.a_2.a_3("last_index", "INTEGER", true, 0));
        columns.put("packet_count", new a.a.b.b.b.a_2.a_3("packet_count", "INTEGER", true, 0));
        HashSet foreignKeys = new HashSet(0);
        HashSet indices = new HashSet(1);
        indices.add(new a.a.b.b.b.a_2.d_2("index_devices_address", true, Arrays.asList(new String[]{"address"})));
        a.a.b.b.b.a_2 expected = new a.a.b.b.b.a_2("devices", columns, foreignKeys, indices);
        a.a.b.b.b.a_2 read = a.a.b.b.b.a_2.a(db, "devices");
        // Any difference, including a column type or nullability, aborts the open instead of
        // running on a mismatched schema.
        if (!expected.equals(read)) {
            throw new IllegalStateException("Migration didn't properly handle devices(com.evnevex.breather.database.Device).\n Expected:\n" + expected + "\n Found:\n" + read);
        }
    }
}
