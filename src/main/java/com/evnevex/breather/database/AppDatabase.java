package com.evnevex.breather.database;

import a.a.b.b.h;

import android.content.Context;

public abstract class AppDatabase extends h {
    private static AppDatabase instance;

    public abstract DeviceDao deviceDao();

    // Builds the shared database on first use.
    public static AppDatabase getInstance(Context context) {
        // The check-then-set is unsynchronized, so concurrent first calls may each build an
        // instance.
        if (instance == null) {
            // Uses the application context so that no activity is held by the static instance.
            h.a_2 builder = a.a.b.b.g.a(context.getApplicationContext(), AppDatabase.class, "evnevex-database");
            builder.a();
            builder.c();
            instance = (AppDatabase) builder.b();
        }
        return instance;
    }

}
