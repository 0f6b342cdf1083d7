package org.talend.configurator.common.model;

/**
 * A plugin file of the plugins folder: its bundle name, its file name and the symbolic name of the
 * bundle it belongs to (the host's, for a locale fragment).
 */
public class BundleName {

    private String bundleName;

    private String fileName;

    private String symbolicName;

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }
}
