/*
 * Loads reporting rules from the UAReportingRules.json asset and reconciles them with the rules
 * stored in bfgUAReportingDatabase. The asset's rule objects in mRules then act as the live set,
 * carrying the run-time state copied from the database. processRules runs each eligible rule's SQL
 * query against the database, and on a match sends a Tune event with placeholders filled from the
 * result. It then updates the rule's counters and writes the rule back. defineRules must run
 * before processRules and disableExpiredRules, because both read mRules.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements UA event reporting via Tune.
 */

public class bfgUAReportingRuleEngine {
    static private final String TAG = bfgUAReportingRuleEngine.class.getSimpleName();
    static private final String HISTORY_KEY = "hist";
    static private final String RULES_LIST_ASSET = "UAReportingRules.json";
    /**
     * 1000 * 60 * 60 = 3,600,000, which fits in an int before it is widened to long.
     */
    static private final long MS_PER_HOUR = 1000 * 60 * 60;

    private Context mContext = null;
    private bfgUAReportingDatabase mDatabase = null;
    /**
     * Rule objects parsed from the asset. processRules and disableExpiredRules change them in
     * place and save them with updateRule.
     */
    private bfgUAReportingRules mRules = null;


    public bfgUAReportingRuleEngine(Context context, bfgUAReportingDatabase database) {
        mContext = context;
        mDatabase = database;
    }

    public void defineRules() {
        mRules = bfgUAReportingRules.parse(getAssetString(RULES_LIST_ASSET));
        // An empty list counts as a parse failure and leaves the database untouched, but mRules
        // stays non-null, so processRules simply loops over nothing.
        if(mRules.getRules().size() == 0) {
            bfgLog.e(TAG, "Failed to parse rules list. Verify the " + RULES_LIST_ASSET + " file");
        } else {
            // This snapshot is taken before any writes below, so later steps compare against the
            // rules as they were stored at startup.
            bfgUAReportingRules existingRules = mDatabase.getRules();

            // A stored version of 0 triggers the one-time history migration. The migration
            // disables rules on the mRules objects, so when addNewRulesToDatabase inserts those
            // same objects they are saved already disabled.
            if(existingRules.getVersion() == 0) {
                migrateHistoryReporting(mRules);
            }

            // Any mismatch, up or down, triggers a sync. For example, asset version 3 against
            // stored version 2 inserts the new ids, disables ids missing from the asset and stores
            // version 3.
            if (mRules.getVersion() != existingRules.getVersion()) {
                addNewRulesToDatabase(mRules, existingRules);
                disableObsoleteRules(mRules, existingRules);
                mDatabase.setRulesVersion(mRules.getVersion());
            }

            existingRules = prepareForQATesting(existingRules);

            // for each rule in the rule list, carry over the run-time stats from the existing rule
            updateExistingRules(mRules, existingRules);
        }
    }


    public void processRules() {
        if(mRules != null) {
            int currentDay = mDatabase.getCalendarDay();

            for(bfgUAReportingRule rule : mRules.getRules()) {
                boolean onceDaily = rule.getOnceDaily();

                // Skips disabled rules and once-daily rules that already fired today. For example,
                // with lastReportedDay 5, the rule is skipped on day 5 and runs again on day 6.
                if(!rule.isEnabled() || (onceDaily && rule.getLastReportedDay() >= currentDay)) {
                    continue;
                }

                String query = rule.getQuery();
                if(query.contains("[[")) {
                    query = replaceQueryPlaceholders(query);
                }

                // A non-null map means the rule matched. Its column values later replace [[name]]
                // placeholders in the Tune event.
                HashMap<String, String> resultSet = mDatabase.executeQuery(query);

                if(resultSet != null) {
                    bfgLog.debug(TAG, String.format("Rule match found. Rule #%d, Tune: '%s' '%s'",
                            rule.getRuleId(), rule.getTuneEvent(), resultSet.toString()));
                    sendTuneMessage(rule.getTuneEvent(), resultSet);
                    rule.setRepeatCnt(rule.getRepeatCnt() + 1);
                    rule.setLastReportedDay(currentDay);
                    // A repeatMax of 0 means no limit. With repeatMax 3, the third match sets the
                    // count to 3 and disables the rule.
                    if(rule.getRepeatMax() != 0 && rule.getRepeatCnt() >=  rule.getRepeatMax()) {
                        rule.setEnabled(false);
                    }
                    // Saving here lets updateExistingRules restore the count and last day on the
                    // next defineRules.
                    mDatabase.updateRule(rule);
                }
            }
        }
    }

    private String getAssetString(String assetName) {
        String theString = null;

        // On an IOException this returns null and only logs it.
        try {
            InputStream inputStream = mContext.getAssets().open(assetName);
            theString = bfgFileUtils.readStreamToString(inputStream);
            inputStream.close();
        } catch (IOException e) {
            bfgLog.d(TAG, String.format("Unable to load asset: '%s'", assetName), e);
        }

        return theString;
    }


