package com.evnevex.breather.database;

import a.a.b.b.h;

class DeviceInsertionAdapter extends a.a.b.b.c_2<Device> {
    final DeviceDaoImpl dao;

    DeviceInsertionAdapter(DeviceDaoImpl daoImpl, h database) {
        super(database);
        this.dao = daoImpl;
    }

    // SQL used to insert a device.
    @Override
    public String c() {
        // nullif maps a uid of 0 to NULL so SQLite assigns one. OR ABORT makes a duplicate address
        // fail the insert.
        return "INSERT OR ABORT INTO `devices`(`uid`,`address`,`name`,`remain`,`temp`,`direction`,`batt_life`,`last_sync`,`last_index`,`packet_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
    }

    // Binds the device's columns to the statement.
    @Override
    public void a(a.a.b.a.f statement, Device value) {
        // Positions follow the column order in the SQL above.
        statement.a(1, value.getUid());
        // Null strings need an explicit null bind.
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
    }
}
