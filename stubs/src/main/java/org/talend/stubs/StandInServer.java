/*
 * STAND-IN SERVERS, one small program on loopback, for the servers that can't be had here.
 *
 * The administration server's licence calls ALWAYS REFUSE; no licence is ever answered:
 * - GET <adminUrl>/remoteService/license/project/?version=... answers 401 without a Basic
 *   Authorization header, else 403; both with a JSON body holding errorCode and errorMessage.
 * - GET <adminUrl>/metaServlet?<Base64 JSON> answers "LOGINERROR:<message>" when authUser or authPass
 *   is missing, else "ERROR:<message>".
 *
 * Usage: java -cp stubs-<version>.jar org.talend.stubs.StandInServer <port>
 * (org.json is relocated to org.talend.json when this bundle is packaged.)
 */
package org.talend.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    private static final String REFUSED = "this stand-in server refuses every licence request";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in servers listening on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the servers on the loopback port (0 for any free port).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            if (path.endsWith("/remoteService/license/project")) {
                refuseLicence(exchange);
            } else if (path.endsWith("/metaServlet")) {
                metaServlet(exchange);
            } else {
                reply(exchange, 404, "text/plain", "No such resource: " + path);
            }
        }
    }

    private static void refuseLicence(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject error = new JSONObject();
        if (authorization == null || !authorization.startsWith("Basic ")) {
            error.put("errorCode", 401).put("errorMessage", "Authentication credentials were missing: a Basic header is expected");
            reply(exchange, 401, "application/json", error.toString());
            return;
        }
        String user = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8)
                .split(":", 2)[0];
        error.put("errorCode", "LICENSE_REFUSED").put("errorMessage",
                "No licence for " + user + " (" + exchange.getRequestURI().getQuery() + "): " + REFUSED);
        reply(exchange, 403, "application/json", error.toString());
    }

    private static void metaServlet(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(query == null ? "" : query), StandardCharsets.UTF_8));
        if (!request.has("authUser") || !request.has("authPass")) {
            reply(exchange, 200, "text/plain", "LOGINERROR:Login and password are required");
        } else {
            reply(exchange, 200, "text/plain",
                    "ERROR:No licence for " + request.getString("authUser") + " (" + request.optString("actionName") + "): " + REFUSED);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
