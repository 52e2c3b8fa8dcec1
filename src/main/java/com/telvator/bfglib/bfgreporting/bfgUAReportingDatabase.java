package com.telvator.bfglib.bfgreporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgTimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The database of UA reporting: the rules with their run-time state, a few stored values (the
 * rules version and the first launch time), and the period days on which the player had a
 * session. Rule queries run against it, e.g.
 * "SELECT day FROM session_days WHERE day = [[PeriodDay]]".
 *
 * Tables: rules(ruleId, tuneEvent, ruleQuery, onceDaily, repeatMax, expiresAfterHours, enabled,
 * lastReportedDay, repeatCnt), properties(name, value), session_days(day).
 */
public class bfgUAReportingDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bfgUAReporting.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when the stored version is lower than this; raise it
     * together with any schema change.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * 86,400,000 ms; days here are fixed 24-hour spans.
     */
    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    private static final String TABLE_RULES = "rules";
    private static final String TABLE_PROPERTIES = "properties";
    private static final String TABLE_SESSION_DAYS = "session_days";

    private static final String PROPERTY_RULES_VERSION = "rulesVersion";
    private static final String PROPERTY_FIRST_LAUNCH_DTM = "firstLaunchDtm";

    /**
     * The file is opened, and onCreate run, only on the first getReadableDatabase or
     * getWritableDatabase call, which does disk work.
     */
    public bfgUAReportingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite has no boolean type, so flags are stored as 0 or 1; ruleId as primary key lets
        // updateRule replace by id.
        db.execSQL("CREATE TABLE " + TABLE_RULES + " (ruleId INTEGER PRIMARY KEY, tuneEvent TEXT, ruleQuery TEXT,"
                + " onceDaily INTEGER, repeatMax INTEGER, expiresAfterHours INTEGER, enabled INTEGER,"
                + " lastReportedDay INTEGER, repeatCnt INTEGER)");
        // name is the key that setProperty's replace overwrites; value holds every property as a
        // long.
        db.execSQL("CREATE TABLE " + TABLE_PROPERTIES + " (name TEXT PRIMARY KEY, value INTEGER)");
        // One row per period day; insertSpecificSessionDay relies on this key to ignore repeats.
        db.execSQL("CREATE TABLE " + TABLE_SESSION_DAYS + " (day INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far; there is nothing to migrate.
    }

    /**
     * The stored rules and rules version; version 0 and no rules on a new database.
     */
    public bfgUAReportingRules getRules() {
        List<bfgUAReportingRule> rules = new ArrayList<bfgUAReportingRule>();
        // Ordered by ruleId, so callers see rules in id order.
        Cursor cursor = getReadableDatabase().query(TABLE_RULES, null, null, null, null, null, "ruleId");
        try {
            while (cursor.moveToNext()) {
                rules.add(new bfgUAReportingRule(
                        cursor.getInt(cursor.getColumnIndexOrThrow("ruleId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("tuneEvent")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ruleQuery")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("onceDaily")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("repeatMax")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("expiresAfterHours")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("lastReportedDay")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("repeatCnt"))));
            }
        } finally {
            cursor.close();
        }
        // Properties are stored as long and narrowed back to int here.
        return new bfgUAReportingRules((int) getProperty(PROPERTY_RULES_VERSION, 0), rules);
    }

    public void setRulesVersion(int version) {
        setProperty(PROPERTY_RULES_VERSION, version);
    }

    /**
     * Inserts the rule, or replaces the stored rule with the same id.
     */
    public void updateRule(bfgUAReportingRule rule) {
        ContentValues values = new ContentValues();
        values.put("ruleId", rule.getRuleId());
        values.put("tuneEvent", rule.getTuneEvent());
        values.put("ruleQuery", rule.getQuery());
        values.put("onceDaily", rule.getOnceDaily() ? 1 : 0);
        values.put("repeatMax", rule.getRepeatMax());
        values.put("expiresAfterHours", rule.getExpiresAfterHours());
        values.put("enabled", rule.isEnabled() ? 1 : 0);
        values.put("lastReportedDay", rule.getLastReportedDay());
        values.put("repeatCnt", rule.getRepeatCnt());
        // Replace deletes the old row and inserts this one, so every column must be given here or
        // it would become NULL.
        getWritableDatabase().insertWithOnConflict(TABLE_RULES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The first row of the query's result as column name to value, or null when there is no row.
     */
    public HashMap<String, String> executeQuery(String sql) {
        HashMap<String, String> result = null;
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                result = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString gives text for numeric columns and null for NULL ones, so every
                    // value comes back as a string or null.
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Days since 1970-01-01 in the device's time zone, by the server-adjusted clock.
     */
    public int getCalendarDay() {
        long now = bfgTimeManager.adjustedNowMs();
        // The zone offset is added before dividing so the day turns at local midnight: at 23:30
        // UTC with an offset of +2 h, local time is 01:30 and the result is already the next day.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / MS_PER_DAY);
    }

    /**
     * The 24-hour period since the first launch that now falls in, counting from 1: day 2 is the
     * day after the first launch.
     */
    public int getPeriodDay() {
        long now = bfgTimeManager.adjustedNowMs();
        // Division truncates: 47 h after the first launch gives 1 + 1 = 2, and 23 h gives 1. A
        // time less than 24 h before the first launch also gives 1.
        return (int) ((now - getFirstLaunchDtm()) / MS_PER_DAY) + 1;
    }

    /**
     * The stored first launch time in ms; the SDK's first launch time until one is stored.
     */
    public long getFirstLaunchDtm() {
        return getProperty(PROPERTY_FIRST_LAUNCH_DTM, bfgTimeManager.sharedInstance().getFirstLaunchDateTime());
    }

    public void setFirstLaunchDtm(long firstLaunchDtm) {
        setProperty(PROPERTY_FIRST_LAUNCH_DTM, firstLaunchDtm);
    }

    /**
     * Records a session on the given period day; a day already recorded stays as it is.
     */
    public void insertSpecificSessionDay(int day) {
        ContentValues values = new ContentValues();
        values.put("day", day);
        getWritableDatabase().insertWithOnConflict(TABLE_SESSION_DAYS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private long getProperty(String name, long defaultValue) {
        long value = defaultValue;
        Cursor cursor = getReadableDatabase().query(TABLE_PROPERTIES, new String[]{"value"}, "name = ?", new String[]{name}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return value;
    }

    private void setProperty(String name, long value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(TABLE_PROPERTIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