    /**
     * For each rule loaded from the rules list asset, see if it already exists in the database.
     * If it does not, add it to the database.
     */
    private void addNewRulesToDatabase(bfgUAReportingRules rulesList, bfgUAReportingRules rulesInDatabase) {
        // Matching is by rule id only, so an asset rule whose id is already stored is not
        // rewritten here even if its other fields changed.
        for(bfgUAReportingRule listRule : rulesList.getRules()) {
            boolean found = false;
            for(bfgUAReportingRule dbRule : rulesInDatabase.getRules()) {
                if(listRule.getRuleId() == dbRule.getRuleId()) {
                    found = true;
                    break;
                }
            }

            if(found == false) {
                mDatabase.updateRule(listRule);
            }
        }
    }

    private void disableObsoleteRules(bfgUAReportingRules rulesList, bfgUAReportingRules rulesInDatabase) {
        for(bfgUAReportingRule dbRule : rulesInDatabase.getRules()) {
            // found stays true only when no asset rule shares this id, and such database-only
            // rules are then disabled and saved.
            boolean found = true;
            for(bfgUAReportingRule listRule : rulesList.getRules()) {
                if(listRule.getRuleId() == dbRule.getRuleId()) {
                    found = false;
                    break;
                }
            }

            if(found) {
                dbRule.setEnabled(false);
                mDatabase.updateRule(dbRule);
            }
        }
    }


    /**
     * Carries over execution state (such as last reported day, repeat count) from the existing rule
     * in the database to the rule loaded from the asset file.
     */
    private void updateExistingRules(bfgUAReportingRules rulesList, bfgUAReportingRules rulesInDatabase) {
        for(bfgUAReportingRule listRule : rulesList.getRules()) {
            bfgUAReportingRule dbRule = null;

            // find the dbRule
            for(bfgUAReportingRule rule : rulesInDatabase.getRules()) {
                if(listRule.getRuleId() == rule.getRuleId()) {
                    dbRule = rule;
                    break;
                }
            }

            // we may not find a match if a rule was added in a later version of the rule list.
            // this section handles the case where the dbRule was found
            if(dbRule != null) {
                // carry over the run-time execution variables
                boolean enabled = dbRule.isEnabled();
                // The stored run-time state wins over whatever the asset file sets for these three
                // fields.
                listRule.setEnabled(enabled);
                listRule.setLastReportedDay(dbRule.getLastReportedDay());
                listRule.setRepeatCnt(dbRule.getRepeatCnt());

                // This handles an asset that lowers repeatMax. For example, a stored count of 5
                // with a new max of 3 disables the rule and saves it.
                if(listRule.isEnabled() && listRule.getRepeatMax() != 0 && listRule.getRepeatCnt() >= listRule.getRepeatMax()) {
                    listRule.setEnabled(false);
                    mDatabase.updateRule(listRule);
                }
            }
        }
    }


    public void disableExpiredRules() {
        // Note that we're ignoring the status of the rule running-state params (such as
        // isEnabled) here because we want to go through all of the rules to find those
        // that have expired and change their status.
        long now = bfgTimeManager.sharedInstance().adjustedDate().getTime();
        long firstLaunch = mDatabase.getFirstLaunchDtm();
        long msSinceFirstLaunch = now - firstLaunch;
        for(bfgUAReportingRule rule : mRules.getRules()) {
            // An expiresAfterHours of 0 means the rule never expires. A value of 48 expires the
            // rule once more than 172,800,000 ms have passed since first launch, and the rule is
            // saved again on every later call.
            if(rule.getExpiresAfterHours() != 0 && msSinceFirstLaunch > (MS_PER_HOUR * rule.getExpiresAfterHours())) {
                rule.setEnabled(false);
                mDatabase.updateRule(rule);
            }
        }
    }


    private void sendTuneMessage(String tuneEvent, HashMap<String, String> resultSet) {
        String filteredTuneEvent = replacePlaceholderValues(tuneEvent, resultSet);

        bfgLog.debug(TAG, String.format("Sending TUNE event '%s'", filteredTuneEvent));

        if(tuneIsReady()) {
            // Without a pipe, the filtered string is sent as a plain event name.
            if(!filteredTuneEvent.contains("|")) {
                bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(filteredTuneEvent);
            } else {
                String[] tuple = bfgTextUtils.split(filteredTuneEvent, "|");

                // Pipe-separated definitions need an odd count of at least three parts. For
                // example, "A|B|C" gives 3 parts and is sent, while "A|B" gives 2 and is rejected.
                if(tuple.length >= 3 && tuple.length % 2 == 1) {
                    bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(tuple);
                } else {
                    bfgLog.e(TAG, String.format("Ignoring invalid Tune event definition: '%s'", filteredTuneEvent));
                }
            }
        } else {
            // The unfiltered event text is logged here, not the substituted one.
            bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event with Tune/HasOffers", tuneEvent));
        }

    }

