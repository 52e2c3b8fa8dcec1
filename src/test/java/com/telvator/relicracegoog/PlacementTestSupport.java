package com.telvator.relicracegoog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper for placements: scenarios as the scenario service sends them, the interstitial
 * activity and transition service the library starts (run here as the system would), taps on
 * the drawn overlay, and a placement listener that records what it is told.
 */
public class PlacementTestSupport {
    /**
     * The game id the server keeps scenarios under. Tests set scenarios for this id.
     */
    public static final String GAME = "relic-race";
    public static final String BUNDLE = "com.telvator.bfglib";
    /**
     * The local server. Scenario images must have URLs under this prefix to be fetched from it.
     */
    public static final String IMAGES = "http://127.0.0.1:18765/images/";
    /** What the library posts for each telemetry event it sends, answered or not. */
    public static final String[] REPORTED = {bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION,
            bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION};

    /** Where a tap lands on the overlay image: its quarters, in this order. */
    public static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_LEFT = 2, BOTTOM_RIGHT = 3;
    /**
     * Hotspot boxes as fractions of the image, indexed by TOP_LEFT to BOTTOM_RIGHT. For example,
     * TOP_RIGHT spans x 0.5 to 1 and y 0 to 0.5.
     */
    private static final String[] QUARTERS = {
            "\"x1\":0,\"y1\":0,\"x2\":0.5,\"y2\":0.5", "\"x1\":0.5,\"y1\":0,\"x2\":1,\"y2\":0.5",
            "\"x1\":0,\"y1\":0.5,\"x2\":0.5,\"y2\":1", "\"x1\":0.5,\"y1\":0.5,\"x2\":1,\"y2\":1"};

    /**
     * A scenario whose first overlay has one hotspot per quarter, for these transitions in order:
     * a type, then for URL types the URL, for TRIGGER_PURCHASE the product (e.g. "OPEN_APPSTORE
     * market://details?id=x"). TRIGGER_OVERLAY leads to a second overlay, covered by one close
     * hotspot. Transition i has the id "{id}-t{i}"; the start transition is "{id}-start".
     */
    public static JsonObject scenario(String id, String... transitions) {
        StringBuilder hotspots = new StringBuilder();
        // Start and close come first, so the caller's transition i sits at index i + 2 in
        // "transitions".
        StringBuilder defs = new StringBuilder(String.format("{\"id\":\"%s-start\",\"immutableId\":\"i-%s-start\","
                + "\"type\":\"SCENARIO_START\",\"toOverlayId\":\"ov_1\"},{\"id\":\"%s-close\",\"immutableId\":\"i-%s-close\","
                + "\"type\":\"HARD_CLOSE\",\"fromOverlayId\":\"ov_2\"}", id, id, id, id));
        for (int i = 0; i < transitions.length; i++) {
            // The limit of 2 keeps everything after the type as one part. A type on its own gives
            // a single part.
            String[] parts = transitions[i].split(" ", 2);
            String tid = id + "-t" + i;
            // At most four transitions fit. A fifth has no quarter and throws
            // ArrayIndexOutOfBoundsException.
            hotspots.append(i > 0 ? "," : "").append(hotspot(tid, QUARTERS[i]));
            defs.append(String.format(",{\"id\":\"%s\",\"immutableId\":\"i-%s\",\"type\":\"%s\",\"fromOverlayId\":\"ov_1\"", tid, tid, parts[0]));
            // TRIGGER_OVERLAY ignores any second part.
            if (parts[0].equals("TRIGGER_OVERLAY")) {
                defs.append(",\"toOverlayId\":\"ov_2\"");
            } else if (parts.length > 1) {
                // Per store, and the URL also per language, as the service may send it
                defs.append(parts[0].equals("TRIGGER_PURCHASE")
                        ? String.format(",\"sku\":{\"google\":\"%s\",\"amazon\":\"amzn-%s\"}", parts[1], parts[1])
                        : String.format(",\"triggerURL\":{\"en\":{\"google\":\"%s\",\"amazon\":\"amzn-%s\"}}", parts[1], parts[1]));
            }
            defs.append("}");
        }
        // Only ov_1 carries a payload, since ov_2's metadata is an empty string.
        return JsonParser.parseString(String.format("{\"id\":\"%s\",\"clientProperties\":{\"gutterPercent\":5},"
                + "\"overlays\":[%s,%s],\"transitions\":[%s]}", id,
                overlay(id, "ov_1", "{\"en\":\"" + id + " payload\"}", hotspots.toString()),
                overlay(id, "ov_2", "\"\"", hotspot(id + "-close", "\"x1\":0,\"y1\":0,\"x2\":1,\"y2\":1")),
                defs)).getAsJsonObject();
    }

    /**
     * Image URLs: for id "scn-a" and "ov_1", landscape (HDL) is 64x36/scn-a-ov_1-l.png and
     * portrait (HDP) is 36x64/scn-a-ov_1-p.png.
     */
    private static String overlay(String id, String overlayId, String metadata, String hotspots) {
        return String.format("{\"id\":\"%s\",\"immutableId\":\"i-%s-%s\",\"metadata\":%s,\"assets\":{"
                + "\"HDL\":{\"backgroundImageURL\":\"%s64x36/%s-%s-l.png\"},\"HDP\":{\"backgroundImageURL\":\"%s36x64/%s-%s-p.png\"}},"
                + "\"hotspots\":[%s]}", overlayId, id, overlayId, metadata, IMAGES, id, overlayId, IMAGES, id, overlayId, hotspots);
    }

