package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgNotification;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgPush.bfgPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String OPENED_VIA_PUSH = "BFG_OPENED_VIA_PUSH";

    @Test
    public void messagesAndNotificationsShowAndOpeningTheGameFromThemOrFromAPushIsRecognised() throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("messageId", 5);
        message.addProperty("title", "Festival");
        message.addProperty("message", "Double relics this weekend");
        message.addProperty("cancelButtonTitle", "Later");
        message.addProperty("otherButtonTitle", "Play");
        message.addProperty("otherButtonLink", "https://relicrace.example/festival");
        message.addProperty("showOnce", 1);
        JsonObject startup = new JsonObject();
        startup.add("notification", new JsonArray());
        startup.getAsJsonArray("notification").add(message);
        TestGame test = new TestGame(startup).create(OPENED_VIA_PUSH, "bfg_app_resume", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        try {
            test.game.start().resume();
            // The server's message is shown once, and its button opens its link.
            TestGame.idleUntil(() -> test.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Double relics this weekend", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestGame.idleUntil(() -> true);
            assertEquals("https://relicrace.example/festival", TestDevice.nextViewed(test.game.get()));
            assertEquals("notification", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionEndEvent);
            assertEquals("5", bfgSettings.getStringVector("notification_shown_ids", null).get(0));

            Context context = test.game.get();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel rewards = manager.getNotificationChannel("rewards");
            assertEquals("Rewards", rewards.getName());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, rewards.getImportance());
            assertEquals("General Notifications", manager.getNotificationChannel("general").getName());

            // The game posts a notification that reopens it, on the channel it names, with its icon.
            Intent reopen = new Intent(context, RelicRaceActivity.class).putExtra("openedFromLocal", true);
            PendingIntent tap = PendingIntent.getActivity(context, 0, reopen, PendingIntent.FLAG_IMMUTABLE);
            bfgNotification.submitNotification(context, 7, "Daily reward", "Your chest is ready", R.drawable.relic_race_icon,
                    R.drawable.relic_race_icon, null, null, "Rewards", tap, true);
            Notification shown = shadowOf(manager).getNotification(7);
            assertEquals("rewards", shown.getChannelId());
            assertEquals("Daily reward", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(R.layout.layout_notification_collapsed, shown.contentView.getLayoutId());
            assertEquals(R.layout.layout_notification_expanded, shown.bigContentView.getLayoutId());
            assertNotNull(shown.getLargeIcon());
            assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            // Without an icon it still shows, on the general channel when it names none.
            bfgNotification.submitNotification(context, 8, "Come back", "Relics await", R.drawable.relic_race_icon,
                    0, null, null, null, tap, false);
            Notification plain = shadowOf(manager).getNotification(8);
            assertEquals("general", plain.getChannelId());
            assertNull(plain.getLargeIcon());

            // The player taps it while the game is in the background.
            test.game.pause().stop();
            test.game.newIntent(shadowOf(shown.contentIntent).getSavedIntent()).restart().resume();
            TestGame.idleUntil(() -> test.received("bfg_app_resume"));
            bfgManagerInternal internal = (bfgManagerInternal) bfgManager.sharedInstance();
            assertEquals("local_notification", internal.sessionStartType);

            // A push of the library opens the game: recognised, reported and posted with its payload.
            test.game.pause().stop();
            Bundle payload = new Bundle();
            payload.putString("tracking", "{\"id\": 42}");
            Intent push = new Intent(context, RelicRaceActivity.class).putExtra("opened_from_push", true)
                    .putExtra("payload", payload);
            assertTrue(bfgPushManager.shouldReportPush(push.getExtras()));
            assertFalse(bfgPushManager.shouldReportPush(reopen.getExtras()));
            test.game.newIntent(push).restart().resume();
            TestGame.idleUntil(() -> test.received(OPENED_VIA_PUSH));
            assertEquals("push_notification", internal.sessionStartType);
            assertEquals("42", internal.getPushId());
            NSNotification opened = test.notifications.stream().filter(n -> n.getName().equals(OPENED_VIA_PUSH)).findFirst().get();
            assertEquals("{\"id\": 42}", ((Bundle) opened.getObject()).getString("tracking"));
            assertTrue(ShadowLog.getLogsForTag("bfgPushManager").stream().anyMatch(l -> l.msg.startsWith("Reporting push 42 opened")));
            assertTrue(bfgPushManager.areNotificationsEnabled());
        } finally {
            test.stop();
        }
    }
}
