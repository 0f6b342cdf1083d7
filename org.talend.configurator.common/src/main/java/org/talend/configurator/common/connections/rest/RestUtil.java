/*
 * Sends HTTP requests through HttpURLConnection and returns the status code, status message and
 * body text in a TalendRestResponse. Two public request overloads turn a Map into a JSON object or
 * take a JSONArray, then pass the text to a private request method that sends it as JSON.
 * requestByEncodeBody sends a Map as form-urlencoded pairs instead. Both sending paths save the
 * process-wide default Authenticator, install a proxy authenticator, open the connection with
 * SSLUtils settings for https URLs, and write a body only for PUT and POST. They then read the
 * input stream or the error stream, and in finally restore the saved Authenticator, close
 * everything and log through RestLogUtil.
 */
package org.talend.configurator.common.connections.rest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.talend.configurator.common.utils.Utils;
import org.talend.json.JSONArray;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.utils.ssl.SSLUtils;

public class RestUtil {

    public static final String CHARSET = "UTF-8";

    /**
     * Separator that createResourceUrl strips from the ends of each segment and uses to join them.
     */
    public static final String SPLITOR = "/";

    /**
     * toString() of the constant is passed directly as the HTTP method. PUT and POST are the only
     * methods that send a body.
     */
    public enum RequestType {
        GET,
        PUT,
        POST,
        DELETE;
    }

    /**
     * A null map sends an empty string. An empty map still goes through buildJsonObject and sends
     * an empty JSON object. JSONException is wrapped in RestException.
     */
    public static ITalendRestResponse request(String url, Map<String, Object> requestHeaders, Map<String, Object> requestBodys,
            RequestType method) throws RestException {

        String requestString = "";
        if (requestBodys != null) {
            try {
                JSONObject requestBody = buildJsonObject(requestBodys);
                if (requestBody != null) {
                    requestString = requestBody.toString();
                }
            } catch (JSONException e) {
                throw new RestException(e);
            }
        }
        return request(url, requestHeaders, requestString, method);
    }

    /**
     * A null array sends an empty body. Otherwise the array's toString() text is sent.
     */
    public static ITalendRestResponse request(String url, Map<String, Object> requestHeaders, JSONArray requestBodys,
            RequestType method) throws RestException {

        String requestString = "";
        if (requestBodys != null) {
            requestString = requestBodys.toString();
        }
        return request(url, requestHeaders, requestString, method);
    }

