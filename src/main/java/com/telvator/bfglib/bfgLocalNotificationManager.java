package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Local notifications of the game. Set up once from bfgManager's setup with the working context;
 * it keeps the application context, which outlives the activity it came from.
 */
public class bfgLocalNotificationManager {
    private static final String TAG = bfgLocalNotificationManager.class.getSimpleName();

    private static bfgLocalNotificationManager sSharedInstance;

    private final Context mContext;

    private bfgLocalNotificationManager(Context context) {
        mContext = context;
    }

    public static synchronized void initializeWithContext(Context context) {
        // Only the first call takes effect; contexts passed later are ignored.
        if (sSharedInstance == null) {
            // The application context keeps the singleton from holding on to an activity.
            sSharedInstance = new bfgLocalNotificationManager(context.getApplicationContext());
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }
    }
}
