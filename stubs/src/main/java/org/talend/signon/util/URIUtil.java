/*
 * STAND-IN for the maker's URI helpers, for the file URLs of the host's areas.
 */
package org.talend.signon.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class URIUtil {

    /**
     * The file of a "file:" URI, or null for another scheme.
     */
    public static File toFile(URI uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        return new File(uri.getSchemeSpecificPart());
    }

    /**
     * Quotes what a URL may hold raw, such as spaces in a path.
     */
    public static URI toURI(URL url) throws URISyntaxException {
        return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef());
    }
}
