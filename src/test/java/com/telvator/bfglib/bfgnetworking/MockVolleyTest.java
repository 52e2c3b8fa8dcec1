/*
 * Sends Volley requests through bfgVolley's queue and checks that MockVolley answers them from a
 * single rule placed straight into its private rule array. Each test builds a rule, queues a
 * request and idles the main looper so the listener runs. It then checks that the answer is the
 * rule's body rather than "error".
 */
package com.telvator.bfglib.bfgnetworking;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests queued through bfgVolley are answered from MockVolley's rules. The rules are loaded
 * by no code today, so each test puts its one rule in place.
 */
@RunWith(RobolectricTestRunner.class)
public class MockVolleyTest {
    private final List<String> mAnswers = new ArrayList<>();

    @After
    public void clearRules() throws Exception {
        // The rule array lives on the MockVolley singleton, so it is set back to null after each
        // test to keep one test's rule out of the next.
        setRule(null);
    }

    @Test
    public void aRuleNamingTheMethodAnswersThatMethod() throws Exception {
        setRule(rule("GET", "/startup/", null));
        queue(new MockableStringRequest(Request.Method.GET, "http://127.0.0.1:9/startup/settings", mAnswers::add, error -> mAnswers.add("error")));
        assertEquals("[mocked]", mAnswers.toString());
    }

    @Test
    public void aBodyRuleMatchesABodyWithLineBreaks() throws Exception {
        // Only the body pattern is set, and it must match text in the middle of a body that spans
        // several lines.
        setRule(rule(null, null, "\"event\": \"start\""));
        String body = "{\n  \"event\": \"start\",\n  \"count\": 1\n}";
        queue(new bfgPostRequest("http://127.0.0.1:9/reporting", body, mAnswers::add, error -> mAnswers.add("error")));
        assertEquals("[mocked]", mAnswers.toString());
    }

    /**
     * A null method, URL pattern or body pattern leaves that part of the match unset. Every rule
     * answers with the plain-text body "mocked".
     */
    private static MockVolleyJson rule(String method, String urlPattern, String bodyPattern) {
        MockVolleyJson rule = new MockVolleyJson();
        rule.request = new MockVolleyJsonRequest();
        rule.request.method = method;
        rule.request.urlPattern = urlPattern;
        rule.request.bodyPattern = bodyPattern;
        rule.response = new MockVolleyJsonResponse();
        rule.response.headers = "Content-Type: text/plain";
        rule.response.data = "mocked";
        return rule;
    }

    private static void setRule(MockVolleyJson rule) throws Exception {
        // Reflection reaches the private mMockControlList field. A null rule sets it back to null,
        // otherwise it becomes a one-element array.
        Field list = MockVolley.class.getDeclaredField("mMockControlList");
        list.setAccessible(true);
        list.set(MockVolley.getInstance(), rule == null ? null : new MockVolleyJson[] { rule });
    }

    private static void queue(Request<String> request) {
        bfgVolley.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        // Volley delivers responses on the main looper, so the answer lands in the list only after
        // this idle.
        ShadowLooper.idleMainLooper();
    }
}
