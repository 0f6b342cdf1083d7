/*
 * STAND-IN for the maker's SSL helper: the JDK's defaults, so that the javax.net.ssl.* settings
 * (trust store, key store) apply.
 */
package org.talend.utils.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SSLUtils {

    private static final SSLUtils INSTANCE = new SSLUtils();

    /**
     * The folder is where the maker's helper looks for its stores; the JDK's settings name them here.
     */
    public static SSLUtils getInstance(String userDir) {
        return INSTANCE;
    }

    public SSLContext getSSLContext() throws NoSuchAlgorithmException {
        return SSLContext.getDefault();
    }

    public HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
