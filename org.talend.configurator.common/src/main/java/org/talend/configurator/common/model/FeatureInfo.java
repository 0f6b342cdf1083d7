/*
 * Holds one feature's id, the JSON array of license types it is tagged with, and its bundle list,
 * and answers whether a given license type is among those tags.
 */
package org.talend.configurator.common.model;

import java.util.List;

import org.talend.configurator.common.utils.LogUtil;
import org.talend.json.JSONArray;
import org.talend.json.JSONException;

public class FeatureInfo {

    private String featureId;

    /**
     * Entries are expected to be strings, since hasLicenseType reads each one with getString.
     */
    private JSONArray licenseTypes;

    private List<BundleInfo> bundlesInfo;

    /**
     * @param featureId
     * @param licenseTypes
     * @param bundlesInfo
     */
    public FeatureInfo(String featureId, JSONArray licenseTypes, List<BundleInfo> bundlesInfo) {
        this.featureId = featureId;
        this.licenseTypes = licenseTypes;
        this.bundlesInfo = bundlesInfo;
    }

    /**
     * @return featureId
     */
    public String getFeatureId() {
        return featureId;
    }

    /**
     * @param featureId the featureId to set
     */
    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    /**
     * Scans the array in order with a case-sensitive equals and returns true at the first match.
     * An entry that getString rejects is logged through LogUtil and skipped, so one bad entry
     * never stops the search. An empty array, or a null type, gives false.
     */
    public boolean hasLicenseType(String type) {
        for (int i = 0; i < licenseTypes.length(); i++) {
            try {
                if (licenseTypes.getString(i).equals(type)) {
                    return true;
                }
            } catch (JSONException e) {
                LogUtil.log(e);
            }
        }
        return false;
    }

    /**
     * @return bundlesInfo
     */
    public List<BundleInfo> getBundlesInfo() {
        return bundlesInfo;
    }

}
