/*
 * Stores download rows in one SQLite table keyed by URL, through a private SQLiteOpenHelper. open
 * must be called before any query or write, because every method uses the database handle it sets,
 * and close releases it. Status is stored as an integer code, and the component may be null.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The downloads bfgDownloadService has been asked for, one row per URL with the kind of asset
 * (component) and its status.
 */
public class bfgDownloadDb {
    /**
     * Never stored. getDownloadStatus returns it only for a URL that has no row.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_IN_PROGRESS = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_FAILED = 2;

    private static final String DATABASE_NAME = "bfgDownloads.db";
    /**
     * Version 1 with an empty onUpgrade, so no migration runs.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "downloads";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_COMPONENT = "component";
    private static final String COLUMN_STATUS = "status";

    private final DatabaseHelper mHelper;
    /**
     * Null before open and after close, so calls made then throw NullPointerException.
     */
    private SQLiteDatabase mDb;

    public bfgDownloadDb(Context appContext) {
        mHelper = new DatabaseHelper(appContext);
    }

    public void open() {
        mDb = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
        mDb = null;
    }

    public ArrayList<String> getDownloads() {
        ArrayList<String> urls = new ArrayList<String>();
        // No selection and no ordering, so every stored URL is returned in whatever order SQLite
        // yields.
        Cursor cursor = mDb.query(TABLE, new String[]{COLUMN_URL}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return urls;
    }

    /**
     * STATUS_IN_PROGRESS, STATUS_COMPLETED or STATUS_FAILED; STATUS_UNKNOWN for a URL with no row.
     */
    public int getDownloadStatus(String url) {
        Cursor cursor = mDb.query(TABLE, new String[]{COLUMN_STATUS}, COLUMN_URL + " = ?", new String[]{url}, null, null, null);
        try {
            // The URL is the primary key, so there is at most one row. moveToFirst is false when
            // there is none.
            return cursor.moveToFirst() ? cursor.getInt(0) : STATUS_UNKNOWN;
        } finally {
            cursor.close();
        }
    }

    /**
     * The component given when the download was started; empty for a URL with no row.
     */
    public String getDownloadComponent(String url) {
        Cursor cursor = mDb.query(TABLE, new String[]{COLUMN_COMPONENT}, COLUMN_URL + " = ?", new String[]{url}, null, null, null);
        try {
            // A null stored component and a missing row both give "", so callers cannot tell them
            // apart.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Records the download, replacing the row of the same URL.
     */
    public void setDownload(String url, String component, int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, url);
        values.put(COLUMN_COMPONENT, component);
        values.put(COLUMN_STATUS, status);
        // A URL that already has a row has that row deleted and a new one inserted, so a status
        // update also rewrites the component.
        mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeDownload(String url) {
        // A URL with no row deletes nothing and raises no error.
        mDb.delete(TABLE, COLUMN_URL + " = ?", new String[]{url});
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The URL primary key keeps one row per URL. The component may be null, but the status
            // may not.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_URL + " TEXT PRIMARY KEY, "
                    + COLUMN_COMPONENT + " TEXT, " + COLUMN_STATUS + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
