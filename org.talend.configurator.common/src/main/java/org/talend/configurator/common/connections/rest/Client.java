/*
 * Calls Talend cloud REST endpoints through RestUtil. It fetches the project license, exchanges an
 * OAuth authorization code for tokens, resolves a user id from the monitoring/pendo/info endpoint,
 * and checks a personal access token by introspection. Each call builds a URL, headers and an
 * optional body, sends the request, and passes the response to getResponseResult, which turns
 * non-200 statuses and JSON bodies carrying an error key into RestException. The authType field,
 * userPassword by default, sets both the Authorization header form and whether the license URL
 * gets a trailing slash, so set it before calling getLicenseKey or getPendoInfo.
 */
package org.talend.configurator.common.connections.rest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.configurator.common.utils.EncryptionHelper;
import org.talend.configurator.common.utils.VersionUtils;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.signon.util.PAT;
import org.talend.signon.util.TMCRepositoryUtil;
import org.talend.signon.util.TokenMode;

public class Client {

    private static final Logger LOGGER = Logger.getLogger(Client.class);

    protected static final String KEY_ERROR = "error";

    protected static final String KEY_BUSINESS_CODE = "errorCode";

    protected static final String KEY_BUSINESS_MESSAGE = "errorMessage";

    private static final String PREFIX_API = "api";

    /**
     * Maximum age, in days, of an active PAT that validatePAT accepts.
     */
    public static final int ALLOWED_PAT_MAX_DAYS = 60;

    private AuthorizationType authType = AuthorizationType.userPassword;

    public AuthorizationType getAuthorizationType() {
        return authType;
    }

    public void setAuthorizationType(AuthorizationType authType) {
        this.authType = authType;
    }

    /**
     * Encodes the string's bytes, taken in the platform default charset, with
     * EncryptionHelper.encode64; the result is used for the Basic credential.
     */
    protected String encrypt(String parameter) {
        return EncryptionHelper.encode64(parameter.getBytes());
    }

