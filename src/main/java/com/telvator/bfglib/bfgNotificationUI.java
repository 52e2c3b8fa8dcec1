package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;
import java.util.Vector;

/**
 * Shows the in-app messages of the startup settings (setting "notification", a list of
 * bfgStartupNotificationParams) as a dialog over the top-most activity, each time new startup
 * settings arrive. One message is shown at a time: the first whose date range holds now and whose
 * language, if any, is the player's. A message marked showOnce is shown only once; the ids of
 * those shown are kept in the setting notification_shown_ids.
 */
public class bfgNotificationUI {
    private static final String TAG = bfgNotificationUI.class.getSimpleName();
    private static final String SETTING_SHOWN_IDS = "notification_shown_ids";

    private static bfgNotificationUI sSharedInstance;

    private bfgNotificationUI() {
        // Registered once, by the single instance created in initialize.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_startup_settings_updated",
                bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
    }

    public static synchronized void initialize() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgNotificationUI();
        }
    }

    public void notification_startup_settings_updated(NSNotification notification) {
        Object messages = bfgSettings.get(bfgSettings.BFG_SETTING_NOTIFICATION_PROMPTS);
        // It is a list of messages only in the session that received it.
        if (!(messages instanceof List)) {
            return;
        }

        // Defaults to an empty list when no ids have been saved yet.
        Vector<String> shownIds = bfgSettings.getStringVector(SETTING_SHOWN_IDS, new Vector<String>());
        for (Object item : (List<?>) messages) {
            // A list from a settings file holds tables, not messages.
            if (!(item instanceof bfgStartupNotificationParams)) {
                continue;
            }
            bfgStartupNotificationParams message = (bfgStartupNotificationParams) item;
            // Ids are stored as text, to match the string vector kept in the setting.
            String id = String.valueOf(message.getMessageId());

            // Skipped when it is showOnce and already shown, outside its date range, or in a
            // language other than the player's (case ignored).
            if ((message.getShowOnce() != 0 && shownIds.contains(id))
                    || !bfgUtils.isDateEnabled(message.getStartDateTime(), message.getEndDateTime())
                    || (!TextUtils.isEmpty(message.getLanguage())
                        && !message.getLanguage().equalsIgnoreCase(bfgUtils.userPreferredLanguage()))) {
                continue;
            }

            // Recorded only when the dialog actually appeared, so with no activity the message
            // stays eligible for the next update.
            if (show(message) && message.getShowOnce() != 0) {
                shownIds.add(id);
                bfgSettings.set(SETTING_SHOWN_IDS, shownIds);
            }
            // At most one message is handled per update, even when it could not be shown.
            return;
        }
    }

    /**
     * The other button, when the message has one with a link, opens the link and makes it the
     * session's end event. Returns false when no activity is there to show the dialog over.
     */
    private boolean show(bfgStartupNotificationParams message) {
        final bfgManager manager = bfgManager.sharedInstance();
        Activity activity = manager.getTopMostViewController();
        if (activity == null) {
            return false;
        }

        bfgLog.debug(TAG, "Showing " + message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(message.getTitle());
        builder.setMessage(message.getMessage());
        // A null listener just closes the dialog.
        builder.setNegativeButton(message.getCancelButtonTitle(), null);

        final String link = message.getOtherButtonLink();
        if (!TextUtils.isEmpty(message.getOtherButtonTitle()) && !TextUtils.isEmpty(link)) {
            builder.setPositiveButton(message.getOtherButtonTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The end event is set only when the link was actually opened.
                    if (manager.navigateToURL(link)) {
                        manager.setSessionEndEvent(bfgReporting.BFG_SESSION_END_EVENT_NOTIFICATION);
                    }
                }
            });
        }

        builder.show();
        return true;
    }
}
