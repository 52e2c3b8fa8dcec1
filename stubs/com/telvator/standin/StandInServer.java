/*
 * Stand-in for the library's maker's servers (startup settings, ...): one small JDK HttpServer on
 * 127.0.0.1 that the start and the tests run. It keeps what it is told and what it is sent, and
 * answers each request from that; the game's settings file points the library's server settings
 * at it.
 */
package com.telvator.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The port the game's settings file names. */
    public static final int DEFAULT_PORT = 18765;

    private final HttpServer mServer;
    private final Map<String, JsonObject> mApps = new ConcurrentHashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final GameTokenEndpoints mGameTokens;
    private final ConsentEndpoints mConsent;
    private final LoginEndpoints mLogin;
    private final TelemetryEndpoints mTelemetry;
    private final PlacementEndpoints mPlacements;

    public StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        route("/startup/settings/v1/", this::startupSettings);
        mGameTokens = new GameTokenEndpoints(this);
        mConsent = new ConsentEndpoints(this);
        mLogin = new LoginEndpoints(this);
        mTelemetry = new TelemetryEndpoints(this);
        mPlacements = new PlacementEndpoints(this);
        new TimeEndpoints(this);
        new PageEndpoints(this);
    }

    /** The scenarios, images, button configurations and transition events. */
    public PlacementEndpoints placements() {
        return mPlacements;
    }

    /** The game tokens issued, and what for. */
    public GameTokenEndpoints gameTokens() {
        return mGameTokens;
    }

    /** The consent service's policies and the consent events it was sent. */
    public ConsentEndpoints consent() {
        return mConsent;
    }

    /** The telemetry and analytics events received. */
    public TelemetryEndpoints telemetry() {
        return mTelemetry;
    }

    public StandInServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Registers a game: its store ("Google" or "Amazon") and the startup settings the server
     * hands it (the startup response's fields, e.g. reportingPercentage, gdnEnabled).
     */
    public void addApp(String bundleId, String appStore, JsonObject startupSettings) {
        JsonObject app = startupSettings.deepCopy();
        app.addProperty("bundleId", bundleId);
        app.addProperty("appStore", appStore);
        mApps.put(bundleId.toLowerCase(), app);
    }

    /** Every request received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The login server's accounts, users and skins. */
    public LoginEndpoints login() {
        return mLogin;
    }

    /**
     * Serves a path prefix; every request to it is recorded first.
     */
    void route(String pathPrefix, final HttpHandler handler) {
        mServer.createContext(pathPrefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                handler.handle(exchange);
            }
        });
    }

    /** The app registered under this bundle id, or null. */
    JsonObject app(String bundleId) {
        return mApps.get(bundleId.toLowerCase());
    }

    // GET /startup/settings/v1/{language}/{bundleId}/{appVersion}
    private void startupSettings(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject app = parts.length == 7 ? app(parts[5]) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || app == null) {
            send(exchange, 404, "{\"error\":\"unknown app\"}");
            return;
        }
        send(exchange, 200, app.toString());
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }
}
