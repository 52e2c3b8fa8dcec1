/*
 * Stand-in for the consent service (the policies a game must show its players) and the
 * consent-reporting service (what each player was shown and answered). It keeps the policies
 * registered for each game and the consent events each game reports.
 */
package com.telvator.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsentEndpoints {
    private static final List<String> ACTIONS = Arrays.asList("shown", "accepted", "declined");

    private final StandInServer mServer;
    private final Map<String, String> mPolicies = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> mReports = new ConcurrentHashMap<>();

    public ConsentEndpoints(StandInServer server) {
        mServer = server;
        server.route("/consent-service/mobile/v1/appstore/", this::policies);
        server.route("/consent-reporting/mobile/v1/", this::report);
    }

    /**
     * Sets the policies a registered game must show: the JSON array the consent service hands
     * it, kept as given (a game with none set gets an empty array).
     */
    public void setPolicies(String bundleId, String policies) {
        mPolicies.put(bundleId.toLowerCase(), policies);
    }

    /** The consent events the game has reported, in the order they arrived. */
    public List<JsonObject> reports(String bundleId) {
        List<JsonObject> reports = mReports.get(bundleId.toLowerCase());
        if (reports == null) {
            return new ArrayList<>();
        }
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    // GET /consent-service/mobile/v1/appstore/{store}/bundleids/{bundleId}/languages/{language}/countries/{country}/policies
    private void policies(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject app = parts.length == 13 && "policies".equals(parts[12]) ? mServer.app(parts[7]) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || app == null
                || !app.get("appStore").getAsString().equalsIgnoreCase(parts[5])) {
            StandInServer.send(exchange, 404, "{\"error\":\"unknown app\"}");
            return;
        }
        String policies = mPolicies.get(parts[7].toLowerCase());
        StandInServer.send(exchange, 200, policies != null ? policies : "[]");
    }

    // POST /consent-reporting/mobile/v1/{bundleId} with one event: action, policyId,
    // clientEventId, bfgudid, ... An event already kept (same clientEventId) is not kept again.
    private void report(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 5 || mServer.app(parts[4]) == null) {
            StandInServer.send(exchange, 404, "{\"error\":\"unknown app\"}");
            return;
        }
        JsonObject event;
        try {
            event = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "{\"result\":\"failed\"}");
            return;
        }
        if (!ACTIONS.contains(text(event.get("action"))) || text(event.get("policyId")).isEmpty()
                || text(event.get("clientEventId")).isEmpty()) {
            StandInServer.send(exchange, 400, "{\"result\":\"failed\"}");
            return;
        }
        List<JsonObject> reports = mReports.computeIfAbsent(parts[4].toLowerCase(), k -> new ArrayList<JsonObject>());
        synchronized (reports) {
            if (reports.stream().noneMatch(r -> r.get("clientEventId").equals(event.get("clientEventId")))) {
                reports.add(event);
            }
        }
        StandInServer.send(exchange, 200, "{\"result\":\"ok\"}");
    }

    private static String text(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
