/*
 * Holds the INSERT statement for devices and copies each Device field into its ten parameters in
 * the SQL's column order. DeviceDaoImpl.insert runs it inside a transaction.
 */
package com.evnevex.breather.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

class DeviceInsertionAdapter extends EntityInsertionAdapter<Device> {
    final DeviceDaoImpl dao;

    DeviceInsertionAdapter(DeviceDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.dao = daoImpl;
    }

    // SQL used to insert a device.
    @Override
    public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so SQLite assigns the next id, while a non-zero
        // uid is stored as given. OR ABORT makes a duplicate uid or address throw and undo this
        // statement.
        return "INSERT OR ABORT INTO `devices`(`uid`,`address`,`name`,`remain`,`temp`,`direction`,`batt_life`,`last_sync`,`last_index`,`packet_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
    }

    // Binds the device's columns to the statement.
    @Override
    public void bind(SupportSQLiteStatement statement, Device value) {
        // Parameter indexes start at 1 and follow the column list in createQuery, so reordering
        // either side breaks the mapping.
        statement.bindLong(1, value.getUid());
        // Null strings are bound as SQL NULL, which the address and name columns allow.
        if (value.address == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, value.address);
        }
        if (value.name == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, value.name);
        }
        statement.bindDouble(4, value.remain);
        statement.bindDouble(5, value.temp);
        statement.bindLong(6, value.direction);
        statement.bindLong(7, value.battLife);
        statement.bindLong(8, value.lastSync);
        statement.bindLong(9, value.lastIndex);
        statement.bindLong(10, value.packetCount);
    }
}
