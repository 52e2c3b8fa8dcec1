/*
 * Reconciles the signed-in user with the cross-app login record shared through a
 * CALBroadcastSupport helper, and does so only while the AutoCrossAppLogin setting is on. update
 * reads that record and drops it unless its uuid is exactly 32 letters or digits. toResult then
 * copies the record into a CALResult whose needsNewSID flag tells the caller whether to switch to
 * the shared account. save calls update to decide whether to write the current user back. logOut
 * checks the setting before delegating to the helper, while clearCALData delegates to it
 * unconditionally.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveUser.RaveUserState;
import co.midalor.sdk.internal.cal.CALBroadcastSupport;
import co.midalor.util.logger.RaveLog;

import java.util.regex.Pattern;

/**
 * This class manages Cross App Login (CAL) in all of its forms.
 */
public class RaveCrossAppLoginManager {

    private static final String TAG = "RaveCrossAppLoginManager";

    /**
     * Every read, write, log-out and clear goes through this one helper, and setContext passes the
     * new context to it rather than replacing it.
     */
    private CALBroadcastSupport calSupport;

    public RaveCrossAppLoginManager(Context context) {
        calSupport = new CALBroadcastSupport(context);
    }

    public void setContext(Context context) {
        calSupport.setContext(context);
    }

    /**
     * When the feature is off, nothing is shared, or the uuid is invalid, this returns a default
     * CALResult (uuid "", isAnonymous true, needsNewSID false) instead of null, so callers can
     * read it without a null check.
     */
    public CALResult update(String uuid, RaveUserState userState, boolean deviceIDDeferred)
    {
        CALResult result = new CALResult();

        if(!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            return result;
        }

        CALData calData = calSupport.readCALData();
        if(calData == null || TextUtils.isEmpty(calData.uuid)) {
            return result;
        }

        // ignore invalid cal data
        if(!Pattern.matches("[0-9a-zA-Z]{32}", calData.uuid)) {
            // A hyphenated 36-character UUID string fails this exact-32 rule and is logged and
            // ignored.
            RaveLog.e(TAG, "Ignoring Invalid CAL UUID:" + calData.uuid);
            return result;
        }

        // transfer cal data to result
        RaveLog.d(TAG, "Using CAL data");
        result = toResult(uuid, userState, calData, deviceIDDeferred);
        return result;
    }

    private CALResult toResult(String uuid, RaveUserState userState, CALData calData, boolean deviceIDDeferred)
    {
        CALResult result = new CALResult();

        result.username = calData.username;
        result.displayName = calData.displayName;
        result.uuid = calData.uuid;
        result.isAnonymous = calData.isAnonymous;

        // first time we see CAL, always use it
        if(TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(calData.uuid)) {
            // TextUtils.isEmpty treats null like "", so a device with no local account adopts the
            // shared one, and the later branches only see a non-null uuid.
            RaveLog.d(TAG, "Cross app login enabled - shared uuid is " + calData.uuid);
            result.needsNewSID = true;

        } else if(uuid != null && uuid.equals(calData.uuid)) {
            // we're already using this account, so do nothing
            result.needsNewSID = false;

        } else if(hasBetterState(userState, calData.isAnonymous) || shouldCALDeferred(userState, calData.isAnonymous, uuid, calData.uuid, deviceIDDeferred)) {
            // anything has changed, so use it
            RaveLog.d(TAG, "Cross app login enabled - shared uuid is " + calData.uuid);
            // Reached when the local uuid differs from the shared one. For example, a local
            // ANONYMOUS user against a named shared account makes hasBetterState true and switches
            // accounts, while a local AUTHENTICATED user against an anonymous shared record fails
            // both checks and keeps its account.
            result.needsNewSID = true;

        } else {
            // no change
            result.needsNewSID = false;
        }

        return result;
    }

    /**
     * True when the shared account is named and the local user is not yet AUTHENTICATED, so
     * adopting it would upgrade the session.
     */
    private boolean hasBetterState(RaveUserState userState, boolean isAnonymous) {
        return (userState != RaveUserState.AUTHENTICATED && !isAnonymous);
    }

