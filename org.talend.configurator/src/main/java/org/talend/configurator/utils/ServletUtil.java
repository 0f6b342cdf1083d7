/*
 * Builds MetaServlet request URLs and reads their plain-text replies. A request is a JSON object
 * holding the action and credentials, converted to UTF-8, Base64-encoded and appended as the query
 * string after /metaServlet. getContent fetches adminUrl plus that path, using the product's SSL
 * settings for https, and joins all reply lines. The handle methods then inspect the reply's
 * prefix: ERROR: and LOGINERROR: raise exceptions, and RESPONSE: is stripped.
 */
package org.talend.configurator.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.talend.configurator.common.utils.Utils;
import org.talend.configurator.exception.LoginException;
import org.talend.configurator.exception.PersistenceException;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.utils.ssl.SSLUtils;

public class ServletUtil {

    private static final String META_SERVLET = "/metaServlet";

    private static final String META_ACTION = "actionName";

    private static final String META_AUTH_USER = "authUser";

    private static final String META_AUTH_PASS = "authPass";

    private static final String META_USER_LOGIN = "userLogin";

    private static final String QUERY_SEPARATOR = "?";

    /**
     * UTF8 is a charset alias Java accepts for UTF-8.
     */
    private static final String UTF8 = "UTF8";

    public static final String ERROR = "ERROR:";

    public static final String LOGIN_ERROR = "LOGINERROR:";

    public static final String RESPONSE = "RESPONSE:";

    public static String computeUrlForGetLicense(String action, String version, String login, String password)
            throws PersistenceException {
        JSONObject jsonObject = computeMetaUrl(action.toString(), version, login, password);
        return computeMetaUrl(jsonObject);
    }

    public static JSONObject computeMetaUrl(String action, String version, String login, String password)
            throws PersistenceException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(META_ACTION, action);
            jsonObject.put(META_USER_LOGIN, login);
            // authUser and authPass are added only when non-null.
            if (login != null) {
                jsonObject.put(META_AUTH_USER, login);
            }
            if (password != null) {
                jsonObject.put(META_AUTH_PASS, password);
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Creates the MetaServlet URL carrying the Base64-encoded JSON request.
     */
    public static String computeMetaUrl(JSONObject jsonObject) throws PersistenceException {
        // Example: a JSON object with actionName x becomes /metaServlet? followed by the Base64 of
        // its UTF-8 bytes. That Base64 text is not URL-encoded further, so '+', '/' and '=' appear
        // as they are.
        StringBuffer buffer = new StringBuffer();
        buffer.append(META_SERVLET);
        buffer.append(QUERY_SEPARATOR);
        try {
            buffer.append(Base64.getEncoder().encodeToString(jsonObject.toString().getBytes(UTF8)));
        } catch (UnsupportedEncodingException e) {
            throw new PersistenceException(e);
        }
        return buffer.toString();
    }

    public static String getContent(String adminUrl, String urlString) throws PersistenceException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader in = null;
        try {
            URL url = new URL(adminUrl + urlString);
            if (adminUrl.startsWith("https://")) {
                String userDir = Utils.getProductRootFolder().getAbsolutePath();
                final SSLSocketFactory socketFactory = SSLUtils.getInstance(userDir).getSSLContext().getSocketFactory();
                final HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
                httpsCon.setSSLSocketFactory(socketFactory);
                httpsCon.setHostnameVerifier(SSLUtils.getInstance(userDir).getHostnameVerifier());
                httpsCon.connect();
                in = new BufferedReader(new InputStreamReader(httpsCon.getInputStream()));
            } else {
                in = new BufferedReader(new InputStreamReader(url.openStream()));
            }
            String inputLine;
            // Line breaks are dropped, so a multi-line reply arrives as one string.
            while ((inputLine = in.readLine()) != null) {
                buffer.append(inputLine);
            }
        } catch (Exception e) {
            // Every failure becomes one PersistenceException naming only adminUrl, and the cause
            // is not kept.
            throw new PersistenceException("Unable to access to url : " + adminUrl);
        } finally {
            // A failure while closing is ignored, so it cannot mask the result or the earlier
            // exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return buffer.toString();
    }

    public static void handleError(String content) throws PersistenceException {
        if (content.startsWith(ERROR)) {
            String errorMessage = content.substring(ERROR.length());
            throw new PersistenceException(errorMessage);
        }
    }

    public static void handleLoginError(String content) throws LoginException {
        if (content.startsWith(LOGIN_ERROR)) {
            String errorMessage = content.substring(LOGIN_ERROR.length());
            throw new LoginException(errorMessage);
        }
    }

    /**
     * Returns the content unchanged when the prefix is absent.
     */
    public static String handleResponse(String content) {
        if (content.startsWith(RESPONSE)) {
            return content.substring(RESPONSE.length());
        }
        return content;
    }

    public static JSONObject deserializeJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }
}
