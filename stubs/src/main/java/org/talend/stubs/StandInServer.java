/*
 * STAND-IN SERVERS, one small program on loopback, for the servers that can't be had here.
 *
 * The administration server's licence calls ALWAYS REFUSE; no licence is ever answered:
 * - GET <adminUrl>/remoteService/license/project/?version=... answers 401 without a Basic
 *   Authorization header, else 403; both with a JSON body holding errorCode and errorMessage.
 * - GET <adminUrl>/metaServlet?<Base64 JSON> answers "LOGINERROR:<message>" when authUser or authPass
 *   is missing, else "ERROR:<message>".
 *
 * The sign-in service, plainly (under the base URL that TMCRepositoryUtil reads, talend.signon.url):
 * - POST /<dataCenter>/oauth2/token (form) issues the token "access-<code>" for grant_type
 *   authorization_code with a code, and answers 400 otherwise.
 * - POST /<dataCenter>/oauth2/introspect (form, token) answers active, true for the tokens it issued,
 *   and pat_created, when it issued them.
 * - GET /monitoring/pendo/info answers visitor.id "visitor-<code>" for a Bearer token it issued, and
 *   401 otherwise.
 *
 * Usage: java -cp stubs-<version>.jar org.talend.stubs.StandInServer <port>
 * (org.json is relocated to org.talend.json when this bundle is packaged.)
 */
package org.talend.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    private static final String REFUSED = "this stand-in server refuses every licence request";

    private static final String TOKEN_PREFIX = "access-";

    /** The tokens issued, with the time they were issued. */
    private static final Map<String, Instant> ISSUED = new ConcurrentHashMap<>();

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
            } else if (path.endsWith("/oauth2/token")) {
                token(exchange);
            } else if (path.endsWith("/oauth2/introspect")) {
                introspect(exchange);
            } else if (path.endsWith("/monitoring/pendo/info")) {
                pendoInfo(exchange);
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

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String code = form.get("code");
        if (!"authorization_code".equals(form.get("grant_type")) || code == null || code.isEmpty()) {
            JSONObject error = new JSONObject().put("error", "invalid_grant").put("error_description", "An authorization code is expected");
            reply(exchange, 400, "application/json", error.toString());
            return;
        }
        String accessToken = TOKEN_PREFIX + code;
        ISSUED.put(accessToken, Instant.now());
        JSONObject token = new JSONObject().put("access_token", accessToken).put("refresh_token", "refresh-" + code)
                .put("token_type", "Bearer").put("expires_in", 3600);
        reply(exchange, 200, "application/json", token.toString());
    }

    private static void introspect(HttpExchange exchange) throws IOException {
        Instant issued = ISSUED.get(String.valueOf(form(exchange).get("token")));
        JSONObject answer = new JSONObject().put("active", issued != null);
        if (issued != null) {
            answer.put("pat_created", issued.toString());
        }
        reply(exchange, 200, "application/json", answer.toString());
    }

    private static void pendoInfo(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring("Bearer ".length()) : "";
        if (!ISSUED.containsKey(token)) {
            JSONObject error = new JSONObject().put("errorCode", 401).put("errorMessage", "A Bearer token issued by this service is expected");
            reply(exchange, 401, "application/json", error.toString());
            return;
        }
        JSONObject visitor = new JSONObject().put("id", "visitor-" + token.substring(TOKEN_PREFIX.length()));
        reply(exchange, 200, "application/json", new JSONObject().put("visitor", visitor).toString());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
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
