/*
 * Stand-in for the publisher's web pages the library opens: the promotion dashboard (GDN) pages,
 * the privacy, terms and help pages of the in-app browser, and the referral tracker a link passes
 * through before the store (settings bfg_gdn_service, bfg_privacy_url, bfg_terms_url,
 * bfg_support_url).
 */
package com.telvator.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PageEndpoints {
    /** How long the device's HTTP cache may keep a dashboard page, in seconds. */
    private static final int GDN_MAX_AGE = 3600;

    private final StandInServer mServer;
    /** Dashboard URLs answered with a cacheable page, with the time (ms) they were answered. */
    private final Map<String, Long> mServedGdnPages = new ConcurrentHashMap<>();

    PageEndpoints(StandInServer server) {
        mServer = server;
        server.route("/gdn/", this::gdn);
        server.route("/company/", this::company);
        server.route("/help/", this::help);
        server.route("/track", this::track);
    }

    /*
     * GET /gdn/?bundleID=..&appStore=..&language=.. (dynamic page) or /gdn/static/?.. (static
     * page): the dashboard of a registered app, with the element of class gdn-webview the library
     * checks, the #btn-continue and #btn-resume buttons it highlights, the $ and sdkReady() it
     * calls, and buttons that close it through bfgsdk://close.
     * A request marked "Cache-Control: only-if-cached" reaches a server only where no HTTP cache
     * sits in between (on the JVM HttpResponseCache stores nothing); it is answered as that cache
     * would: the page if this same URL was answered within its max-age, else 504.
     */
    private void gdn(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String bundleId = query(exchange, "bundleID");
        JsonObject app = bundleId != null ? mServer.app(bundleId) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || app == null) {
            sendHtml(exchange, 404, "<html><body>Unknown app</body></html>", null);
            return;
        }
        String cacheControl = exchange.getRequestHeaders().getFirst("Cache-Control");
        if (cacheControl != null && cacheControl.contains("only-if-cached")) {
            Long answered = mServedGdnPages.get(uri);
            if (answered == null || System.currentTimeMillis() - answered > GDN_MAX_AGE * 1000L) {
                sendHtml(exchange, 504, "", null);
                return;
            }
        } else {
            mServedGdnPages.put(uri, System.currentTimeMillis());
        }

        boolean isStatic = exchange.getRequestURI().getPath().startsWith("/gdn/static/");
        String store = "amazon".equalsIgnoreCase(query(exchange, "appStore"))
                ? "amzn://apps/android?p=" : "market://details?id=";
        String page = "<!DOCTYPE html><html lang=\"" + query(exchange, "language") + "\"><head>"
                + "<meta name=\"viewport\" content=\"width=device-width\"><script>"
                + "function $(s){var e=document.querySelector(s);return{"
                + "addClass:function(c){e.classList.add(c);},removeClass:function(c){e.classList.remove(c);}};}"
                + "function sdkReady(){document.body.className='ready';}"
                + "</script></head><body><div class=\"gdn-webview\">"
                + (isStatic ? "<h1>More games</h1>"
                        : "<h1>Featured</h1><a href=\"" + store + bundleId + "\">" + bundleId + "</a>")
                + "<a id=\"btn-continue\" href=\"bfgsdk://close\">Continue</a>"
                + "<a id=\"btn-resume\" href=\"bfgsdk://close\">Resume</a>"
                + "</div></body></html>";
        sendHtml(exchange, 200, page, "max-age=" + GDN_MAX_AGE);
    }

    // GET /company/privacy.html or /company/terms.html
    private void company(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String title = path.equals("/company/privacy.html") ? "Privacy Policy"
                : path.equals("/company/terms.html") ? "Terms of Use" : null;
        if (!"GET".equals(exchange.getRequestMethod()) || title == null) {
            sendHtml(exchange, 404, "<html><body>Not found</body></html>", null);
            return;
        }
        sendHtml(exchange, 200, "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>", null);
    }

    // GET /help/index.html?rn={bundleId}&style=mobile: the help page of a registered app
    private void help(HttpExchange exchange) throws IOException {
        String bundleId = query(exchange, "rn");
        if (!"GET".equals(exchange.getRequestMethod()) || bundleId == null || mServer.app(bundleId) == null) {
            sendHtml(exchange, 404, "<html><body>Unknown app</body></html>", null);
            return;
        }
        sendHtml(exchange, 200, "<html><body class=\"" + query(exchange, "style") + "\"><h1>Help for "
                + bundleId + "</h1></body></html>", null);
    }

    // GET /track?to={url}&google_aid=..: a referral link; answers a redirect to the link's target
    private void track(HttpExchange exchange) throws IOException {
        String target = query(exchange, "to");
        if (target == null) {
            sendHtml(exchange, 400, "<html><body>No target</body></html>", null);
            return;
        }
        exchange.getResponseHeaders().set("Location", target);
        sendHtml(exchange, 302, "", null);
    }

    /** The decoded value of a query parameter, or null. */
    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void sendHtml(HttpExchange exchange, int status, String body, String cacheControl)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (cacheControl != null) {
            exchange.getResponseHeaders().set("Cache-Control", cacheControl);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }
}
