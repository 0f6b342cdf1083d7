/*
 * STAND-IN for the maker's token bean: the tokens of the sign-in service's token reply, with the
 * data center it came from. (org.json is relocated to org.talend.json when this bundle is packaged.)
 */
package org.talend.signon.util;

import org.json.JSONObject;

public class TokenMode {

    private String accessToken;

    private String refreshToken;

    private String dataCenter;

    public static TokenMode parseFromJson(String json, String dataCenter) {
        JSONObject reply = new JSONObject(json);
        TokenMode token = new TokenMode();
        token.accessToken = reply.getString("access_token");
        token.refreshToken = reply.optString("refresh_token", null);
        token.dataCenter = dataCenter;
        return token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getDataCenter() {
        return dataCenter;
    }
}
