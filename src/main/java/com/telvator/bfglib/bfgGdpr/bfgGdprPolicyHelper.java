/*
 * Keeps a user's GDPR consent state in the private "gdpr" shared preferences file. The state is a
 * completion flag per policy ("gdpr_id_" plus the policy ID), the ID of the last policy shown,
 * JSON arrays of accepted and declined Policy Control IDs, and a consent-required flag.
 * loadSettings reads the sample-policies switch once per process, and while that switch is on the
 * shown, accepted and declined events are stored but not reported to gdprReporting. Accepting or
 * declining a policy first marks it completed, then moves its controls into one list and out of
 * the other. Every read and write goes through getApplicationContext; with no context it logs and
 * falls back to a default instead of throwing.
 */
package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprPolicyHelper {

    private static final String TAG = bfgGdprPolicyHelper.class.getSimpleName();

    private static final String COMPLETED_KEY_PREFIX = "gdpr_id_";
    private static final String LAST_SHOWN_KEY = "gdpr_last_shown_policy";
    private static final String CONSENT_REQUIRED_KEY = "gdpr_consent_required";

    /**
     * Guards loadSettings so the settings table is read only on the first call in a process.
     */
    private static boolean sSettingsLoaded;
    /**
     * Gates the two control-list getters; it starts true and loadSettings reassigns it.
     */
    private static boolean sEnabled = true;
    /**
     * Copy of sUseSamplePolicies read by the three reporting checks below.
     */
    private static boolean sUsingSamplePolicies = false;

    /**
     * Per-process flag that lets isConsentRequired force consent on only its first call in a
     * first-launch session.
     */
    private static boolean sHasGivenFirstLaunchConsent = false;
    private static boolean sIsDisabledInDebug = false;
    private static boolean sUseSamplePolicies = false;

    /**
     * Later calls return at once, even if bfgSettings has changed since. A missing "gdpr" table,
     * or any exception such as a value that is not a Hashtable, leaves both switches false.
     */
    static void loadSettings() {
        if (!sSettingsLoaded) {
            sSettingsLoaded = true;
            try {
                Hashtable<String,Object> gdprTable = (Hashtable<String, Object>) bfgSettings.get("gdpr");
                if (gdprTable != null) {
                    // Only the sample-policies switch ("useSamplePolicies") is read from the table
                    sIsDisabledInDebug = false;

                    if (!sIsDisabledInDebug) {
                        // Boolean.TRUE.equals treats a missing or non-Boolean value as false, so
                        // only a real Boolean true turns sample policies on.
                        sUseSamplePolicies = Boolean.TRUE.equals(gdprTable.get("useSamplePolicies"));
                    } else {
                        bfgLog.d(TAG, "GDPR is disabled in settings");
                    }
                } else {
                    bfgLog.d(TAG, "No GDPR overrides - using defaults");
                    sIsDisabledInDebug = false;
                    sUseSamplePolicies = false;
                }
            } catch (Exception ex) {
                bfgLog.w(TAG, "Failed to load GDPR settings : using defaults");
                sIsDisabledInDebug = false;
                sUseSamplePolicies = false;
            }

            // sIsDisabledInDebug is false on every path, so sEnabled always ends up true.
            sEnabled = !sIsDisabledInDebug;
            sUsingSamplePolicies = sUseSamplePolicies;
       }
    }

    static boolean isDisabledInDebug() {
        return sIsDisabledInDebug;
    }

    static boolean useSamplePolicies() {
        return sUseSamplePolicies;
    }

    /**
     * Get a list of all Policy Controls that were accepted
     *
     * @return list of Policy Controls as Strings
     */
    @NonNull
    public static ArrayList<String> getAcceptedPolicyControls() {
        ArrayList<String> acceptedPolicyControls;
        // Each call builds a new list from preferences, so callers may change the result without
        // touching stored data.
        if (sEnabled) {
            acceptedPolicyControls = loadPolicyControlsFromPrefs("gdpr_accepted_policy_controls");
        } else {
            acceptedPolicyControls = new ArrayList<>();
            // In this branch the result is a fixed one-element list and preferences are not read.
            acceptedPolicyControls.add("THIRDPARTYTARGETEDADVERTISING");
        }
        return acceptedPolicyControls;
    }

    /**
     * Get a list of all Policy Controls that were declined
     *
     * @return list of Policy Controls as String
     */
    @NonNull
    public static ArrayList<String> getDeclinedPolicyControls() {
        ArrayList<String> declinedPolicyControls;
        if (sEnabled) {
            declinedPolicyControls =loadPolicyControlsFromPrefs("gdpr_declined_policy_controls");
        } else {
            declinedPolicyControls = new ArrayList<>();
        }
        return declinedPolicyControls;
    }

    /**
     * Check if the user did accept a Policy Control
     *
     * @param policyControlId the Policy Control to check for
     * @return true if Policy Control was accepted, false if not
     */
    public static boolean didAcceptPolicyControl(@Nullable String policyControlId) {
        // Reads and parses the stored JSON array on every call, so the answer follows the latest
        // markPolicyControls write.
        return getAcceptedPolicyControls().contains(policyControlId);
    }

    /**
     * Check if the user did decline a Policy Control
     *
     * @param policyControlId the Policy Control to check for
     * @return true if Policy Control was declined, false if not
     */
    public static boolean didDeclinePolicyControl(@Nullable String policyControlId) {
        return getDeclinedPolicyControls().contains(policyControlId);
    }

    /**
     * Call to store the policy as one that was accepted.
     * @param policyId the ID of the policy
     * @param policyControls the list of all Policy Controls from the dialog that was presented
     */
    static void markPolicyAsAccepted(@NonNull String policyId, @Nullable ArrayList<String> policyControls) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
            // Accepting and declining write the same completion flag, so hasCompletedPolicy tells
            // whether a policy was answered, not how.
            editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
            editor.apply();

            // A null or empty list skips the control update and leaves both stored lists as they
            // were.
            if (policyControls != null && !policyControls.isEmpty()) {
                markPolicyControls(policyControls, true);
            }

            if (!sUsingSamplePolicies) {
                gdprReporting.getInstance().reportEvent(policyId, "accepted");
            } else {
                bfgLog.debug(TAG, "Not reporting policy acceptance - using sample policies");
            }
        }
    }

    /**
     * Call to store the policy as one that was declined.
     * @param policyId the ID of the policy
     * @param policyControls the list of all Policy Controls from the dialog that was presented
     */
    static void markPolicyAsDeclined(@NonNull String policyId, @NonNull ArrayList<String> policyControls) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
            editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
            editor.apply();

            // policyControls must not be null here, because it is dereferenced without a check.
            if (!policyControls.isEmpty()) {
                markPolicyControls(policyControls, false);
            }

            if (!sUsingSamplePolicies) {
                gdprReporting.getInstance().reportEvent(policyId, "declined");
            } else {
                bfgLog.debug(TAG, "Not reporting policy rejection - using sample policies");
            }
        }
    }

    /**
     * Move a list of Policy Controls into the accepted or declined list and save both lists.
     * @param controls the list of Policy Controls to store.
     * @param accepted true if the user has accepted the controls.
     */
    static void markPolicyControls(@NonNull ArrayList<String> controls, boolean accepted) {
        ArrayList<String> toPolicyControls;
        ArrayList<String> fromPolicyControls;
        String toPrefsKey;
        String fromPrefsKey;
        // Example: with accepted = [A], declined = [B] and controls = [B, C], accepted = true
        // removes B from declined and appends B and C, saving accepted = [A, B, C] and declined =
        // [].
        if (accepted) {
            // Both lists are fresh copies read from preferences, so nothing changes in storage
            // until the two saves below.
            toPolicyControls = getAcceptedPolicyControls();
            fromPolicyControls = getDeclinedPolicyControls();
            toPrefsKey = "gdpr_accepted_policy_controls";
            fromPrefsKey = "gdpr_declined_policy_controls";
        } else {
            toPolicyControls = getDeclinedPolicyControls();
            fromPolicyControls = getAcceptedPolicyControls();
            toPrefsKey = "gdpr_declined_policy_controls";
            fromPrefsKey = "gdpr_accepted_policy_controls";
        }

        for (int i = 0; i < controls.size(); i++) {
            String policyControl = controls.get(i);
            // remove(Object) drops only the first match and does nothing when the control is
            // absent.
            fromPolicyControls.remove(policyControl);
            if (!toPolicyControls.contains(policyControl)) {
                toPolicyControls.add(policyControl);
            }
        }

        // Both lists are written back even when unchanged, each through its own editor.
        savePolicyControlsToPrefs(toPolicyControls, toPrefsKey);
        savePolicyControlsToPrefs(fromPolicyControls, fromPrefsKey);
    }

    /**
     * Save a list of Policy Controls to the Shared Preferences.
     * @param policyControls the list of Policy Controls as Strings.
     * @param prefsKey the accepted or declined key.
     */
    private static void savePolicyControlsToPrefs(@NonNull ArrayList<String> policyControls, @NonNull String prefsKey) {
        // Stored as a JSON array string, which keeps list order and any duplicates. Every element
        // must be non-null, since toString is called on each one.
        JSONArray jsonArray = new JSONArray();
        for (String value : policyControls) {
            jsonArray.put(value.toString());
        }
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy controls - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
            editor.putString(prefsKey, jsonArray.toString());
            editor.apply();
        }
    }

    /**
     * Load a list of Policy Controls from the Shared Preferences.
     *
     */
    @NonNull
    private static ArrayList<String> loadPolicyControlsFromPrefs(@NonNull String prefsKey) {
        ArrayList<String> policyControlIds = new ArrayList<>();
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load policy controls - context is null");
        } else {
            SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
            // A missing key defaults to "[]", giving an empty list. If the stored text is not a
            // JSON array, the constructor throws before anything is added and the list comes back
            // empty.
            String policyControlIdsJson = prefs.getString(prefsKey, "[]");
            try {
                JSONArray jsonArray = new JSONArray(policyControlIdsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String policyControlId = jsonArray.getString(i);
                    policyControlIds.add(policyControlId);
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "Unable to parse serialized policy controls");
            }
        }
        return policyControlIds;
    }

    /**
     * Call this method to store the last policy that was shown.
     *
     * @param policyId The ID for the policy that was shown.
     */
    static void markPolicyAsShown(@NonNull String policyId) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy show - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
            // Overwrites the single last-shown slot; hasAnUncompletedPolicy later checks only this
            // ID.
            editor.putString(LAST_SHOWN_KEY, policyId);
            editor.apply();

            if (!sUsingSamplePolicies) {
                gdprReporting.getInstance().reportEvent(policyId, "shown");
            } else {
                bfgLog.debug(TAG, "Not reporting policy shown - using sample policies");
            }
        }
    }

    @Nullable
    static Context getApplicationContext() {
        // Null when bfgManager has no base context yet; every caller then logs and skips its read
        // or write.
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            context = context.getApplicationContext();
        }
        return context;
    }

    @Nullable
    static String getLastShownPolicyId() {
        String policyId = null;

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to get last shown policy ID - context is null");
        } else {
            SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
            // Null when no policy has been shown yet or after clearGdprConsents.
            policyId = prefs.getString(LAST_SHOWN_KEY, null);
        }

        return policyId;
    }

    /**
     * True only when a policy was shown and no accept or decline was recorded for that ID. A null
     * context makes getLastShownPolicyId return null, so the result is false.
     */
    static boolean hasAnUncompletedPolicy() {
        String policyId = getLastShownPolicyId();
        return (policyId != null && !hasCompletedPolicy(policyId));
    }

    static boolean isConsentRequired() {
        boolean isRequired = false;

        // The first call in a first-launch session returns true and stores the flag. Later calls
        // in the process, and calls outside a first-launch session, return the stored flag. It
        // stays true until setConsentRequired(false) or clearGdprConsents, and a null context
        // gives false.
        if (bfgAppUtils.isFirstLaunchSession() && !sHasGivenFirstLaunchConsent && !isDisabledInDebug()) {
            sHasGivenFirstLaunchConsent = true;
            isRequired = true;
            setConsentRequired(isRequired);
        } else {
            Context context = getApplicationContext();
            if (context == null) {
                bfgLog.w(TAG, "Unable to check if consent is required - context is null");
            } else {
                SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
                isRequired = prefs.getBoolean(CONSENT_REQUIRED_KEY, false);
            }
        }

        return isRequired;
    }

    static void setConsentRequired(boolean isRequired) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to set consent required - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
            editor.putBoolean(CONSENT_REQUIRED_KEY, isRequired);
            editor.apply();
        }
    }

    static void clearGdprConsents() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to clear GDPR consents - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
            // Removes every key in the "gdpr" file: completion flags, both control lists, the last
            // shown ID and the consent-required flag.
            editor.clear().apply();
        }
    }

    static void setGdprConsents(@Nullable Vector<String> policyIds,
                                @Nullable Vector<String> acceptedControls,
                                @Nullable Vector<String> declinedControls,
                                @Nullable String lastShownPolicy) {

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to set GDPR consents - context is null");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();

            // Null arguments leave the matching entries untouched. IDs add to the existing
            // completion flags rather than replacing them.
            if (policyIds != null) {
                for (String policyId : policyIds) {
                    editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
                }
            }

            if (lastShownPolicy != null) {
                editor.putString(LAST_SHOWN_KEY, lastShownPolicy);
            }

            editor.apply();

            // Accepted controls are moved before declined ones, so a control in both vectors ends
            // up declined: accepted = [X] and declined = [X] leave X only in the declined list.
            if (acceptedControls != null && !acceptedControls.isEmpty()) {
                markControlsVector(acceptedControls, true);
            }

            if (declinedControls != null && !declinedControls.isEmpty()) {
                markControlsVector(declinedControls, false);
            }
        }
    }

    private static void markControlsVector(@NonNull Vector<String> controlStrings, boolean accepted) {
        if (controlStrings != null && !controlStrings.isEmpty()) {
            // Copies the Vector into an ArrayList because markPolicyControls takes an ArrayList.
            ArrayList<String> policyControls = new ArrayList<>();
            for (String control : controlStrings) {
                policyControls.add(control);
            }
            markPolicyControls(policyControls, accepted);
        }
    }

    private static boolean hasCompletedPolicy(@NonNull String policyId) {
        boolean hasCompletedPolicy = false;
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to check policy consent - context is null");
        } else {
            SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
            // An absent key means the policy was never accepted or declined.
            hasCompletedPolicy = prefs.getBoolean(COMPLETED_KEY_PREFIX + policyId, false);
        }

        return hasCompletedPolicy;
    }

    @NonNull
    static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(
            @NonNull ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> dialogConfigs) {

        // Keeps input order. With a null context hasCompletedPolicy gives false, so every config
        // is returned.
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> uncompletedList = new Vector<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig dialogConfig : dialogConfigs) {
            if (!hasCompletedPolicy(dialogConfig.id)) {
                uncompletedList.add(dialogConfig);
            }
        }

        return uncompletedList;
    }

    static boolean hasOptionalPolicies(@NonNull ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policyConfigs) {
        boolean hasOptionalPolicies = false;
        // Stops at the first optional config; an empty list gives false.
        for (bfgGdprConfig.bfgGdprPolicyConfig policyConfig : policyConfigs) {
            if (policyConfig.config.optional) {
                hasOptionalPolicies = true;
                break;
            }
        }

        return hasOptionalPolicies;
    }
}
