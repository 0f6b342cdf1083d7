/*
 * Logs a finished REST exchange through log4j at INFO level: URL, headers, body, method and the
 * response status. Nothing is logged when LogUtil.noLog() returns true. Any header or body key
 * found in securityFieldSet is logged as a SHA-256 hex digest of its value instead of the value
 * itself. RestUtil calls these methods from its finally block, using the String overload for JSON
 * requests and the Map overload for form-encoded ones.
 */
package org.talend.configurator.common.connections.rest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.utils.string.DigestUtil;

public class RestLogUtil {

    private static final Logger LOGGER = Logger.getLogger(RestLogUtil.class);

    private static final String AUTHORIZATION = "Authorization";

    /**
     * Key names whose values are hashed rather than printed. Lookup is an exact, case-sensitive
     * HashSet match, so a key such as "authorization" is printed in clear.
     */
    private static final Set<String> securityFieldSet = new HashSet<>();

    static {
        securityFieldSet.add(AUTHORIZATION);
        securityFieldSet.add("refresh_token");
        securityFieldSet.add("code");
    }

    /**
     * The request string is printed verbatim. The response is null when the call failed before a
     * status code was read, and then the response code line is skipped.
     */
    public static void printRequestData(String url, Map<String, Object> requestHeaders, String requestString,
            RestUtil.RequestType method, ITalendRestResponse response) {
        if (!isLogEnabled()) {
            return;
        }
        LOGGER.info("=============================== Request information 1 begin ===============================");
        LOGGER.info("URL:" + url);
        LOGGER.info("Request headers");
        for (String key : requestHeaders.keySet()) {
            if (!securityFieldSet.contains(key)) {
                LOGGER.info("Key:" + key + "\t Value:" + requestHeaders.get(key).toString());
            } else {
                logHeaderSecurityInfo(key, requestHeaders.get(key).toString());
            }
        }
        LOGGER.info("RequestString:" + requestString);
        LOGGER.info("RequestType:" + method.toString());
        if (response != null) {
            try {
                LOGGER.info("Response code:" + response.getServerCode());
            } catch (RestException e) {
                // getServerCode declares RestException, so a failure to read the code is written
                // as an error instead of being thrown to the caller.
                LOGGER.error(e);
            }
        }
        LOGGER.info("=============================== Request information 1 end ===============================");
    }

    /**
     * The "Bearer " prefix is removed only for the Authorization key. For example, "Bearer abc" is
     * hashed as "abc", so the digest matches the digest of the bare token. getBytes() uses the
     * platform default charset.
     */
    private static void logHeaderSecurityInfo(String key, String value) {
        if (value == null) {
            value = "";
        }
        if (AUTHORIZATION.equals(key)) {
            if (value != null && value.startsWith("Bearer ")) {
                value = value.substring("Bearer ".length());
            }
        }
        LOGGER.info("Key:" + key + "\t SHA256\t" + DigestUtil.sha256Hex(value.getBytes()));
    }

    /**
     * Body keys are checked against the same set as header keys, so a form field such as
     * refresh_token or code is also written as a digest.
     */
    public static void printRequestData(String url, Map<String, Object> requestHeaders, Map<String, Object> requestBody,
            RestUtil.RequestType method, ITalendRestResponse response) {
        if (!isLogEnabled()) {
            return;
        }
        LOGGER.info("=============================== Request information 2 begin ===============================");
        LOGGER.info("URL:" + url);
        LOGGER.info("Request headers");
        for (String key : requestHeaders.keySet()) {
            if (!securityFieldSet.contains(key)) {
                LOGGER.info("Key:" + key + "\t Value:" + requestHeaders.get(key).toString());
            } else {
                logHeaderSecurityInfo(key, requestHeaders.get(key).toString());
            }
        }
        LOGGER.info("RequestBody");
        for (String key : requestBody.keySet()) {
            if (!securityFieldSet.contains(key)) {
                LOGGER.info("Key:" + key + "\t Value:" + requestBody.get(key).toString());
            } else {
                logHeaderSecurityInfo(key, requestBody.get(key).toString());
            }
        }
        LOGGER.info("RequestType:" + method.toString());
        if (response != null) {
            try {
                LOGGER.info("Response code:" + response.getServerCode());
            } catch (RestException e) {
                LOGGER.error(e);
            }
        }
        LOGGER.info("=============================== Request information 2 end ===============================");
    }

    /**
     * Both printRequestData overloads check this, and RestUtil also checks it before calling them.
     */
    public static boolean isLogEnabled() {
        return !LogUtil.noLog();
    }

}
