package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {

    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * Checks to see if we can launch an Intent from this App's context.
     * @param ctx this App's Context
     * @param intent the Intent
     * @return true if there is an installed App to handle the Intent
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list means no activity accepts the intent with the default category, so
        // starting it would throw ActivityNotFoundException.
        return list.size() > 0;
    }

    /**
     * Starts a Service, logging a warning instead of failing if the start is refused
     * (for instance when not launched from the foreground).
     * @param context the Context
     * @param intent the intent for the service
     */
    public static void startService(Context context, Intent intent) {
        try {
            // Any exception, including the IllegalStateException raised when background service
            // starts are refused, is caught and only logged, so callers never see a failure.
            context.startService(intent);
        } catch (Exception e) {
            bfgLog.w(TAG, String.format("Can't start IntentService with intent '%s'. Probably not launched from foreground (new Oreo restriction)", intent));
        }
    }
}
