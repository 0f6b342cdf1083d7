/*
 * Holds the immutable fields of one bundle entry together with a mutable set of project types.
 * equals and hashCode use only the five fixed fields. Because of that, changing the project types
 * of an entry already stored in a HashSet does not change its hash, and the entry can still be
 * found.
 */
package org.talend.configurator.common.model;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.talend.commons.model.KeyConstants.ProjectType;
import org.talend.json.JSONArray;

/**
 * One bundle of a configuration list. Two entries are equal when all but their project types are.
 */
public class BundleInfo {

    private final String symbolicName;

    private final String version;

    private final URI location;

    private final int startLevel;

    private final boolean markedAsStarted;

    /**
     * getProjectTypes returns this live set, so callers share and can change it.
     */
    private final Set<ProjectType> projectTypes = new HashSet<>();

    public BundleInfo(String symbolicName, String version, URI location, int startLevel, boolean markedAsStarted) {
        this.symbolicName = symbolicName;
        this.version = version;
        this.location = location;
        this.startLevel = startLevel;
        this.markedAsStarted = markedAsStarted;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public String getVersion() {
        return version;
    }

    public URI getLocation() {
        return location;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public boolean isMarkedAsStarted() {
        return markedAsStarted;
    }

    public Collection<ProjectType> getProjectTypes() {
        return projectTypes;
    }

    /**
     * Takes the type names of the array; an unknown name throws IllegalArgumentException.
     */
    public void setProjectTypes(JSONArray types) {
        // Clearing first makes each call replace the types rather than add to them. If valueOf
        // throws partway through, the set keeps only the names that came before the bad one.
        projectTypes.clear();
        for (int i = 0; i < types.length(); i++) {
            projectTypes.add(ProjectType.valueOf(types.getString(i)));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BundleInfo)) {
            return false;
        }
        BundleInfo other = (BundleInfo) obj;
        // Objects.equals allows null values. A licence entry whose plugin file was not found has a
        // null location and may have a null version.
        return Objects.equals(symbolicName, other.symbolicName) && Objects.equals(version, other.version)
                && Objects.equals(location, other.location) && startLevel == other.startLevel
                && markedAsStarted == other.markedAsStarted;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal entries always share a hash.
        return Objects.hash(symbolicName, version, location, startLevel, markedAsStarted);
    }
}
