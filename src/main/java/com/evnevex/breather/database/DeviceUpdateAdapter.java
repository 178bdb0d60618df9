/*
 * Holds the UPDATE statement for devices, which rewrites every column of the row whose uid
 * matches. DeviceDaoImpl.update runs it through handle inside a transaction.
 */
package com.evnevex.breather.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;

class DeviceUpdateAdapter extends EntityDeletionOrUpdateAdapter<Device> {
    final DeviceDaoImpl dao;

    DeviceUpdateAdapter(DeviceDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.dao = daoImpl;
    }

    // SQL used to update a device.
    @Override
    public String createQuery() {
        // OR ABORT makes an update that breaks the unique address index throw and undo this
        // statement. The last parameter picks the row.
        return "UPDATE OR ABORT `devices` SET `uid` = ?,`address` = ?,`name` = ?,`remain` = ?,`temp` = ?,`direction` = ?,`batt_life` = ?,`last_sync` = ?,`last_index` = ?,`packet_count` = ? WHERE `uid` = ?";
    }

    // Binds the device's columns and id to the statement.
    @Override
    public void bind(SupportSQLiteStatement statement, Device value) {
        // Parameters 1 to 10 set the columns in createQuery order, so uid is written back with its
        // own value.
        statement.bindLong(1, value.getUid());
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
        // Parameter 11 fills the WHERE clause. A Device whose uid matches no row changes nothing.
        statement.bindLong(11, value.getUid());
    }
}
