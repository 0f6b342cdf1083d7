/*
 * Checks how Client turns a TalendRestResponse into text, a JSON result or a RestException.
 * failure builds a response, expects getResponseText to throw, and returns the message. The last
 * test sets the "internal.studio.client.type" property, and @AfterEach removes it.
 */
package org.talend.configurator.common.connections.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientTest {

    private final Client client = new Client();

    private static TalendRestResponse response(int code, String serverMessage, String text) {
        TalendRestResponse response = new TalendRestResponse();
        response.setServerCode(code);
        response.setServerMessage(serverMessage);
        response.setResponseText(text);
        return response;
    }

    private String failure(int code, String serverMessage, String text) {
        return assertThrows(RestException.class, () -> client.getResponseText(response(code, serverMessage, text))).getMessage();
    }

    @AfterEach
    void clear() {
        System.clearProperty("internal.studio.client.type");
    }

    @Test
    void aStatusOtherThan200GetsTheMessageOfItsCode() {
        // A 401 reply gets a fixed message prefixed with the code. Both the server message and the
        // non-JSON body are ignored.
        assertEquals("401:Authentication credentials were missing or incorrect.", failure(401, "Unauthorized", "not json"));
        assertEquals("Studio can't access the resource from server, please check the resource url.", failure(404, null, null));
        // For a 403, a non-empty server message is used as it is, and a null one gives the fixed
        // text.
        assertEquals("Blocked by proxy", failure(403, "Blocked by proxy", ""));
        assertEquals("Connection forbidden by server.", failure(403, null, null));
        // Any status other than 200 fails, even 201. An empty server message gives the fallback
        // text.
        assertEquals("No message from server.", failure(201, "", "{}"));
    }

    @Test
    void aBodyWithAnErrorCodeOrMessageWinsOverTheStatus() {
        // A JSON body with an error code is formatted as "message(CODE: code)" whatever the status
        // is. A code without a message leaves the message part empty.
        assertEquals("Bad key(CODE: 12)", failure(401, null, "{\"errorCode\":12,\"errorMessage\":\"Bad key\"}"));
        assertEquals("(CODE: LOCKED)", failure(500, null, "{\"errorCode\":\"LOCKED\"}"));
    }

    @Test
    void aTopLevelErrorTurnsA200ReplyIntoAFailure() throws Exception {
        // getResponseResult throws with the value of a top-level "error" key even on a 200 reply.
        RestException error = assertThrows(RestException.class, () -> client.getResponseResult(response(200, null, "{\"error\":\"nope\"}")));
        assertEquals("nope", error.getMessage());
        assertEquals(1, client.getResponseResult(response(200, null, "{\"ok\":1}")).getInt("ok"));
        // An empty body gives an empty JSON object rather than a failure.
        assertFalse(client.getResponseResult(response(200, null, "")).has("ok"));
    }

    @Test
    void theApiBaseUrlIsBuiltUnderTheCloudDomainOnly() throws Exception {
        assertEquals("https://api.us.cloud.talend.com", client.getBasePendoInfoUrl("https://tmc.us.cloud.talend.com:8443/tmc", true));
        Exception error = assertThrows(Exception.class, () -> client.getBasePendoInfoUrl("http://localhost:8080", true));
        assertEquals("Can't match pendo url from http://localhost:8080", error.getMessage());
    }

    @Test
    void restIsUsedUnlessTheClientTypeIsTacServlet() {
        // With the property unset, REST is used. Only "TACSERVLET" switches it off, and any other
        // value such as "rest" switches it back on.
        assertTrue(RestUtil.useRestApi());
        System.setProperty("internal.studio.client.type", "TACSERVLET");
        assertFalse(RestUtil.useRestApi());
        System.setProperty("internal.studio.client.type", "rest");
        assertTrue(RestUtil.useRestApi());
    }
}
