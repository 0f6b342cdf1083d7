/*
 * Checks ServletUtil's request and answer handling without any server. A licence request URL must
 * be "/metaServlet?" followed by the Base64 of a JSON object. Answers prefixed ERROR:, LOGINERROR:
 * and RESPONSE: must become exceptions or lose their prefix. The request helper reverses the URL
 * encoding, so each test can read the request fields back as JSON.
 */
package org.talend.configurator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.talend.configurator.exception.LoginException;
import org.talend.configurator.exception.PersistenceException;
import org.talend.json.JSONObject;

class ServletUtilTest {

    /**
     * Fails the test unless the URL starts with "/metaServlet?", then Base64-decodes the rest as
     * UTF-8 and parses it as JSON.
     */
    private static JSONObject request(String url) {
        assertTrue(url.startsWith("/metaServlet?"));
        return new JSONObject(new String(Base64.getDecoder().decode(url.substring("/metaServlet?".length())), StandardCharsets.UTF_8));
    }

    @Test
    void theLicenceUrlCarriesTheRequestAsBase64Json() throws Exception {
        JSONObject request = request(ServletUtil.computeUrlForGetLicense("getLicenseKey", "", "bob", "s3cret"));

        assertEquals("getLicenseKey", request.getString("actionName"));
        assertEquals("bob", request.getString("userLogin"));
        assertEquals("bob", request.getString("authUser"));
        assertEquals("s3cret", request.getString("authPass"));
        // With a null password the request must leave authPass out, rather than write it as null.
        assertFalse(request(ServletUtil.computeUrlForGetLicense("getLicenseKey", "", "bob", null)).has("authPass"));
    }

    @Test
    void errorAndLoginErrorAnswersBecomeExceptionsAndAResponseLosesItsPrefix() throws Exception {
        assertEquals("refused", assertThrows(PersistenceException.class, () -> ServletUtil.handleError("ERROR:refused")).getMessage());
        assertEquals("who?", assertThrows(LoginException.class, () -> ServletUtil.handleLoginError("LOGINERROR:who?")).getMessage());
        // Each handler ignores the other handler's prefix, so these two calls must return without
        // throwing.
        ServletUtil.handleError("LOGINERROR:who?");
        ServletUtil.handleLoginError("ERROR:refused");
        assertEquals("{\"a\":1}", ServletUtil.handleResponse("RESPONSE:{\"a\":1}"));
        // An answer without the RESPONSE: prefix passes through unchanged.
        assertEquals("{\"a\":1}", ServletUtil.handleResponse("{\"a\":1}"));
    }
}
