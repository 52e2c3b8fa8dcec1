/*
 * Stand-in for the time server the library reads the server's clock from (bfgTimeManager, setting
 * bfg_time_service): it answers HEAD or GET with the Date header of this machine's clock.
 */
package com.telvator.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class TimeEndpoints {
    TimeEndpoints(StandInServer server) {
        server.route("/time/", this::time);
    }

    // HEAD or GET /time/: HttpServer stamps every answer with a Date header from its own clock
    // ("EEE, dd MMM yyyy HH:mm:ss zzz", GMT), which is all the library reads.
    private void time(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"HEAD".equals(method) && !"GET".equals(method)) {
            StandInServer.send(exchange, 405, "");
            return;
        }
        StandInServer.send(exchange, 200, "");
    }
}
