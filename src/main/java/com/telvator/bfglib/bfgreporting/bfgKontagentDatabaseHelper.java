package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database holding the queue of Kontagent event URLs that bfgKTCustomEventManager
 * sends. Table bfgKontagent: url, date (ms since the epoch) and uuid (the row's key for deletion).
 */
public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bfgKontagent.db";
    /**
     * Raising this makes onUpgrade run on existing databases, so a schema change needs its
     * migration there.
     */
    private static final int DATABASE_VERSION = 1;

    private static bfgKontagentDatabaseHelper sInstance = null;

    private bfgKontagentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * One helper for the process, built on the application context.
     */
    public static synchronized bfgKontagentDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps Activities out of the process-wide helper. Later calls
            // ignore their context argument.
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist. The table has no primary key, so
        // rows are deleted by uuid.
        db.execSQL("CREATE TABLE bfgKontagent (url TEXT, date INTEGER, uuid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far; there is nothing to migrate.
    }
}
