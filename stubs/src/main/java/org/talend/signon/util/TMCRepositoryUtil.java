/*
 * STAND-IN for the maker's sign-in addresses. They are built on the system property
 * talend.signon.url, the sign-in service's base URL, so that runs and tests point them at this
 * machine (the stand-in server in org.talend.stubs.StandInServer).
 */
package org.talend.signon.util;

import java.net.MalformedURLException;
import java.net.URL;

public class TMCRepositoryUtil {

    public static final String PROP_SIGNON_URL = "talend.signon.url";

    private static String getBaseURL(String dataCenter) {
        String base = System.getProperty(PROP_SIGNON_URL);
        if (base == null || base.isBlank()) {
            throw new IllegalStateException("Set the system property " + PROP_SIGNON_URL + " to the sign-in service's URL");
        }
        return base.replaceAll("/+$", "") + "/" + dataCenter;
    }

    public static String getTokenURL(String dataCenter) {
        return getBaseURL(dataCenter) + "/oauth2/token";
    }

    public static String getRedirectURL(String dataCenter) {
        return getBaseURL(dataCenter) + "/oauth2/callback";
    }

    public static String getTokenIntrospectURL(String dataCenter) {
        return getBaseURL(dataCenter) + "/oauth2/introspect";
    }

    /**
     * The label after the first one of the host: "tmc.us.example.org" gives "us", a one-label host
     * gives itself.
     */
    public static String getDataCenterFromTmcUrl(String tmcUrl) throws MalformedURLException {
        String host = new URL(tmcUrl).getHost();
        return host.substring(host.indexOf('.') + 1).split("\\.")[0];
    }
}
