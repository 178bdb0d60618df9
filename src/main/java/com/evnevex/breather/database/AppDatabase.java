/*
 * Holds one process-wide Room database of devices and hands out its DeviceDao.
 */
package com.evnevex.breather.database;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import android.content.Context;

public abstract class AppDatabase extends RoomDatabase {
    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static AppDatabase instance;

    public abstract DeviceDao deviceDao();

    // Builds the shared database on first use.
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "evnevex-database");
            // Queries may run on the main thread, and a schema version change drops and recreates
            // the tables, losing stored devices, instead of migrating them.
            builder.allowMainThreadQueries();
            builder.fallbackToDestructiveMigration();
            instance = builder.build();
        }
        return instance;
    }

}