    /**
     * Tune may not be set up yet when we first try to use it, so wait and retry until
     * Tune becomes available or the retries run out.
     */
    private boolean tuneIsReady() {
        boolean result = false;

        // Without a notification center this returns false without polling.
        if (NSNotificationCenter.defaultCenter() != null) {
            // 600 polls at 100 ms each block the calling thread for up to about 60 seconds.
            int retriesLeft = 600;

            // wait (for up to about one minute) until tune is setup
            while(!bfgHasOffers.sharedInstance().tuneIsAvailable() && retriesLeft > 0) {
                try {
                    Thread.sleep(100);
                    retriesLeft--;
                } catch (InterruptedException e) {
                    // didn't fail, just stopped polling
                    bfgLog.debug(TAG, "Interrupted while waiting for Tune/HasOffers to come online");
                    return false;
                }
            }

            if(retriesLeft <= 0) {
                bfgLog.debug(TAG, "Tune failed to setup");
            }


            // True only if the loop ended with retries still left.
            result = retriesLeft > 0;
        }

        return result;
    }



    private String replacePlaceholderValues(String tuneEvent, HashMap<String, String> resultSet) {
        String resultString = tuneEvent;

        // Each key k replaces every "[[k]]" in the text. Placeholders with no matching key are
        // left as they are.
        if(resultSet != null && tuneEvent.contains("[[")) {
            for(String s : resultSet.keySet()) {
                String name = String.format("[[%s]]", s);
                if(resultString.contains(name)) {
                    String value = resultSet.get(s);
                    resultString = resultString.replace(name, value);
                }
            }
        }
        return resultString;
    }

    private String replaceQueryPlaceholders(String query) {
        HashMap<String, String> placeHolders = new HashMap<String, String>();

        // For example, calendar day 12 turns "day = [[CalendarDay]]" into "day = 12".
        placeHolders.put("CalendarDay", String.valueOf(mDatabase.getCalendarDay()));

        placeHolders.put("PeriodDay", String.valueOf(mDatabase.getPeriodDay()));

        return replacePlaceholderValues(query, placeHolders);
    }


    private void migrateHistoryReporting(bfgUAReportingRules list) {

        // Sets the start point that disableExpiredRules measures its elapsed time from.
        mDatabase.setFirstLaunchDtm(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

        // An older settings table is read here, and only its D1 and D3 keys are checked.
        Hashtable<String, Long> histLog = (Hashtable<String, Long>)bfgSettings.get(HISTORY_KEY);

        if(histLog != null) {
            if(histLog.containsKey("D1")) {
                // A D1 entry records session day 2 in the database and disables the rule whose
                // Tune event is D1, so processRules skips it.
                mDatabase.insertSpecificSessionDay(2);

                bfgUAReportingRule rule = findRuleByTuneEvent(list, "D1");
                if(rule != null) {
                    rule.setEnabled(false);
                    mDatabase.updateRule(rule);
                }
            }

            if(histLog.containsKey("D3")) {
                // A D3 entry does the same with session day 4 and the D3 rule.
                mDatabase.insertSpecificSessionDay(4);

                bfgUAReportingRule rule = findRuleByTuneEvent(list, "D3");
                if(rule != null) {
                    rule.setEnabled(false);
                    mDatabase.updateRule(rule);
                }

            }
        }
    }


    private bfgUAReportingRule findRuleByTuneEvent(bfgUAReportingRules rules, String tuneEventName) {
        bfgUAReportingRule theRule = null;

        for(bfgUAReportingRule rule : rules.getRules()) {
            // The comparison ignores case. The first match wins, and null is returned when nothing
            // matches.
            if(rule.getTuneEvent().equalsIgnoreCase(tuneEventName)) {
                theRule = rule;
                break;
            }
        }

        return theRule;
    }



    /**
     * Hook for QA testing setup. Currently returns the rules unchanged.
     */
    private bfgUAReportingRules prepareForQATesting(bfgUAReportingRules rules) {
        return rules;
    }


    /**
     * Strips the SQL comment delimiter and any characters after it. Also, trims the string
     */
    private String removeSqlComment(String query) {
        String modifiedQuery = query;
        // Any "--", even one inside a quoted literal, starts the cut. For example, "SELECT 1 --
        // note " becomes "SELECT 1".
        int commentIndex = query.indexOf("--");
        if(commentIndex < 0) {
            modifiedQuery = query.trim();
        } else  {
            modifiedQuery = query.substring(0, commentIndex).trim();
        }
        return modifiedQuery;
    }
}
