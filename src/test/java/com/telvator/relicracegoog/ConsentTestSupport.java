package com.telvator.relicracegoog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the consent tests: policies as the consent service sends them, the dialog host
 * the library starts, and a policy listener that records what it is told.
 */
public class ConsentTestSupport {
    /**
     * The bundle id also appears in POLICIES_GET; change both together.
     */
    public static final String BUNDLE = "com.telvator.bfglib";
    public static final String ADS = "THIRDPARTYTARGETEDADVERTISING";
    /**
     * Must equal the request line the test server records; the fetch counts in ConsentStartTest
     * compare against it exactly.
     */
    public static final String POLICIES_GET =
            "GET /consent-service/mobile/v1/appstore/google/bundleids/com.telvator.bfglib/languages/en/countries/US/policies";

    /** A policy the player must accept, with one checkbox per opt-in text. */
    public static String mandatory(String id, String title, String optIns) {
        // Mandatory: no decline text, no controls, optional false.
        return policy(id, title, optIns, "", "[]", false);
    }

    /** A policy the player may decline, over the targeted-ads control. */
    public static String optional(String id, String title) {
        // Optional: decline text "No thanks", the ads control, optional true.
        return policy(id, title, "[]", "No thanks", "[\"" + ADS + "\"]", true);
    }

    static String policy(String id, String title, String optIns, String decline, String controls, boolean optional) {
        // Values go in unescaped: optIns and controls as raw JSON arrays, the rest inside quotes,
        // so a quote in an id or title breaks the JSON. The title is used twice, e.g. "Terms" also
        // gives policyText "<p>The Terms policy.</p>", which the dialog shows as "The Terms
        // policy.". ConsentInvalidPoliciesTest edits the exact text {"optional":false}, so keep
        // its form.
        return String.format("{\"id\":\"%s\",\"title\":\"%s\",\"policyText\":\"<p>The %s policy.</p>\","
                + "\"instructionText\":\"Read and tick to go on\",\"optInText\":%s,\"acceptButtonText\":\"Accept\","
                + "\"declineButtonText\":\"%s\",\"controls\":%s,\"config\":{\"optional\":%s}}",
                id, title, title, optIns, decline, controls, optional);
    }

    /** The activity start the library has asked for so far, if any. */
    public static Intent started() {
        // Peeks without consuming; once host() has taken the intent, this returns null until the
        // library starts another activity.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Waits for the library to start the dialog host, and runs it. */
    public static ActivityController<bfgGdprDialogHost> host() throws Exception {
        TestGame.idleUntil(() -> started() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup drives the host through create, start and resume so its views exist.
        return Robolectric.buildActivity(bfgGdprDialogHost.class, intent).setup();
    }

    /** Waits until the host shows the policy of this title. */
    public static void awaitPolicy(final ActivityController<bfgGdprDialogHost> host, final String title) throws Exception {
        TestGame.idleUntil(() -> title.equals(text(host, R.id.gdpr_title)));
    }

    public static String text(ActivityController<bfgGdprDialogHost> host, int id) {
        TextView view = host.get().findViewById(id);
        // Null while the view is absent, so awaitPolicy keeps waiting instead of throwing.
        return view == null ? null : view.getText().toString();
    }

    public static void click(ActivityController<bfgGdprDialogHost> host, int id) {
        host.get().findViewById(id).performClick();
    }

    /** Records the calls it gets, in order. */
    public static class Listener implements bfgPolicyListener {
        public final List<String> calls = new ArrayList<>();

        @Override
        public void willShowPolicies() {
            calls.add("willShow");
        }

        @Override
        public void onPoliciesCompleted() {
            calls.add("completed");
        }
    }
}
