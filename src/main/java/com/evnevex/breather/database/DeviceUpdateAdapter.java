package com.evnevex.breather.database;

import a.a.b.b.h;

class DeviceUpdateAdapter extends a.a.b.b.b_2<Device> {
    final DeviceDaoImpl dao;

    DeviceUpdateAdapter(DeviceDaoImpl daoImpl, h database) {
        super(database);
        this.dao = daoImpl;
    }

    // SQL used to update a device.
    @Override
    public String c() {
        // The uid is both set and matched, so the row key stays unchanged. A duplicate address
        // aborts the update.
        return "UPDATE OR ABORT `devices` SET `uid` = ?,`address` = ?,`name` = ?,`remain` = ?,`temp` = ?,`direction` = ?,`batt_life` = ?,`last_sync` = ?,`last_index` = ?,`packet_count` = ? WHERE `uid` = ?";
    }

    // Binds the device's columns and id to the statement.
    @Override
    public void a(a.a.b.a.f statement, Device value) {
        // Positions 1 to 10 are the SET values, and position 11 is the WHERE uid.
        statement.a(1, value.getUid());
        if (value.address == null) {
            statement.a(2);
        } else {
            statement.a(2, value.address);
        }
        if (value.name == null) {
            statement.a(3);
        } else {
            statement.a(3, value.name);
        }
        statement.a(4, value.remain);
        statement.a(5, value.temp);
        statement.a(6, value.direction);
        statement.a(7, value.battLife);
        statement.a(8, value.lastSync);
        statement.a(9, value.lastIndex);
        statement.a(10, value.packetCount);
        // The WHERE uid must equal position 1 so the row key does not change.
        statement.a(11, value.getUid());
    }
}
