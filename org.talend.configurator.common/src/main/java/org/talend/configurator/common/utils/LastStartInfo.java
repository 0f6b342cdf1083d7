/*
 * Keeps one process-wide set of last-start settings, such as product type and customized license
 * path, persisted as a properties file in the current OSGi bundle's data area. instance() creates
 * the object on first use, which loads the file once. Setters and clear() change only the
 * in-memory properties. Nothing reaches disk until save() rewrites the whole file.
 */
package org.talend.configurator.common.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.osgi.framework.BundleContext;

public class LastStartInfo {

    /**
     * Name of the file inside the bundle's persistent data area, resolved through getDataFile().
     */
    private static final String LAST_START_INFO = "talend.last.start.info";

    public static final String PROP_LAST_START_PROJ_TYPE = "projectType";

    public static final String PROP_LAST_START_CUSTOMIZED_LICENSE_PATH = "customizedLicensePath";

    public static final String PROP_LAST_START_LICENSE_CRC = "licenseCrc";

    /**
     * Guards first creation in instance(); the inner null check keeps two racing first callers
     * from each constructing an object and reading the file.
     */
    private static Object instanceLock = new Object();

    private static LastStartInfo instance;

    private Properties props;

    private LastStartInfo() throws Exception {
        super();
        // The file is read only here, so later changes made to it on disk are not seen by this
        // instance.
        props = readLastStartInfo();
    }

    public String getProductType() {
        return props.getProperty(PROP_LAST_START_PROJ_TYPE);
    }

    public void setProductType(String projType) {
        props.setProperty(PROP_LAST_START_PROJ_TYPE, projType);
    }

    public String getCustomizedLicensePath() {
        return props.getProperty(PROP_LAST_START_CUSTOMIZED_LICENSE_PATH);
    }

    public void setCustomizedLicensePath(String customizedLicensePath) {
        props.setProperty(PROP_LAST_START_CUSTOMIZED_LICENSE_PATH, customizedLicensePath);
    }

    /**
     * Empties memory only; the file keeps its old entries until save() writes the now-empty set.
     */
    public void clear() {
        props.clear();
    }

    public void save() throws Exception {
        File lastStartInfoFile = this.getDataFile();
        // CREATE plus TRUNCATE_EXISTING means each save replaces the file's contents with the
        // current properties instead of appending.
        try (BufferedWriter writer = Files.newBufferedWriter(lastStartInfoFile.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            props.store(writer, null);
            writer.flush();
        }
    }

    public static LastStartInfo instance() throws Exception {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new LastStartInfo();
                }
            }
        }
        return instance;
    }

    private Properties readLastStartInfo() throws Exception {
        File lastStartInfoFile = this.getDataFile();
        // not existed file is also supported.
        Properties prop = new Properties();
        // A missing file is not an error and yields empty properties, so the getters return null
        // on a first start.
        if (lastStartInfoFile.exists()) {
            try (BufferedReader reader = Files.newBufferedReader(lastStartInfoFile.toPath(), StandardCharsets.UTF_8)) {
                prop.load(reader);
            }
        }
        return prop;
    }

    /**
     * Getter for dataFile.
     *
     * @return the data file in the persistent storage area of the current bundle.
     */
    private File getDataFile() {
        BundleContext configuratorBundleContext = getBundleContext();
        return configuratorBundleContext.getDataFile(LAST_START_INFO);
    }

    private BundleContext getBundleContext() {
        BundleContext configuratorBundleContext = Utils.getCurrentBundleContext();
        return configuratorBundleContext;
    }
}
