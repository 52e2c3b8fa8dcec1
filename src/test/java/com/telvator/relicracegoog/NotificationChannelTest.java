/*
 * Writes a saved settings file before the game is created, then checks the notification channels
 * the library made from it on start-up. The channel with no importance gets IMPORTANCE_DEFAULT,
 * the one with importance "4" gets IMPORTANCE_HIGH, and a general channel that the file does not
 * list exists at the default importance.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {
    @Test
    public void aChannelDefinedWithoutAnImportanceIsMadeAtTheDefaultOne() throws Exception {
        // What an earlier run saved: the channels, one of them without an importance.
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfglib_settings"));
        // Written before create so the library finds it when it starts; the importance is stored
        // as a string, not a number.
        out.write(("{\"notification_channels\": [{\"id\": \"news\", \"name\": \"News\"},"
                + " {\"id\": \"rewards\", \"name\": \"Rewards\", \"importance\": \"4\"}]}").getBytes("UTF-8"));
        out.close();
        TestGame test = new TestGame(new JsonObject()).create();
        try {
            NotificationManager manager = (NotificationManager) test.game.get().getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("news").getImportance());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("rewards").getImportance());
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("general").getImportance());
        } finally {
            // Stopped in finally because this class has no tearDown.
            test.stop();
        }
    }
}
