package com.telvator.relicracegoog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgReadWriteLock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Test helpers for what the device does around the game: network, other apps, screens, restarts. */
public class TestDevice {
    /**
     * Takes the device off the network or back onto Wi-Fi, tells the apps as the system does, and
     * lets the game take the news.
     */
    public static void setOnline(boolean online) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the network info alone tells no receiver. The broadcast is what the library
        // reacts to.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        // Receivers run on the main looper, so they get the broadcast only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next screen of that class the activity asked to open (others, e.g. a consent dialog, are
     * passed by), or null.
     */
    public static Intent nextStarted(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            // Each call takes the intent off the queue, so skipped ones are gone for later calls
            // too.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !screen.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Installs an app that views links of these schemes. */
    public static void installApp(String packageName, String... schemes) {
        Application app = RuntimeEnvironment.getApplication();
        // The activity name is arbitrary. The package manager needs a component to attach the
        // filter to.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit view intents resolve only to filters with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The link of the next page or store the activity asked to view (other screens passed by), or null. */
    public static String nextViewed(Activity activity) {
        Intent intent;
        do {
            // Consumes the intents it passes by, as nextStarted does.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent != null ? intent.getDataString() : null;
    }

    /**
     * What a restart of the game keeps of the library is its settings file: once the file holds
     * the text, the settings are read anew from it.
     */
    public static void restartSettings(String textInFile) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfglib_settings");
        // An array so the lambda can keep the previous read.
        String[] seen = {""};
        TestGame.idleUntil(() -> {
            // Written in the background: wait until the file holds the text and stays the same.
            String now = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
            // Two equal reads in a row mean the background write has finished.
            boolean done = now.contains(textInFile) && now.equals(seen[0]);
            seen[0] = now;
            return done;
        });
        Field settings = bfgSettings.class.getDeclaredField("sSharedInstance");
        settings.setAccessible(true);
        Field lockField = bfgSettings.class.getDeclaredField("mReadWriteLock");
        lockField.setAccessible(true);
        // The old process's writes hold this lock: none may be half written while the file is read.
        bfgReadWriteLock lock = (bfgReadWriteLock) lockField.get(settings.get(null));
        // The old instance's lock is taken, because its writes are the ones that may still be
        // running.
        lock.lockWrite();
        try {
            // Clearing the singleton makes initialize build a fresh instance read from the file.
            settings.set(null, null);
            bfgSettings.initialize();
        } finally {
            lock.unlockWrite();
        }
        // Adds the first launch defaults, as a real start does.
        bfgSettings.loadSettingsFromFile("bfg_first_launch_settings");
    }
}
