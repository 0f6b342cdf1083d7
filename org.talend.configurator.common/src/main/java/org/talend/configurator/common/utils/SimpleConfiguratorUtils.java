package org.talend.configurator.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;
import org.talend.configurator.common.model.BundleInfo;
import org.talend.configurator.common.model.BundleName;

/**
 * Reads bundle lists: the lines of a bundles.info file, "symbolicName,version,location,startLevel,
 * markedAsStarted", and the licence lines that ConfiguratorHelper builds, "psn,v,upk,sl,sd" or
 * "psn,upk,sl,sd", whose plugin file is looked up in the plugins folder.
 */
public class SimpleConfiguratorUtils {

    private static final String PLUGINS_FOLDER = "plugins/";

    /**
     * Lines starting with '#' and blank lines are skipped; locations are resolved against base.
     */
    public static List<BundleInfo> readConfiguration(URL url, URI base) throws IOException {
        List<BundleInfo> bundles = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                BundleInfo bundleInfo = parseBundleInfoLine(line, base, false, null);
                if (bundleInfo != null) {
                    bundles.add(bundleInfo);
                }
            }
        }
        return bundles;
    }

    /**
     * With fromLicence, the line is a licence line and its location is the plugin file of that name
     * (and version, when the line gives one, else the latest) in bundleMap, the plugins folder by
     * file name; the location is null when there is none. Returns null for a comment or a blank line.
     */
    public static BundleInfo parseBundleInfoLine(String line, URI base, boolean fromLicence, Map<String, BundleName> bundleMap)
            throws IOException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        String[] fields = line.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        if (fields.length < (fromLicence ? 4 : 5)) {
            throw new IOException("Invalid bundle line: " + line);
        }
        int startLevel = Integer.parseInt(fields[fields.length - 2]);
        boolean markedAsStarted = Boolean.parseBoolean(fields[fields.length - 1]);
        if (!fromLicence) {
            return new BundleInfo(fields[0], fields[1], resolve(base, fields[2]), startLevel, markedAsStarted);
        }
        String version = fields.length > 4 ? fields[1] : null;
        String fileName = findPluginFile(fields[0], version, bundleMap);
        if (fileName != null && version == null) {
            version = extractVersionFromLocation(fileName);
        }
        URI location = fileName == null ? null : resolve(base, PLUGINS_FOLDER + fileName);
        return new BundleInfo(fields[0], version, location, startLevel, markedAsStarted);
    }

    private static URI resolve(URI base, String location) throws IOException {
        try {
            URI uri = new URI(null, location, null);
            return base == null ? uri : base.resolve(uri);
        } catch (Exception e) {
            throw new IOException("Invalid bundle location: " + location, e);
        }
    }

    private static String findPluginFile(String bundleName, String version, Map<String, BundleName> bundleMap) {
        if (bundleMap == null) {
            return null;
        }
        List<String> candidates = new ArrayList<>();
        for (BundleName bean : bundleMap.values()) {
            if (bundleName.equals(bean.getBundleName())) {
                candidates.add(bean.getFileName());
            }
        }
        String wanted = version != null ? version : getLatestPluginVersion(candidates.toArray(new String[0]));
        for (String fileName : candidates) {
            if (wanted.equals(extractVersionFromLocation(fileName))) {
                return fileName;
            }
        }
        return null;
    }

    /**
     * The version part of a plugin file or folder name, "plugins/org.foo_1.2.3.v1.jar" gives "1.2.3.v1";
     * null when the name has none.
     */
    public static String extractVersionFromLocation(String location) {
        String name = location.replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.endsWith(".jar")) {
            name = name.substring(0, name.length() - ".jar".length());
        }
        String cleanName = ConfiguratorHelper.getCleanPluginName(name);
        return cleanName.length() < name.length() ? name.substring(cleanName.length() + 1) : null;
    }

    /**
     * The highest version among the plugin names, as written in the name; "0.0.0" when none has one.
     */
    public static String getLatestPluginVersion(String[] pluginNames) {
        String latest = "0.0.0";
        Version latestVersion = Version.emptyVersion;
        for (int i = 0; pluginNames != null && i < pluginNames.length; i++) {
            String version = extractVersionFromLocation(pluginNames[i]);
            try {
                Version parsed = Version.parseVersion(version);
                if (parsed.compareTo(latestVersion) > 0) {
                    latestVersion = parsed;
                    latest = version;
                }
            } catch (IllegalArgumentException e) {
                // not an OSGi version: not a candidate
            }
        }
        return latest;
    }
}
