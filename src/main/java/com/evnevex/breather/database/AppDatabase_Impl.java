package com.evnevex.breather.database;

import a.a.b.b.j;

public class AppDatabase_Impl extends AppDatabase {
    private volatile DeviceDao daoInstance;

    // Builds the open helper for the configured database.
    @Override
    protected a.a.b.a.c_2 a(a.a.b.b.a_2 configuration) {
        // The version 3 and the hash here must match the values written by DatabaseCallback's
        // create step.
        j openHelper = new j(configuration, new DatabaseCallback(this, 3), "37bf382f8b240ed9a83ad5467a4b578a");
        a.a.b.a.c_2.b_2.a_2 configBuilder = a.a.b.a.c_2.b_2.a(configuration.b);
        configBuilder.a(configuration.c);
        configBuilder.a(openHelper);
        return configuration.a.a(configBuilder.a());
    }

    // Tracks changes to the devices table.
    @Override
    protected a.a.b.b.f c() {
        return new a.a.b.b.f(this, "devices");
    }

    @Override
    public DeviceDao deviceDao() {
        // Double-checked lazy init. It relies on daoInstance being volatile so that other threads
        // see a fully built DAO.
        if (this.daoInstance != null) {
            return this.daoInstance;
        }
        synchronized (this) {
            if (this.daoInstance == null) {
                this.daoInstance = new DeviceDaoImpl(this);
            }
            return this.daoInstance;
        }
    }
}
