package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A versioned list of UA rules, read from the rules asset or from the database. Asset format:
 * {"version": 1, "rules": [{"ruleId": 1, "tuneEvent": "D1", "query": "SELECT ...",
 * "onceDaily": false, "repeatMax": 1, "expiresAfterHours": 48, "enabled": true}, ...]}
 */
public class bfgUAReportingRules {
    private static final String TAG = "bfgUAReportingRules";

    @SerializedName("version")
    private int mVersion;

    @SerializedName("rules")
    private List<bfgUAReportingRule> mRules = new ArrayList<bfgUAReportingRule>();

    bfgUAReportingRules() {
    }

    /**
     * The list is kept as given, not copied.
     */
    bfgUAReportingRules(int version, List<bfgUAReportingRule> rules) {
        mVersion = version;
        mRules = rules;
    }

    /**
     * Never returns null: text that is null or not a valid rule list gives version 0 and no rules.
     */
    public static bfgUAReportingRules parse(String json) {
        bfgUAReportingRules rules = null;
        if (json != null) {
            try {
                rules = new Gson().fromJson(json, bfgUAReportingRules.class);
            } catch (JsonParseException e) {
                bfgLog.e(TAG, "Invalid UA rules list", e);
            }
        }
        // fromJson returns null for empty text, so an empty asset also ends here.
        if (rules == null) {
            rules = new bfgUAReportingRules();
        }
        if (rules.mRules == null) {
            rules.mRules = new ArrayList<bfgUAReportingRule>();
        }
        return rules;
    }

    public int getVersion() {
        return mVersion;
    }

    public List<bfgUAReportingRule> getRules() {
        return mRules;
    }
}