    /**
     * Content-Type is set before the caller's headers. Because setRequestProperty replaces an
     * existing value, a caller-supplied Content-Type wins.
     */
    private static ITalendRestResponse request(String url, Map<String, Object> requestHeaders, String request,
            RequestType method) throws RestException {
        Authenticator defaultAuth = null;

        HttpURLConnection con = null;
        OutputStream requestBodyStream = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        TalendRestResponse response = null;
        try {
            // The current default must be read before loadAuthenticator replaces it. Otherwise the
            // finally block would restore the proxy authenticator instead of the previous one.
            defaultAuth = getDefaultAuthenticator();
            loadAuthenticator();

            // For GET and DELETE the request string is ignored, even if it is not empty.
            boolean hasRequestBody = (RequestType.PUT == method || RequestType.POST == method);
            URL resourceUrl = encodeUrl(url);
            if (url.toLowerCase().startsWith("https:")) {
                String userDir = Utils.getProductRootFolder().getAbsolutePath();
                SSLSocketFactory socketFactory = SSLUtils.getInstance(userDir).getSSLContext().getSocketFactory();
                HttpsURLConnection sslCon = (HttpsURLConnection) resourceUrl.openConnection();
                con = sslCon;
                sslCon.setSSLSocketFactory(socketFactory);
                sslCon.setHostnameVerifier(SSLUtils.getInstance(userDir).getHostnameVerifier());
            } else {
                con = (HttpURLConnection) resourceUrl.openConnection();
            }

            // The same 60000 ms value applies to both connecting and reading. Exceeding either one
            // surfaces as the SocketTimeoutException handled below.
            int timeout = getClientConnectionTimeout();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod(method.toString());
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                for (Map.Entry<String, Object> requestHeader : requestHeaders.entrySet()) {

                    String key = requestHeader.getKey();
                    Object obj = requestHeader.getValue();
                    String value = null;
                    // A null header value is passed to setRequestProperty as null, not as the
                    // string "null".
                    if (obj != null) {
                        value = obj.toString();
                    }
                    con.setRequestProperty(key, value);
                }
            }

            // setDoOutput must be set before getOutputStream is called. The body is encoded as
            // UTF-8 bytes.
            con.setDoOutput(hasRequestBody);
            if (hasRequestBody) {
                requestBodyStream = con.getOutputStream();
                requestBodyStream.write(request.getBytes(CHARSET));
                requestBodyStream.flush();
            }

            response = new TalendRestResponse();
            // getResponseCode sends the request if it has not already been sent and reads the
            // status line. Codes below 400 are read from getInputStream. Codes of 400 and above
            // are read from getErrorStream, which can be null, and then responseText stays null.
            response.setServerCode(con.getResponseCode());

            if (response.getServerCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = con.getInputStream();
            } else {
                inputStream = con.getErrorStream();
            }

            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, CHARSET);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer strBuffer = new StringBuffer();
                String line = "";
                // Lines are joined without separators, and empty lines are skipped.
                // For example, a body "a\nb\n\nc" gives "abc".
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    strBuffer.append(line);
                }
                response.setResponseText(strBuffer.toString());
            }

            // Any code other than exactly 200 records the message, so a 201 or 204 carries one and
            // a 200 leaves serverMessage null.
            if (response.getServerCode() != HttpURLConnection.HTTP_OK) {
                response.setServerMessage(con.getResponseMessage());
            }

            return response;

        } catch (RestException e) {
            throw e;
        } catch (ConnectException e) {
            RestException re = new RestException(
                    "Can't connect to server, please check the host name, ip address and port, or check your network settings.",
                    e);
            throw re;
        } catch (SocketTimeoutException e) {
            RestException re = new RestException(
                    "Connect to server timeout, you can change the timeout value in studio performance preference.", e);
            throw re;
        } catch (Exception e) {
            RestException re = new RestException(e);
            throw re;
        } finally {
            // Restores the saved value even when it is null, which clears any default
            // Authenticator.
            Authenticator.setDefault(defaultAuth);
            // Close failures are printed and swallowed, so they cannot replace the returned
            // response or the exception already being thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (requestBodyStream != null) {
                try {
                    requestBodyStream.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            // Logging happens in finally, so failed calls are logged too, with a null response if
            // no status was read.
            if (RestLogUtil.isLogEnabled()) {
                RestLogUtil.printRequestData(url, requestHeaders, request, method, response);
            }

        }

    }

    /**
     * Form-encoded variant. Unlike the JSON path, it sets no Content-Type itself, so the caller's
     * headers decide it. With PUT or POST, a null requestBody fails inside getParamsByte and
     * surfaces as a RestException from the generic catch.
     */
    public static ITalendRestResponse requestByEncodeBody(String url, Map<String, Object> requestHeaders,
            Map<String, Object> requestBody, RequestType method) throws RestException {
        Authenticator defaultAuth = null;

        HttpURLConnection con = null;
        OutputStream requestBodyStream = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        TalendRestResponse response = null;
        try {
            defaultAuth = getDefaultAuthenticator();
            loadAuthenticator();

            boolean hasRequestBody = (RequestType.PUT == method || RequestType.POST == method);
            URL resourceUrl = encodeUrl(url);
            if (url.toLowerCase().startsWith("https:")) {
                String userDir = Utils.getProductRootFolder().getAbsolutePath();
                SSLSocketFactory socketFactory = SSLUtils.getInstance(userDir).getSSLContext().getSocketFactory();
                HttpsURLConnection sslCon = (HttpsURLConnection) resourceUrl.openConnection();
                con = sslCon;
                sslCon.setSSLSocketFactory(socketFactory);
                sslCon.setHostnameVerifier(SSLUtils.getInstance(userDir).getHostnameVerifier());
            } else {
                con = (HttpURLConnection) resourceUrl.openConnection();
            }

            int timeout = getClientConnectionTimeout();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod(method.toString());
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                for (Map.Entry<String, Object> requestHeader : requestHeaders.entrySet()) {

                    String key = requestHeader.getKey();
                    Object obj = requestHeader.getValue();
                    String value = null;
                    if (obj != null) {
                        value = obj.toString();
                    }
                    con.setRequestProperty(key, value);
                }
            }

            con.setDoOutput(hasRequestBody);
            if (hasRequestBody) {
                requestBodyStream = con.getOutputStream();
                requestBodyStream.write(getParamsByte(requestBody));
                requestBodyStream.flush();
            }

            response = new TalendRestResponse();
            response.setServerCode(con.getResponseCode());

            if (response.getServerCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = con.getInputStream();
            } else {
                inputStream = con.getErrorStream();
            }

            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, CHARSET);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer strBuffer = new StringBuffer();
                String line = "";
                // The body is read the same way as in the JSON path: lines are joined without
                // separators and blank lines are dropped.
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    strBuffer.append(line);
                }
                response.setResponseText(strBuffer.toString());
            }

            if (response.getServerCode() != HttpURLConnection.HTTP_OK) {
                response.setServerMessage(con.getResponseMessage());
            }

            return response;

        } catch (RestException e) {
            throw e;
        } catch (ConnectException e) {
            RestException re = new RestException(
                    "Can't connect to server, please check the host name, ip address and port, or check your network settings.",
                    e);
            throw re;
        } catch (SocketTimeoutException e) {
            RestException re = new RestException(
                    "Connect to server timeout, you can change the timeout value in studio performance preference.", e);
            throw re;
        } catch (Exception e) {
            RestException re = new RestException(e);
            throw re;
        } finally {
            Authenticator.setDefault(defaultAuth);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (requestBodyStream != null) {
                try {
                    requestBodyStream.close();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
            if (RestLogUtil.isLogEnabled()) {
                RestLogUtil.printRequestData(url, requestHeaders, requestBody, method, response);
            }

        }

    }

    /**
     * Builds key=value pairs joined by '&', with both sides URL-encoded as UTF-8. For example, {"a
     * b"="x&y"} becomes "a+b=x%26y". A null value becomes "null" through String.valueOf. Pair
     * order follows the map's iteration order.
     */
    private static byte[] getParamsByte(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (postData.length() != 0) {
                postData.append('&');
            }
            postData.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8.name()));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8.name()));
        }
        return postData.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Values are put into the JSON object as they are, in map iteration order. A null or empty map
     * returns an empty object.
     */
    private static JSONObject buildJsonObject(Map<String, Object> requestBodys) throws JSONException, RestException {

        JSONObject jsonObj = new JSONObject();
        if (requestBodys == null || requestBodys.isEmpty()) {
            return jsonObj;
        }
        for (Map.Entry<String, Object> requestBody : requestBodys.entrySet()) {
            String key = requestBody.getKey();
            Object value = requestBody.getValue();
            jsonObj.put(key, value);
        }
        return jsonObj;
    }

    public static String createResourceUrl(String... strs) {
        if (strs == null || strs.length <= 0) {
            return null;
        }
        String strcat = "";
        for (String str : strs) {
            String newStr = removeStartingString(str, SPLITOR);
            newStr = removeEndingString(newStr, SPLITOR);
            if (strcat.isEmpty()) {
                strcat = newStr;
            } else {
                strcat += SPLITOR + newStr;
            }
        }

        return strcat;
    }

    /**
     * 60000 milliseconds, that is 60 seconds.
     */
    private static int getClientConnectionTimeout() {
        return 60000;
    }

    /**
     * Reads the private static field "theAuthenticator" of java.net.Authenticator by reflection.
     * Any exception is printed and null is returned, and request methods then restore null as the
     * default.
     */
    public static Authenticator getDefaultAuthenticator() {

        try {
            Field theAuthenticatorField = Authenticator.class.getDeclaredField("theAuthenticator");

            if (theAuthenticatorField == null) {
                return null;
            }

            theAuthenticatorField.setAccessible(true);
            return (Authenticator) theAuthenticatorField.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void printStackTrace(Exception e) {
        e.printStackTrace();
    }

    /**
     * Loops, so repeated endings are all removed. For example, "a//" becomes "a". An empty string
     * is returned unchanged.
     */
    private static String removeEndingString(String fullStr, String endingStr) {
        String newStr = fullStr;
        while (newStr.length() > 0 && newStr.endsWith(endingStr)) {
            newStr = newStr.substring(0, newStr.length() - endingStr.length());
        }
        return newStr;
    }

    /**
     * Loops, so "//a" becomes "a".
     */
    private static String removeStartingString(String fullStr, String startingStr) {
        String newStr = fullStr;
        while (newStr.length() > 0 && newStr.startsWith(startingStr)) {
            newStr = newStr.substring(startingStr.length());
        }
        return newStr;
    }

    /**
     * Returns false only when the system property equals "tacServlet", ignoring case. An unset,
     * empty or any other value gives true.
     */
    public static boolean useRestApi() {
        boolean useRest = true;
        String clientType = System.getProperty("internal.studio.client.type");
        if (clientType != null && !clientType.isEmpty()) {
            if ("tacServlet".equalsIgnoreCase(clientType)) {
                useRest = false;
            } else {
                useRest = true;
            }
        }
        return useRest;
    }

    private static URL encodeUrl(String urlStr) throws RestException {
        try {
            URL url = new URL(urlStr);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef());
            return uri.toURL();
        } catch (Exception e) {
            throw new RestException(e);
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property http.proxySet equals "true",
     * ignoring case. In every other case the default Authenticator is cleared.
     */
    public static void loadAuthenticator() {
        if (Boolean.getBoolean("http.proxySet")) {
            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Challenges from target servers, as opposed to proxies, get null, so proxy
                    // credentials are only offered to proxies.
                    if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                        return null;
                    }
                    String httpProxyUser = System.getProperty("http.proxyUser");
                    String httpProxyPassword = System.getProperty("http.proxyPassword");
                    String httpsProxyUser = System.getProperty("https.proxyUser");
                    String httpsProxyPassword = System.getProperty("https.proxyPassword");
                    String proxyUser = null;
                    char[] proxyPassword = new char[] {};
                    // http.proxyUser takes precedence over https.proxyUser, and the password comes
                    // from the same protocol. A missing password gives an empty char array. If
                    // neither user is set, the credentials carry a null user name.
                    if (httpProxyUser != null && !httpProxyUser.isEmpty()) {
                        proxyUser = httpProxyUser;
                        if (httpProxyPassword != null && !httpProxyPassword.isEmpty()) {
                            proxyPassword = httpProxyPassword.toCharArray();
                        }
                    } else if (httpsProxyUser != null && !httpsProxyUser.isEmpty()) {
                        proxyUser = httpsProxyUser;
                        if (httpsProxyPassword != null && !httpsProxyPassword.isEmpty()) {
                            proxyPassword = httpsProxyPassword.toCharArray();
                        }
                    }
                    return new PasswordAuthentication(proxyUser, proxyPassword);
                }
            });
        } else {
            Authenticator.setDefault(null);
        }
    }

}
