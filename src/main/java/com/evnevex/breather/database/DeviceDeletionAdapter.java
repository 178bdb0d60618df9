package com.evnevex.breather.database;

import a.a.b.b.h;

class DeviceDeletionAdapter extends a.a.b.b.b_2<Device> {
    final DeviceDaoImpl dao;

    DeviceDeletionAdapter(DeviceDaoImpl daoImpl, h database) {
        super(database);
        this.dao = daoImpl;
    }

    // SQL used to delete a device.
    @Override
    public String c() {
        // Matches only by uid, so a Device with uid 0 deletes nothing.
        return "DELETE FROM `devices` WHERE `uid` = ?";
    }

    // Binds the device's id to the statement.
    @Override
    public void a(a.a.b.a.f statement, Device value) {
        // The uid is the only column matched on delete.
        statement.a(1, value.getUid());
    }
}