    private static String hotspot(String transitionId, String box) {
        // The same box is used in both orientations, so a tap hits the same hotspot either way.
        return String.format("{\"transitionId\":\"%s\",\"frames\":{\"HDL\":{%s},\"HDP\":{%s}}}", transitionId, box, box);
    }

    /**
     * Button placements of the customer-care configuration, each given as "name animation": the
     * button image is a square drawn by the stand-in server.
     */
    public static JsonArray ccsPlacements(String... placements) {
        JsonArray array = new JsonArray();
        for (String placement : placements) {
            // Split on spaces, so the name and the animation type must each be one word.
            String[] parts = placement.split(" ");
            array.add(JsonParser.parseString(String.format("{\"placementName\":\"%s\",\"ccsButton\":{\"imageSourceURL\":"
                    + "\"%s96x96/%s.png\",\"animation\":{\"type\":\"%s\",\"frequency\":5}}}", parts[0], IMAGES, parts[0], parts[1])));
        }
        return array;
    }

    /** The image of the customer-care button shown last. */
    public static ImageView buttonImage() {
        // The first ImageView, depth first, in the latest dialog. It is null when there is none.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
    }

    /**
     * Depth first, children in order. Returns null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The marketing tracking events the library has sent so far, answered or not. */
    public static int trackingReports(TestGame test) {
        int count = 0;
        // Iterates a copy, so a notification added meanwhile cannot throw
        // ConcurrentModificationException here.
        for (NSNotification n : new ArrayList<>(test.notifications)) {
            // Counts by the object "mktTracking", whatever the notification's name.
            count += "mktTracking".equals(n.getObject()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Runs the main looper with the clock going, as time passes on a device (the button image
     * loader batches its results), until the condition holds, for ten seconds at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is on the wall clock, because idleFor moves only the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Moves the looper's clock 20 ms, then sleeps 20 ms of real time for work on other
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs once more whether the condition held or time ran out. Callers assert the condition
        // themselves where it matters.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The login library reports that it has no session (no login server here), which makes Rave
     * ready for the placements that wait for it.
     */
    public static void loginStatusReported() {
        RaveSessionMediator.notifyLoginStatus(RaveLoginStatus.ERROR, new RaveException("no login server"));
    }

    /** Waits for the library to start an interstitial, and runs it. */
    public static ActivityController<bfgInterstitialActivity> interstitial() throws Exception {
        // A one-element array lets the lambda keep the intent it found.
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = startedActivity(bfgInterstitialActivity.class)) != null);
        // Null when no interstitial started within waitFor's ten seconds.
        return intent[0] == null ? null : Robolectric.buildActivity(bfgInterstitialActivity.class, intent[0]).setup();
    }

    /** The next start of an activity of this class the library asked for, or null. */
    public static Intent startedActivity(Class<?> activityClass) {
        Intent intent;
        // Consumes every started activity it passes, so those starts are gone for later lookups.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents with no component, such as VIEW intents, are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Taps the quarter of the overlay image the player sees once it is drawn. */
    public static void tap(Activity activity, int quarter) throws Exception {
        // Lets the overlay load and lay out before it is measured.
        waitFor(() -> true);
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Drawn once before the touch. createBitmap throws if the view's width or height is 0.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Two pixels from the centre toward the chosen quarter: even quarters go left, and 0 and 1
        // go up. For example, BOTTOM_RIGHT on a 640x360 view taps (322, 182).
        float x = view.getWidth() / 2f + (quarter % 2 == 0 ? -2 : 2);
        float y = view.getHeight() / 2f + (quarter < 2 ? -2 : 2);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the transition posts the library has started, one after another in one service, as
     * the system runs them.
     */
    public static void runTransitionPosts() {
        // One service instance takes all the commands, as a running service does.
        bfgInterstitialManager.TransitionDispatchService service = null;
        Intent intent;
        int startId = 0;
        // Takes every started service, and any of another class is dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (bfgInterstitialManager.TransitionDispatchService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildIntentService(bfgInterstitialManager.TransitionDispatchService.class, intent).create().get();
                }
                // startId counts 1, 2, 3… across the commands.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Records what a placement listener is told, as "event placement channelSourceId". */
    public static class Listener implements bfgInterstitialManager.PlacementListener, bfgInterstitialManager.CacheListener {
        /**
         * Synchronized lists, since waitFor reads them while callbacks add to them.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());

        @Override
        public void onShown(String placementName, String channelSourceId) {
            calls.add("shown " + placementName + " " + channelSourceId);
        }

        @Override
        public void onDismissed(String placementName, String channelSourceId) {
            calls.add("dismissed " + placementName + " " + channelSourceId);
        }

        @Override
        public void onClicked(String placementName, String channelSourceId) {
            calls.add("clicked " + placementName + " " + channelSourceId);
        }

        @Override
        public void onCompletion(String placementName, String channelSourceId) {
            // The cache listener's completion is recorded as "cached".
            calls.add("cached " + placementName + " " + channelSourceId);
        }

        @Override
        public void onError(String placementName, Exception exception) {
            calls.add("error " + placementName);
            // Only errors are kept here, so errors.get(i) does not line up with calls.get(i).
            errors.add(exception);
        }
    }
}
