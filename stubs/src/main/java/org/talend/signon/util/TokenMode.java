/*
 * STAND-IN for the maker's token bean: what the sign-in service's token reply holds, with the data
 * center it came from. (org.json is relocated to org.talend.json when this bundle is packaged.)
 */
package org.talend.signon.util;

import org.json.JSONObject;

public class TokenMode {

    private String accessToken;

    private String refreshToken;

    private String tokenType;

    private long expiresIn;

    private String dataCenter;

    public static TokenMode parseFromJson(String json, String dataCenter) {
        JSONObject reply = new JSONObject(json);
        TokenMode token = new TokenMode();
        token.accessToken = reply.getString("access_token");
        token.refreshToken = reply.optString("refresh_token", null);
        token.tokenType = reply.optString("token_type", null);
        token.expiresIn = reply.optLong("expires_in");
        token.dataCenter = dataCenter;
        return token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getDataCenter() {
        return dataCenter;
    }
}
