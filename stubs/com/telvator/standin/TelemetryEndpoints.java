/*
 * Stand-in for the telemetry server (game and SDK events, errors, SDK statistics, marketing
 * tracking, and the KPI session and install reports) and for the Kontagent analytics collector.
 * It checks what it is sent, keeps every event it accepts so the tests can read them back, and
 * can be told to answer every request with an error status, as a server outage would.
 */
package com.telvator.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class TelemetryEndpoints {
    private final StandInServer mServer;
    private final List<JsonObject> mEvents = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> mAnalytics = Collections.synchronizedList(new ArrayList<JsonObject>());
    private volatile int mOutageStatus = 0;

    public TelemetryEndpoints(StandInServer server) {
        mServer = server;
        server.route("/telemetry/", this::event);
        server.route("/reporting/", this::event);
        server.route("/msgtracking/", this::event);
        server.route("/kontagent/api/v1/", this::analytics);
    }

    /**
     * From now on every request is answered with this status and nothing is kept; 0 ends the
     * outage.
     */
    public void failWith(int status) {
        mOutageStatus = status;
    }

    /**
     * The events accepted so far, oldest first: each is the posted body plus "endpoint", the
     * path it was posted to without the bundle id (e.g. "/telemetry/custom/v1/").
     */
    public List<JsonObject> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    /** The accepted events of this eventType, oldest first. */
    public List<JsonObject> events(String eventType) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : events()) {
            if (eventType.equals(event.get("eventType").getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * The analytics events accepted so far, oldest first: the query parameters by name, with
     * "apiKey" from the path and "data" decoded into its JSON object.
     */
    public List<JsonObject> analytics() {
        synchronized (mAnalytics) {
            return new ArrayList<>(mAnalytics);
        }
    }

    // POST /{telemetry|reporting|msgtracking}/{kind}/{version}/{bundleId}, body
    // {eventType, data{...}, raveId, sessionId, playSessionId, environment, timestampClient}
    private void event(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (mOutageStatus != 0) {
            StandInServer.send(exchange, mOutageStatus, "{\"error\":\"unavailable\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 5 || mServer.app(parts[4]) == null) {
            StandInServer.send(exchange, 404, "{\"error\":\"unknown app or endpoint\"}");
            return;
        }
        JsonObject event;
        try {
            event = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
            return;
        }
        if (!event.has("eventType") || !event.has("data") || !event.get("data").isJsonObject()) {
            StandInServer.send(exchange, 400, "{\"error\":\"eventType and data are required\"}");
            return;
        }
        event.addProperty("endpoint", "/" + parts[1] + "/" + parts[2] + "/" + parts[3] + "/");
        mEvents.add(event);
        StandInServer.send(exchange, 200, "{\"result\":\"ok\"}");
    }

    // GET /kontagent/api/v1/{apiKey}/evt/?s=&ts=&n=&v=&l=&st1=&st2=&st3=&data=<web-safe Base64 JSON>
    private void analytics(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (mOutageStatus != 0) {
            StandInServer.send(exchange, mOutageStatus, "{\"error\":\"unavailable\"}");
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 6 || !"evt".equals(parts[5])) {
            StandInServer.send(exchange, 404, "{\"error\":\"unknown endpoint\"}");
            return;
        }
        JsonObject event = new JsonObject();
        event.addProperty("apiKey", parts[4]);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                event.addProperty(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8.name()));
            }
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(event.get("data").getAsString()), StandardCharsets.UTF_8);
            JsonElement data = JsonParser.parseString(json);
            event.add("data", data.getAsJsonObject());
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "{\"error\":\"data is not Base64 JSON\"}");
            return;
        }
        if (!event.has("s") || !event.has("ts") || !event.has("n") || event.get("n").getAsString().isEmpty()) {
            StandInServer.send(exchange, 400, "{\"error\":\"s, ts and n are required\"}");
            return;
        }
        mAnalytics.add(event);
        StandInServer.send(exchange, 200, "{\"result\":\"ok\"}");
    }
}
