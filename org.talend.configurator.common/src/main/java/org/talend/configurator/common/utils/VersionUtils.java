/*
 * Resolves the product version for display and publishing. getDisplayVersion uses the
 * studio.version system property when it is set; otherwise it uses getInternalVersion.
 * getInternalVersion computes the version at most once under double-checked locking: it takes this
 * bundle's Bundle-Version header and replaces it with a non-empty "version" from .eclipseproduct.
 * getPublishVersion pads two-part numeric versions to three parts.
 */
package org.talend.configurator.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class VersionUtils {

    public static final String DEFAULT_VERSION = "0.1";

    public static final String STUDIO_VERSION_PROP = "studio.version";

    public static final String TALEND_VERSION_PROP = "talend.version";

    /**
     * Volatile so that double-checked locking publishes the finished value. Null means the version
     * has not been computed yet; if both sources give null, the value stays null and is computed
     * again on the next call.
     */
    private static volatile String productVersion;

    public static String getDisplayVersion() {
        String version = System.getProperty(STUDIO_VERSION_PROP);
        // A blank property such as "  " counts as unset.
        if (version == null || "".equals(version.trim())) { //$NON-NLS-1$
            version = getInternalVersion();
        }
        return version;
    }

    public static String getInternalVersion() {
        if (productVersion == null) {
            synchronized (VersionUtils.class) {
                if (productVersion == null) {
                    String version = null;
                    Bundle bundle = FrameworkUtil.getBundle(VersionUtils.class);
                    if (bundle != null) {
                        Dictionary headers = bundle.getHeaders();
                        version = (String) headers.get("Bundle-Version"); //$NON-NLS-1$
                    }

                    FileInputStream in = null;
                    // try read version from eclipseproduct
                    try {
                        File eclipseProductFile = Utils.getEclipseProductFile();
                        if (eclipseProductFile != null && eclipseProductFile.exists()) {
                            Properties p = new Properties();
                            in = new FileInputStream(eclipseProductFile);
                            p.load(in);
                            String productFileVersion = p.getProperty("version"); //$NON-NLS-1$
                            if (productFileVersion != null && !"".equals(productFileVersion)) { //$NON-NLS-1$
                                version = productFileVersion;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // Once set to a non-null value, it is kept for the life of the class, so later
                    // changes to .eclipseproduct are not picked up.
                    productVersion = version;
                }
            }
        }
        return productVersion;
    }

    @Deprecated
    public static String getVersion() {
        return getDisplayVersion();
    }

    public static String getPublishVersion(String version) {
        // Only exactly two numeric parts are padded: "8.0" runs the loop once and becomes "8.0.0".
        // Values such as "8.0.1", "8.0-SNAPSHOT" or null are returned unchanged.
        if (version != null && version.matches("\\d+\\.\\d+")) {
            String[] split = version.split("\\.");
            for (int i = 0; i < (3 - split.length); i++) {
                version += ".0";
            }
            return version;
        }
        return version;

    }
}