    /**
     * Changes the given map and returns the same map. In token mode, password is the bearer token
     * and userName is ignored. In any other mode, userName and password are joined with a colon
     * and encoded, so user u with password p becomes "Basic " plus the encoding of u:p.
     */
    protected Map<String, Object> addAuthorizationHeader(Map<String, Object> requestHeaders, String userName, String password) {

        switch (authType) {
        case token:
            requestHeaders.put("Authorization", "Bearer " + password); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        default:
            requestHeaders.put("Authorization", "Basic " + encrypt(userName + ":" + password)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return requestHeaders;
    }

    /**
     * The version query parameter is appended after the optional slash, so in user/password mode
     * the URL ends with license/project/?version=... The request is a GET with no body.
     */
    public JSONObject getLicenseKey(String url, String userId, String password) throws RestException {
        String requestUrl = RestUtil.createResourceUrl(url, "remoteService/license/project");
        if (authType == AuthorizationType.userPassword) {
            // user/password requests use a trailing slash
            requestUrl = requestUrl + "/";
        }
        String queryParameter = "version=" + VersionUtils.getInternalVersion(); //$NON-NLS-1$
        requestUrl = requestUrl + "?" + queryParameter; //$NON-NLS-1$

        Map<String, Object> requestHeader = new HashMap<>();
        addAuthorizationHeader(requestHeader, userId, password);

        Map<String, Object> requestBodys = null;

        if (RestLogUtil.isLogEnabled()) {
            LOGGER.info("Fetching license"); //$NON-NLS-1$
        }

        ITalendRestResponse restResponse = RestUtil.request(requestUrl, requestHeader, requestBodys,
                RestUtil.RequestType.GET);

        JSONObject jsonObj = getResponseResult(restResponse);
        return jsonObj;
    }

    /**
     * Any failure other than RestException, including a body that is not JSON, is wrapped in
     * RestException, so callers catch only one type.
     */
    protected JSONObject getResponseResult(ITalendRestResponse restResponse) throws RestException {
        try {
            String responseText = getResponseText(restResponse);
            return getJsonObject(responseText);
        } catch (RestException restExp) {
            throw restExp;
        } catch (Exception e) {
            throw new RestException(e);
        }
    }

    protected String getResponseText(ITalendRestResponse restResponse) throws RestException {
        String result = null;
        try {
            int responseCode = restResponse.getServerCode();

            // Any status other than 200, including other 2xx codes, is treated as an error.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                RestException re = null;
                String responseErrorMessage = restResponse.getResponseText();
                if (responseErrorMessage != null && !responseErrorMessage.isEmpty()) {
                    // A JSON body with errorCode or errorMessage takes priority over the
                    // status-based text: {"errorCode":"E1","errorMessage":"Bad"} becomes Bad(CODE:
                    // E1). A body that can't be parsed falls through to the status checks.
                    try {
                        JSONObject jsonObj = new JSONObject(responseErrorMessage);
                        boolean hasCode = jsonObj.has(KEY_BUSINESS_CODE);
                        boolean hasMessage = jsonObj.has(KEY_BUSINESS_MESSAGE);
                        if (hasCode || hasMessage) {
                            String codeString = jsonObj.optString(KEY_BUSINESS_CODE);
                            String msg = jsonObj.optString(KEY_BUSINESS_MESSAGE);
                            re = new RestException(msg + "(CODE: " + codeString + ")"); //$NON-NLS-1$//$NON-NLS-2$
                        }
                    } catch (Exception e) {
                        // ignore json error
                    }
                }
                // Fallback messages are fixed text for 401 and 404. For 403 and any other status,
                // the server's status message is used, with a default when it is empty.
                if (re == null) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        re = new RestException("401:Authentication credentials were missing or incorrect."); //$NON-NLS-1$
                    } else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
                        re = new RestException(
                                "Studio can't access the resource from server, please check the resource url."); //$NON-NLS-1$
                    } else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                        String errorMessage = restResponse.getServerMessage();
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = "Connection forbidden by server.";
                        }
                        re = new RestException(errorMessage);
                    } else {
                        String errorMessage = restResponse.getServerMessage();
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = "No message from server.";
                        }
                        re = new RestException(errorMessage);
                    }
                }
                // The status code is attached to the exception whichever branch created it.
                re.setHttpCode(responseCode);
                throw re;
            }

            result = restResponse.getResponseText();

        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            throw new RestException(e);
        }

        return result;
    }

    /**
     * A null or empty body yields an empty JSONObject instead of an error. A body with an error
     * key throws RestException carrying that key's string, so {"error":"x"} throws with message x.
     */
    protected JSONObject getJsonObject(String responseText) throws RestException {
        JSONObject result = null;
        try {
            if (responseText != null && !responseText.isEmpty()) {
                result = deserializeJsonObject(responseText);
            } else {
                result = new JSONObject();
            }

            if (result.has(KEY_ERROR)) {
                throw new RestException(result.getString(KEY_ERROR));
            }

        } catch (JSONException e) {
            throw new RestException(e);
        }

        return result;
    }

    /**
     * This is a protected step; overriding it changes parsing for every response that goes through
     * getJsonObject.
     */
    protected JSONObject deserializeJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * Fetch the access token from server by authorization code
     *
     * @param clientId :client id
     * @param authCode :autherization code
     * @param codeVerifier :code verifier
     * @param dataCenter :datacenter
     * @return TokenMode :which contains the access token and refresh token
     * @throws Exception : exception will be thrown if invoke fails.
     */
    public TokenMode getAccessToken(String clientId, String authCode, String codeVerifier, String dataCenter) throws Exception {

        // This is the OAuth 2.0 authorization code grant with a PKCE code_verifier, sent as a
        // form-encoded POST. redirect_uri must match the one used when the code was issued, so it
        // is derived from the same data center.
        String requestUrl = RestUtil.createResourceUrl(TMCRepositoryUtil.getTokenURL(dataCenter));

        Map<String, Object> requestHeader = new HashMap<>();
        requestHeader.put("content-type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$

        Map<String, Object> requestBodys = new HashMap<>();
        requestBodys.put("grant_type", "authorization_code"); //$NON-NLS-1$ //$NON-NLS-2$
        requestBodys.put("client_id", clientId); //$NON-NLS-1$
        requestBodys.put("code_verifier", codeVerifier); //$NON-NLS-1$
        requestBodys.put("code", authCode); //$NON-NLS-1$
        requestBodys.put("redirect_uri", TMCRepositoryUtil.getRedirectURL(dataCenter)); //$NON-NLS-1$

        if (RestLogUtil.isLogEnabled()) {
            LOGGER.info("Fetching token by authorization code."); //$NON-NLS-1$
        }
        ITalendRestResponse restResponse = RestUtil.requestByEncodeBody(requestUrl, requestHeader, requestBodys,
                RestUtil.RequestType.POST);

        JSONObject jsonObj = getResponseResult(restResponse);
        // The response JSON is turned back into a string and handed, together with the data
        // center, to TokenMode.parseFromJson.
        return TokenMode.parseFromJson(jsonObj.toString(), dataCenter);

    }

    /**
     * Get the TMC user by token
     *
     * @param url: the adminfo url
     * @param token: the access token
     * @return String : user id
     */
    public String getTmcUser(String url, String token) throws RestException, Exception {
        // Derives the api base URL from the admin URL, fetches pendo info with the token, and
        // returns visitor.id. A visitor value that is not a JSONObject fails the cast.
        JSONObject pendoInfo = getPendoInfo(getBasePendoInfoUrl(url, true), token);
        return ((JSONObject) pendoInfo.get("visitor")).getString("id"); //$NON-NLS-1$ //$NON-NLS-2$

    }

    /**
     * Get pendo info by url and token
     * 
     * @param url
     * @param token
     * @return JSONObject
     */
    public JSONObject getPendoInfo(String url, String token) throws RestException {
        String requestUrl = RestUtil.createResourceUrl(url, "monitoring/pendo/info"); //$NON-NLS-1$

        Map<String, Object> requestHeader = new HashMap<>();
        // The token is passed as the password argument, so the header uses Bearer only when
        // authType is token.
        addAuthorizationHeader(requestHeader, null, token);

        Map<String, Object> requestBodys = null;

        if (RestLogUtil.isLogEnabled()) {
            LOGGER.info("Fetching pendo info by token."); //$NON-NLS-1$
        }

        ITalendRestResponse restResponse = RestUtil.request(requestUrl, requestHeader, requestBodys,
                RestUtil.RequestType.GET);

        JSONObject jsonObj = getResponseResult(restResponse);
        return jsonObj;
    }

    /**
     * Build the api base url from the admin url
     *
     * @param adminUrl
     * @param token
     * @return the api base url
     * @throws Exception
     */
    public String getBasePendoInfoUrl(String adminUrl, boolean token) throws Exception {

        String apiBaseUrl = null;
        try {
            URL url = new URL(adminUrl);
            String authority = url.getAuthority();
            String regex = "(\\w*\\-*\\w*\\.?){2}\\.(talend.com)"; //$NON-NLS-1$
            Pattern pattern = Pattern.compile(regex);
            Matcher match = pattern.matcher(authority);
            if (!match.find()) {
                throw new Exception("Can't match pendo url from " + adminUrl); //$NON-NLS-1$
            } else {
                authority = match.group(0);
                URL apiURL = new URL(url.getProtocol(), PREFIX_API + "." + authority, "");
                apiBaseUrl = apiURL.toString();
            }
        } catch (MalformedURLException e) {
            // Only the cause of the MalformedURLException is kept on the new Exception.
            throw new Exception("Invalid url " + adminUrl, e.getCause());
        }
        return apiBaseUrl;
    }

    /**
     * Check if pat is valid or not
     * 
     * @param pat: the pat to check
     * @param tmcUrl: the tmc url
     * @return boolean: true if pat is valid or empty, otherwise false
     */
    public boolean validatePAT(String pat, String tmcUrl) throws Exception {

        // An empty PAT counts as valid without sending any request. A non-empty PAT with an empty
        // tmcUrl is rejected.
        if (StringUtils.isEmpty(pat)) {
            LOGGER.info("pat is empty, skip validating pat"); //$NON-NLS-1$
            return true;
        }
        if (StringUtils.isEmpty(pat) || StringUtils.isEmpty(tmcUrl)) {
            LOGGER.info("pat or tmcUrl is empty, " + "tmcUrl: " + tmcUrl); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        // The introspection endpoint depends on the data center read from the TMC URL, and the PAT
        // is sent form-encoded in the token field.
        String dataCenter = TMCRepositoryUtil.getDataCenterFromTmcUrl(tmcUrl);
        String requestUrl = TMCRepositoryUtil.getTokenIntrospectURL(dataCenter);

        Map<String, Object> requestHeader = new HashMap<>();
        requestHeader.put("content-type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$

        Map<String, Object> requestBodys = new HashMap<>();
        requestBodys.put("token", pat); //$NON-NLS-1$

        if (RestLogUtil.isLogEnabled()) {
            LOGGER.info("introspectPAT"); //$NON-NLS-1$
        }
        ITalendRestResponse restResponse = RestUtil.requestByEncodeBody(requestUrl, requestHeader, requestBodys,
                RestUtil.RequestType.POST);

        JSONObject json = getResponseResult(restResponse);

        PAT patObject = new PAT();
        // Only an active token has its pat_created read, as an ISO-8601 instant parsed by
        // Instant.parse. An inactive token returns false without it.
        patObject.setActive(json.getBoolean("active")); //$NON-NLS-1$
        if (patObject.isActive()) {
            String dateStr = json.getString("pat_created"); //$NON-NLS-1$
            Date createDate = Date.from(Instant.parse(dateStr));
            patObject.setPat_created(createDate);
        }
        if (patObject.isActive()) {
            Date now = new Date();
            long difference = now.getTime() - patObject.getPat_created().getTime();
            // 60 days is 60*24*60*60*1000 = 5,184,000,000 ms, which is beyond int range, so 24L
            // makes the product a long. A PAT exactly that old still passes; one a millisecond
            // older fails.
            if (difference > (ALLOWED_PAT_MAX_DAYS * 24L * 60 * 60 * 1000)) {
                LOGGER.info("PAT was created more than " + ALLOWED_PAT_MAX_DAYS + " days"); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            } else {
                LOGGER.info("PAT is valid"); //$NON-NLS-1$
                return true;
            }

        } else {
            LOGGER.info("PAT is not active"); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Chooses the Authorization header form: userPassword sends Basic credentials and token sends
     * Bearer.
     */
    public enum AuthorizationType {
        userPassword,
        token;
    }
}