    /**
     * All five conditions must hold, and uuid must be non-null; toResult satisfies that by calling
     * this only after empty and null local uuids were handled.
     */
    private boolean shouldCALDeferred(RaveUserState userState, boolean isAnonymous, String uuid, String calUuid, boolean deviceIDDeferred) {
        return (deviceIDDeferred &&
                RaveSettings.getAsBoolean(RaveSettings.Android.MergeAnonOnDeferredCAL) &&
                userState == RaveUserState.ANONYMOUS &&
                isAnonymous &&
                !uuid.equals(calUuid));
    }

    public void save(String username, String displayName, String uuid, RaveUserState userState)
    {
        if(!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            return;
        }
        actuallySave(username, displayName, uuid, userState);
    }

    private void actuallySave(String username, String displayName, String uuid, RaveUserState userState) {
        // deviceIDDeferred is passed as false, so the result only reflects the shared record. The
        // write happens when the current user is authenticated, the shared record is anonymous, or
        // no valid record exists, since update's default result has an empty uuid. An anonymous
        // local user therefore never overwrites a named shared account.
        CALResult result = update(uuid, userState, false);

        // we only want to update cal when anything is changed
        if(userState == RaveUserState.AUTHENTICATED || result.isAnonymous || TextUtils.isEmpty(result.uuid)) {

            CALData calData = new CALData();
            calData.server = RaveSettings.get(RaveSettings.General.ServerURL);
            calData.username = username;
            calData.displayName = displayName;
            calData.uuid = uuid;
            calData.isAnonymous = (userState == RaveUserState.ANONYMOUS);
            calData.lastModified = System.currentTimeMillis();

            calSupport.writeCALData(calData);
        }
    }

    public void logOut()
    {
        if(!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            return;
        }
        calSupport.logOut();
    }
    
    public void clearCALData()
    {
        calSupport.clearCALData();    	
    }

    /**
     * True when left is at most 2000 below right. For example, with right 10000, a left of 8000
     * gives true and a left of 7999 gives false.
     */
    public static boolean isNewerWithEpsilon(long left, long right)
    {
        long leftEpsilon = right - 2000;
        return leftEpsilon <= left;
    }

    public static class CALResult extends CALData
    {
        /**
         * Set by toResult to tell the caller whether to move to result.uuid.
         */
        public boolean needsNewSID;
        public boolean noPermission;
    }

    public static class CALData
    {
        public String server = "";
        public String username = "";
        public String uuid = "";
        public String displayName = "";
        public boolean isAnonymous = true;
        public long lastModified = 0;

        /**
         * lastModified is left out here and in equals, so two records that differ only in their
         * timestamp compare equal. hashCode needs every string field non-null, while equals skips
         * null fields on this side.
         */
        public int hashCode() {
            int hash = 31 + server.hashCode();
            hash = hash * 31 + username.hashCode();
            hash = hash * 31 + displayName.hashCode();
            hash = hash * 31 + uuid.hashCode();
            hash = hash * 31 + (isAnonymous ? 1 : 0);
            return hash;
        }

        public boolean equals(Object other) {
            if (other == this) return true;
            if (other == null) return false;
            if (!(other instanceof CALData)) return false;

            CALData rightSide = (CALData)other;
            if(server != null && !server.equals(rightSide.server)) return false;
            if(username != null && !username.equals(rightSide.username)) return false;
            if(displayName != null && !displayName.equals(rightSide.displayName)) return false;
            if(uuid != null && !uuid.equals(rightSide.uuid)) return false;
            if(isAnonymous != rightSide.isAnonymous) return false;
            return true;
        }

        public String toString() {
            return String.format("{uuid:%s, username:%s, displayName:%s, anon:%b, server:%s, mod:%d" , uuid, username, displayName, isAnonymous, server, lastModified);
        }

    }

}
