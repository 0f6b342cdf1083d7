/*
 * Drives the sign-in methods of the common bundle's REST client, inside the running product,
 * against the stubs jar's HTTP server. Before each test the server starts first, then the
 * framework, and only then is talend.signon.url pointed at the server. Because the property is set
 * after the start, Product.stop drops it together with the other properties set after the start.
 * Tokens are obtained by calling getAccessToken with a code, and the call helper unwraps
 * reflection so that the client's own exception reaches the assertions.
 */
package org.talend.configurator.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import com.sun.net.httpserver.HttpServer;

/**
 * The sign-in calls of Client, made in the running product against the sign-in stand-in.
 */
class SignInTest {

    private static final String CLIENT = "org.talend.configurator.common.connections.rest.Client";

    @TempDir
    Path dir;

    private HttpServer server;

    private Bundle common;

    private Object client;

    @BeforeEach
    void start() throws Exception {
        server = Product.standInServer();
        common = Product.bundle(Product.start(dir.resolve("configuration"), ""), "org.talend.configurator.common");
        // Set after the start, so Product.stop removes it when it restores the saved properties.
        System.setProperty("talend.signon.url", "http://localhost:" + server.getAddress().getPort());
        // A new client for each test, loaded through the common bundle.
        client = common.loadClass(CLIENT).getConstructor().newInstance();
    }

    @AfterEach
    void stop() throws Exception {
        Product.stop();
        server.stop(0);
    }

    private Object call(String method, Object... args) throws Exception {
        try {
            return Product.call(client, method, args);
        } catch (InvocationTargetException e) {
            // Rethrows the client's own exception, so the assertions see its type and message.
            throw (Exception) e.getCause();
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void tokenMode() throws Exception {
        // Raw types let Enum.valueOf take an enum class that is loaded from the bundle at run
        // time.
        Class type = common.loadClass(CLIENT + "$AuthorizationType");
        call("setAuthorizationType", Enum.valueOf(type, "token"));
    }

    private String accessToken(String code) throws Exception {
        // Exchanges the code for a token of the us data center and keeps only the access token
        // string.
        return (String) Product.call(call("getAccessToken", "client-1", code, "verifier", "us"), "getAccessToken");
    }

    @Test
    void anAuthorizationCodeGivesTheAccessTokenOfItsDataCenter() throws Exception {
        // The code "abc" comes back as access-abc and refresh-abc, with the data center that was
        // given in the call.
        Object token = call("getAccessToken", "client-1", "abc", "verifier", "eu");

        assertEquals("access-abc", Product.call(token, "getAccessToken"));
        assertEquals("refresh-abc", Product.call(token, "getRefreshToken"));
        assertEquals("eu", Product.call(token, "getDataCenter"));
        // An empty code must be refused.
        assertThrows(Exception.class, () -> call("getAccessToken", "client-1", "", "verifier", "eu"));
    }

    @Test
    void aTokenGivesItsUserInTokenModeAndIsRefusedAsBasic() throws Exception {
        String token = accessToken("alice");
        // the API host lies under the cloud domain: the stand-in serves it as the HTTP proxy
        System.setProperty("http.proxyHost", "localhost");
        // Both proxy properties are set after the start, so Product.stop removes them.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // In the client's default mode the token is refused: the server answers with code 401.
        Exception basic = assertThrows(Exception.class, () -> call("getTmcUser", "http://tmc.us.cloud.talend.com", token));
        assertEquals("A Bearer token issued by this service is expected(CODE: 401)", basic.getMessage());
        // After the switch to token mode, the same call returns the user the server derives from
        // the code "alice".
        tokenMode();
        assertEquals("visitor-alice", call("getTmcUser", "http://tmc.us.cloud.talend.com", token));
    }

    @Test
    void aPatIsValidWhenEmptyOrActiveAndFresh() throws Exception {
        String tmcUrl = "http://tmc.us.example.org";
        // An empty PAT counts as valid; a PAT with an empty URL, or one the server never issued,
        // does not.
        assertEquals(true, call("validatePAT", "", tmcUrl));
        assertEquals(false, call("validatePAT", "pat", ""));
        assertEquals(false, call("validatePAT", "never-issued", tmcUrl));
        assertEquals(true, call("validatePAT", accessToken("fresh"), tmcUrl));

        // Active but 61 days old, this PAT must be refused.
        Instant created = Instant.now().minus(Duration.ofDays(61));
        // This server answers only under /us/oauth2/introspect, the path the client is expected to
        // ask for with the us host.
        HttpServer old = Product.replying("/us/oauth2/introspect", "{\"active\":true,\"pat_created\":\"" + created + "\"}");
        try {
            // Points the client at the server with the old creation date; Product.stop drops the
            // property afterwards.
            System.setProperty("talend.signon.url", "http://localhost:" + old.getAddress().getPort());
            assertEquals(false, call("validatePAT", "pat", tmcUrl));
        } finally {
            old.stop(0);
        }
    }
}
