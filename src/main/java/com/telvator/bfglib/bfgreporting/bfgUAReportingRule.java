package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.SerializedName;

/**
 * One user-acquisition rule: when its query returns a row, its Tune event is sent. The definition
 * comes from the rules asset; enabled, lastReportedDay and repeatCnt are the run-time state kept
 * in the database.
 */
public class bfgUAReportingRule {

    @SerializedName("ruleId")
    private int mRuleId;

    @SerializedName("tuneEvent")
    private String mTuneEvent;

    /**
     * The asset key is "query"; the database column for it is ruleQuery.
     */
    @SerializedName("query")
    private String mQuery;

    @SerializedName("onceDaily")
    private boolean mOnceDaily;

    @SerializedName("repeatMax")
    private int mRepeatMax;

    @SerializedName("expiresAfterHours")
    private int mExpiresAfterHours;

    /**
     * Defaults to on, so a rule listed without "enabled" runs.
     */
    @SerializedName("enabled")
    private boolean mEnabled = true;

    /**
     * Transient, so Gson neither reads nor writes them: rules parsed from the asset start at 0,
     * and these values live only in the database.
     */
    private transient int mLastReportedDay;
    private transient int mRepeatCnt;

    /**
     * Gson uses this no-argument constructor, so field initializers such as mEnabled = true apply
     * to parsed rules; without it Gson would create the object without running them.
     */
    bfgUAReportingRule() {
    }

    bfgUAReportingRule(int ruleId, String tuneEvent, String query, boolean onceDaily, int repeatMax,
                       int expiresAfterHours, boolean enabled, int lastReportedDay, int repeatCnt) {
        mRuleId = ruleId;
        mTuneEvent = tuneEvent;
        mQuery = query;
        mOnceDaily = onceDaily;
        mRepeatMax = repeatMax;
        mExpiresAfterHours = expiresAfterHours;
        mEnabled = enabled;
        mLastReportedDay = lastReportedDay;
        mRepeatCnt = repeatCnt;
    }

    public int getRuleId() {
        return mRuleId;
    }

    /**
     * An event name, or "name|key|value..." whose values may hold [[column]] placeholders.
     */
    public String getTuneEvent() {
        return mTuneEvent;
    }

    /**
     * SQL run against the UA database; may hold [[CalendarDay]] and [[PeriodDay]].
     */
    public String getQuery() {
        return mQuery;
    }

    public boolean getOnceDaily() {
        return mOnceDaily;
    }

    /**
     * 0 means no limit.
     */
    public int getRepeatMax() {
        return mRepeatMax;
    }

    /**
     * Hours after the first launch at which the rule is disabled; 0 means never.
     */
    public int getExpiresAfterHours() {
        return mExpiresAfterHours;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getLastReportedDay() {
        return mLastReportedDay;
    }

    public void setLastReportedDay(int lastReportedDay) {
        mLastReportedDay = lastReportedDay;
    }

    public int getRepeatCnt() {
        return mRepeatCnt;
    }

    public void setRepeatCnt(int repeatCnt) {
        mRepeatCnt = repeatCnt;
    }
}
