/*
 * Posts local notifications and, on Android 8.0+ when the app also targets 8.0+, keeps the
 * system's notification channels in step with channel definitions read from bfgSettings under
 * "notification_channels". buildNotificationChannels does its work once per process: it gathers
 * the definitions, adds a "general" channel if none is defined, resolves "R.string." values,
 * deletes stored channels that are no longer defined and creates only the channels not already
 * stored. submitNotification builds a NotificationCompat notification and posts it to the channel
 * whose id matches the requested name case-insensitively, falling back to "general". If a drawable
 * named custom_notification_background exists, it also attaches custom collapsed and expanded
 * views. Channel ids from definitions are lowercased before they are created or compared.
 */
package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class bfgNotification {
    private final static String TAG = bfgNotification.class.getSimpleName();

    /**
     * Used as the id of the channel added when settings define none, as the fallback channel in
     * findNotificationChannel, and as the one channel id that deleteObsoleteNotificationChannels
     * never deletes (exact, case-sensitive match).
     */
    public final static String DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";

    public final static String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";
    /**
     * Looked up by name as a drawable in the app's own package; when it resolves to a non-zero id,
     * submitNotification switches to the custom layouts.
     */
    private final static String NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";

    // Keys of a notification channel definition in the settings
    private final static String CHANNELDEF_ID = "id";
    private final static String CHANNELDEF_NAME = "name";
    private final static String CHANNELDEF_DESCRIPTION = "description";
    private final static String CHANNELDEF_IMPORTANCE = "importance";
    private final static String CHANNELDEF_VIBRATION = "vibration";
    private final static String CHANNELDEF_LIGHT_COLOR = "lightColor";
    private final static String CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility";
    private final static String CHANNELDEF_SOUND = "sound";
    private final static String CHANNELDEF_SHOW_BADGE = "showBadge";

    private Context mContext;

    /**
     * Static so it outlives the short-lived instances each static call creates; once it is set,
     * later calls in the same process return at once, so changed channel settings apply only after
     * a process restart.
     */
    private static boolean sNotificationChannelsHaveBeenDefined = false;

    /**
     * Instances only carry the context for the instance helpers; each static entry point creates a
     * fresh one and discards it.
     */
    private bfgNotification(Context context) {
        mContext = context;
    }

    /**
     * A null channel name means "general"; soundUri is used only below Android 8.0; an empty
     * groupKey leaves the notification ungrouped. It does not create channels itself, so
     * buildNotificationChannels must have run for a requested channel to be found.
     */
    public static void submitNotification(Context context, int id, String title, String body, int smallIconId, int largeIconId, Uri soundUri, String groupKey, String notificationChannelName, PendingIntent intent, boolean autoCancel) {
        bfgNotification instance = new bfgNotification(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            bfgLog.e(TAG, "Unable to submit notification " + id + ". Notification Manager instance cannot be null.");
            return;
        }

        if (notificationChannelName == null) {
            notificationChannelName = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                largeIconId);
        // Fall back to the application icon if the large icon was not found.
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    context.getApplicationInfo().icon);
        }

        NotificationCompat.Builder mBuilder;
        // Both the device and the app's targetSdkVersion must be 8.0+ before a channel id is
        // passed; otherwise the builder is created without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            // The name is matched as a channel id after lowercasing, e.g. "Rewards" finds a stored
            // "rewards"; a name with no match posts to "general".
            String notificationCategoryId = instance.findNotificationChannel(notificationChannelName);
            mBuilder =
                    new NotificationCompat.Builder(context, notificationCategoryId);
        } else {
            mBuilder =
                    new NotificationCompat.Builder(context);
        }
        // The content text is what the collapsed notification shows, while BigTextStyle lets the
        // full body show once the notification is expanded.
        mBuilder
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(smallIconId)
                .setContentIntent(intent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(autoCancel);

        // If the app icon also fails to decode, no large icon is set, and the custom views below
        // receive a null bitmap.
        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon);
        }

        // Android >= 8.0 uses channels to provide sound functionality to notifications.
        if (soundUri != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // From Android 8.0 on, soundUri is ignored, and the sound comes from the channel's
            // "sound" definition instead.
            mBuilder.setSound(soundUri);
        }

        if (!TextUtils.isEmpty(groupKey)) {
            mBuilder.setGroup(groupKey);
        }

        // style custom background if present in res.drawables
        int background_id = fetchCustomNotificationBackgroundId(context);
        // getIdentifier returns 0 when the drawable does not exist, and
        // fetchCustomNotificationBackgroundId also returns 0 after an exception, so only a
        // positive id turns the custom views on.
        if (background_id > 0) {
            // Both views get the same icon, background, title and body; only the layout differs
            // between the collapsed and the expanded form.
            mBuilder
                .setCustomContentView(
                    createCustomNotificationView(context, R.layout.layout_notification_collapsed, largeIcon, smallIconId, background_id, title, body)
                )
                .setCustomBigContentView(
                    createCustomNotificationView(context, R.layout.layout_notification_expanded, largeIcon, smallIconId, background_id, title, body)
                );
        } else {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }

        Notification notification = mBuilder.build();
        // Posting again with the same id replaces the notification already shown under that id.
        notificationManager.notify(id, notification);
    }

    public static void buildNotificationChannels(Context context) {
        // Skips the work after the first successful run, on devices below Android 8.0, and for
        // apps that target below 8.0, where channels have no effect.
        if (sNotificationChannelsHaveBeenDefined || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O) {
            return;
        }
        bfgNotification instance = new bfgNotification(context);
        instance.buildNotificationChannelsInternal();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Vector<Hashtable<String, String>> notificationChannels = getNotificationChannelDefinitions();
        // The stored channels are fetched once; the next two steps must run in this order so that
        // deleted channels are not counted as existing when definitions are filtered.
        List<NotificationChannel> preexistingChannels = notificationManager.getNotificationChannels();
        preexistingChannels = deleteObsoleteNotificationChannels(notificationChannels, preexistingChannels, notificationManager);
        // Definitions whose channel already exists are dropped, so an existing channel keeps its
        // current settings even if its definition has changed.
        notificationChannels = removeExistingChannelsFromList(notificationChannels, preexistingChannels);

        if (notificationChannels.size() > 0) {
            ArrayList<NotificationChannel> notificationChannelList = new ArrayList<>();
            for (Hashtable<String, String> notificationChannelDef : notificationChannels) {
                String id = standardizeChannelId(notificationChannelDef.get(CHANNELDEF_ID));
                String name = notificationChannelDef.get(CHANNELDEF_NAME);

                // Skips definitions whose id or name is empty, for example a name given as an
                // R.string reference that resolved to the empty fallback.
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
                    continue;
                }
                // A missing or unparsable importance becomes IMPORTANCE_DEFAULT (3), the level the
                // default channel is given.
                int importance = bfgTextUtils.parseInt(notificationChannelDef.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_DEFAULT);
                NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);

                String description = notificationChannelDef.get(CHANNELDEF_DESCRIPTION);
                if (description != null) {
                    notificationChannel.setDescription(description);
                }

                // Integer.MIN_VALUE marks a missing or unparsable value; the switch applies only
                // the three Notification visibility constants, so any other number leaves the
                // system default.
                int lockScreenVisibility = bfgTextUtils.parseInt(notificationChannelDef.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                switch (lockScreenVisibility) {
                    case Notification.VISIBILITY_PRIVATE:
                    case Notification.VISIBILITY_PUBLIC:
                    case Notification.VISIBILITY_SECRET:
                        notificationChannel.setLockscreenVisibility(lockScreenVisibility);
                        break;
                }

                String notificationSound = notificationChannelDef.get(CHANNELDEF_SOUND);
                if (!TextUtils.isEmpty(notificationSound)) {
                    try {
                        Uri notificationSoundUri;
                        if (notificationSound.equalsIgnoreCase("r.default")) {
                            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            // Uri.parse only builds the URI and does not check that the raw
                            // resource exists.
                            notificationSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + notificationSound);
                        }
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        notificationChannel.setSound(notificationSoundUri, audioAttributes);
                    } catch (Exception e) {
                        bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'", notificationSound, id));
                    }
                }

                int lightColor = bfgTextUtils.hexToInt(notificationChannelDef.get(CHANNELDEF_LIGHT_COLOR), 0); // 0: transparent
                // A missing or unparsable color yields 0 and leaves lights off; any non-zero color
                // both sets the color and turns the lights on.
                if (lightColor != 0) {
                    notificationChannel.setLightColor(lightColor);
                    notificationChannel.enableLights(true);
                }

                // parseBoolean is true only for "true" in any case; other values leave vibration
                // at the channel default rather than turning it off explicitly.
                boolean vibration = Boolean.parseBoolean(notificationChannelDef.get(CHANNELDEF_VIBRATION));
                if (vibration) {
                    notificationChannel.enableVibration(vibration);
                }

                // The badge setting is applied only when the key is present, so an absent key
                // keeps the system default while "false" turns badges off.
                if (notificationChannelDef.containsKey(CHANNELDEF_SHOW_BADGE)) {
                    boolean showBadge = Boolean.parseBoolean(notificationChannelDef.get(CHANNELDEF_SHOW_BADGE));
                    notificationChannel.setShowBadge(showBadge);
                }

                notificationChannelList.add(notificationChannel);
            }

            notificationManager.createNotificationChannels(notificationChannelList);
        }

        // Set even when no channel needed creating, so the settings are not read again in this
        // process.
        sNotificationChannelsHaveBeenDefined = true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String findNotificationChannel(String notificationChannelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> preexistingChannels = notificationManager.getNotificationChannels();

            String searchId = standardizeChannelId(notificationChannelId);
            for (NotificationChannel channel : preexistingChannels) {
                if (channel.getId().equalsIgnoreCase(searchId)) {
                    return channel.getId();
                }
            }
        }

        return DEFAULT_NOTIFICATION_CHANNEL_NAME;
    }

    private Vector<Hashtable<String, String>> getNotificationChannelDefinitions() {
        Vector<Hashtable<String, String>> notificationChannels = (Vector<Hashtable<String, String>>) bfgSettings.get("notification_channels");
        if (notificationChannels == null) {
            bfgLog.w(TAG, "No notification channels found in settings");
            notificationChannels = new Vector<>();
        }

        // Make sure a default notification channel exists
        boolean defaultChannelExistsInSettings = false;
        for (Hashtable<String, String> hashtable : notificationChannels) {
            // Matches case-insensitively, so a definition with id "General" counts as the default
            // channel and no second one is added.
            if (hashtable.get("id").equalsIgnoreCase(DEFAULT_NOTIFICATION_CHANNEL_NAME)) {
                defaultChannelExistsInSettings = true;
                break;
            }
        }
        if (!defaultChannelExistsInSettings) {
            Hashtable<String, String> defaultChannel = new Hashtable<>();
            defaultChannel.put(CHANNELDEF_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME);
            // The channel name is localized, falling back to "General Notifications" when the
            // string resource cannot be read.
            defaultChannel.put(CHANNELDEF_NAME, bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications"));
            // Default IMPORTANCE : 3
            defaultChannel.put(CHANNELDEF_IMPORTANCE, "3");
            notificationChannels.add(defaultChannel);
        }

        // Convert any resource strings to their literal value
        for (Hashtable<String, String> notificationChannel : notificationChannels) {
            for (Map.Entry<String, String> kvp : notificationChannel.entrySet()) {
                // Every value of every definition is checked, ids included; e.g.
                // "R.string.channel_news" is replaced by the localized string named channel_news,
                // or by "" if that lookup fails.
                if (kvp.getValue().startsWith("R.string.")) {
                    String value = bfgTextUtils.getLocalizedString(mContext, kvp.getValue().substring("R.string.".length()), "");
                    kvp.setValue(value);
                }
                // Accepts the alternate "R.strings." prefix in the same way; it is checked against
                // the value as it stands after the first replacement.
                if (kvp.getValue().startsWith("R.strings.")) {
                    String value = bfgTextUtils.getLocalizedString(mContext, kvp.getValue().substring("R.strings.".length()), "");
                    kvp.setValue(value);
                }
            }
        }

        return notificationChannels;
    }

    // Channel ids are kept lowercase so they can be compared consistently.
    private String standardizeChannelId(String channelId) {
        return channelId.toLowerCase();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String, String>> newNotificationChannels, List<NotificationChannel> preexistingChannels, NotificationManager notificationManager) {
        Iterator<NotificationChannel> preexistingChannelIterator = preexistingChannels.listIterator();
        while (preexistingChannelIterator.hasNext()) {
            NotificationChannel preexistingChannel = preexistingChannelIterator.next();

            if (!preexistingChannel.getId().equals(DEFAULT_NOTIFICATION_CHANNEL_NAME)) {
                boolean preexistingChannelNotInNewList = true;
                String preexistingChannelId = preexistingChannel.getId();
                for (Hashtable<String, String> newChannel : newNotificationChannels) {
                    if (newChannel.containsKey(CHANNELDEF_ID) && standardizeChannelId(newChannel.get(CHANNELDEF_ID)).equalsIgnoreCase(preexistingChannelId)) {
                        preexistingChannelNotInNewList = false;
                        break;
                    }
                }
                if (preexistingChannelNotInNewList) {
                    try {
                        notificationManager.deleteNotificationChannel(preexistingChannelId);
                    } catch (Exception e) {
                        bfgLog.e(TAG, String.format(Locale.US, "Exception attempting to delete notification channel: %s", preexistingChannelId), e);
                    }
                    preexistingChannelIterator.remove();
                }
            }
        }
        return preexistingChannels;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String, String>> removeExistingChannelsFromList(Vector<Hashtable<String, String>> newNotificationChannels, List<NotificationChannel> preexistingChannels) {
        Iterator<Hashtable<String, String>> notificationChannelIterator = newNotificationChannels.listIterator();
        while (notificationChannelIterator.hasNext()) {
            Hashtable<String, String> channelHashtable = notificationChannelIterator.next();
            String channelId = standardizeChannelId(channelHashtable.get(CHANNELDEF_ID));

            for (NotificationChannel preexistingChannel : preexistingChannels) {
                if (preexistingChannel.getId().equalsIgnoreCase(channelId)) {
                    notificationChannelIterator.remove();
                    break;
                }
            }
        }
        return newNotificationChannels;
    }

    private static RemoteViews createCustomNotificationView(
        Context context,
        int layoutId,
        Bitmap largeIcon,
        int smallIconId,
        int backgroundId,
        String title,
        String body
    ) {
        // The view is built in the app's own package, so the layout and view ids resolve against
        // this library's resources.
        RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
        view.setImageViewResource(R.id.background_image, backgroundId);
        try {
            // A failure while setting the large icon is logged, and the rest of the view is still
            // filled in.
            view.setImageViewBitmap(R.id.big_icon, largeIcon);
        } catch (Exception ex) {
            bfgLog.e(TAG, ex.getMessage());
        }
        // Shows only the time of day, formatted for the device locale and taken when the view is
        // built, not when it is displayed.
        view.setTextViewText(
            R.id.timestamp,
            DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME)
        );
        view.setTextViewText(R.id.content_title, title);
        view.setTextViewText(R.id.content_text, body);
        return view;
    }

    private static int fetchCustomNotificationBackgroundId(Context context) {
        // Stays 0 when getIdentifier throws, which the caller treats as "no custom background".
        int backgroundId = 0;
        try {
            backgroundId =
                context.getResources().getIdentifier(
                    NOTIFICATION_CUSTOM_BACKGROUND,
                    NOTIFICATION_CUSTOM_IMAGE_TYPE,
                    context.getPackageName()
                );
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception occurred while attempting to fetch custom notification background: " + ex.getLocalizedMessage());
        }
        return backgroundId;
    }
}
