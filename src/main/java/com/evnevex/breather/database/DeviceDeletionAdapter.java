/*
 * Holds the DELETE statement for devices and binds a Device's uid to it. DeviceDaoImpl.delete runs
 * it through handle inside a transaction.
 */
package com.evnevex.breather.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;

class DeviceDeletionAdapter extends EntityDeletionOrUpdateAdapter<Device> {
    final DeviceDaoImpl dao;

    DeviceDeletionAdapter(DeviceDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.dao = daoImpl;
    }

    // SQL used to delete a device.
    @Override
    public String createQuery() {
        return "DELETE FROM `devices` WHERE `uid` = ?";
    }

    // Binds the device's id to the statement.
    @Override
    public void bind(SupportSQLiteStatement statement, Device value) {
        // Only uid is bound, so the other fields of value are ignored. A uid of 0 matches no row,
        // because inserts turn 0 into a fresh id.
        statement.bindLong(1, value.getUid());
    }
}
