/*
 * Runs one game session through the library's messaging paths. A start-up message from the server
 * appears as a dialog whose positive button opens its link and sets the session end event.
 * Notifications submitted through bfgNotification land on the channel they name, or on general,
 * with the library's collapsed and expanded layouts. Reopening the activity from a local
 * notification's intent, or from an intent marked opened_from_push, sets sessionStartType. The
 * push path must also post OPENED_VIA_PUSH with the payload bundle, store the tracking id and log
 * the report.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonParser;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String OPENED_VIA_PUSH = "BFG_OPENED_VIA_PUSH";
    private static final String UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

    @Test
    public void messagesAndNotificationsShowAndOpeningTheGameFromThemOrFromAPushIsRecognised() throws Exception {
        // The start-up settings carry one server message, and its otherButtonLink is what the
        // positive button is expected to open.
        TestGame test = new TestGame(JsonParser.parseString("{\"notification\": [{\"messageId\": 5, \"message\": \"Relics x2\","
                + " \"cancelButtonTitle\": \"Later\", \"otherButtonTitle\": \"Play\","
                + " \"otherButtonLink\": \"https://relicrace.example/festival\", \"showOnce\": 1}]}").getAsJsonObject())
                .create(OPENED_VIA_PUSH, UPDATED);
        try {
            test.game.start().resume();
            bfgManagerInternal internal = (bfgManagerInternal) bfgManager.sharedInstance();
            // The server's message is shown, and its button opens its link.
            TestGame.idleUntil(() -> test.received(UPDATED));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Relics x2", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idled once so the click's follow-up work runs before the opened page is read.
            TestGame.idleUntil(() -> true);
            assertEquals("https://relicrace.example/festival", TestDevice.nextViewed(test.game.get()));
            assertEquals("notification", internal.sessionEndEvent);

            // The game posts a notification that reopens it, on the channel it names, with its icon.
            Context context = test.game.get();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The rewards channel is expected to exist at IMPORTANCE_HIGH before anything is
            // submitted to it.
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("rewards").getImportance());
            Intent reopen = new Intent(context, RelicRaceActivity.class).putExtra("openedFromLocal", true);
            PendingIntent tap = PendingIntent.getActivity(context, 0, reopen, PendingIntent.FLAG_IMMUTABLE);
            // Id 7, naming the channel "Rewards", is expected on the channel id rewards with both
            // custom layouts.
            bfgNotification.submitNotification(context, 7, "Daily reward", "Your chest is ready", R.drawable.relic_race_icon,
                    R.drawable.relic_race_icon, null, null, "Rewards", tap, true);
            Notification shown = shadowOf(manager).getNotification(7);
            assertEquals("rewards", shown.getChannelId());
            assertEquals(R.layout.layout_notification_collapsed, shown.contentView.getLayoutId());
            assertEquals(R.layout.layout_notification_expanded, shown.bigContentView.getLayoutId());
            assertNotNull(shown.getLargeIcon());
            // Without an icon it still shows, on the general channel when it names none.
            bfgNotification.submitNotification(context, 8, "Come back", "Relics await", R.drawable.relic_race_icon,
                    0, null, null, null, tap, false);
            assertEquals("general", shadowOf(manager).getNotification(8).getChannelId());
            assertNull(shadowOf(manager).getNotification(8).getLargeIcon());

            // The player taps it while the game is in the background.
            test.game.pause().stop();
            // The saved intent behind the notification's content intent, which carries
            // openedFromLocal, is delivered as a new intent the way a tap would deliver it.
            test.game.newIntent(shadowOf(shown.contentIntent).getSavedIntent()).restart().resume();
            assertEquals("local_notification", internal.sessionStartType);

            // A push of the library opens the game: recognised, reported and posted with its payload.
            test.game.pause().stop();
            Bundle payload = new Bundle();
            payload.putString("tracking", "{\"id\": 42}");
            // The payload's tracking JSON carries id 42, which the library must read back as the
            // push id.
            test.game.newIntent(new Intent(context, RelicRaceActivity.class).putExtra("opened_from_push", true)
                    .putExtra("payload", payload)).restart().resume();
            TestGame.idleUntil(() -> test.received(OPENED_VIA_PUSH));
            assertEquals("push_notification", internal.sessionStartType);
            assertEquals("42", internal.getPushId());
            // The received wait above ensures a matching entry exists, so get finds one.
            Bundle posted = (Bundle) test.notifications.stream().filter(n -> n.getName().equals(OPENED_VIA_PUSH)).findFirst().get().getObject();
            assertEquals("{\"id\": 42}", posted.getString("tracking"));
            // Robolectric captures log output, so the report is checked through its message in the
            // bfgPushManager tag.
            assertTrue(ShadowLog.getLogsForTag("bfgPushManager").stream().anyMatch(l -> l.msg.startsWith("Reporting push 42 opened")));
        } finally {
            test.stop();
        }
    }
}
