/*
 * Concrete Room database: it builds the SQLite open helper wired to DatabaseCallback, tracks the
 * devices table for change notifications and lazily creates one DeviceDaoImpl. When the file is
 * opened, DatabaseCallback calls opened(), which stores the connection and starts the invalidation
 * tracker before any registered callback runs.
 */
package com.evnevex.breather.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;

import java.util.List;

public class AppDatabase_Impl extends AppDatabase {
    private volatile DeviceDao daoInstance;

    // Builds the open helper for the configured database.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The identity string must equal the one createAllTables writes into room_master_table,
        // and 3 is the schema version handed to DatabaseCallback.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new DatabaseCallback(this, 3), "37bf382f8b240ed9a83ad5467a4b578a");
        SupportSQLiteOpenHelper.Configuration.Builder configBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        configBuilder.name(configuration.name);
        configBuilder.callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(configBuilder.build());
    }

    // Tracks changes to the devices table.
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "devices");
    }

    @Override
    public void clearAllTables() {
        // Deletes every devices row inside one transaction, so either all rows go or none do.
        beginTransaction();
        try {
            getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `devices`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    // DatabaseCallback reaches the protected members of RoomDatabase through these two.
    List<RoomDatabase.Callback> callbacks() {
        return mCallbacks;
    }

    void opened(SupportSQLiteDatabase db) {
        // Runs before the registered callbacks see the database, so the tracker is ready for them.
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    @Override
    public DeviceDao deviceDao() {
        // Double-checked locking: the volatile field lets the fast path skip the lock once set,
        // and the synchronized recheck creates only one DeviceDaoImpl.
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
