/*
 * Answers license questions about a TalendObject: expiry, company name, whether the version
 * matches the build, days left before the validity date, and which components must be hidden. The
 * object is either passed in or loaded through Utils.getTalendObject, and each accessor reads from
 * it again. JSON or date parse errors become null, zero or an expired result instead of
 * exceptions. The component blacklist merges entries from the object's products section with a
 * signature-checked extra_feature.index file in the configuration folder, whose parsed result is
 * kept in extraBlackList after it is first built.
 */
package org.talend.configurator.common.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Version;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.SignatureVerifierUtil;
import org.talend.configurator.common.utils.Utils;
import org.talend.json.JSONArray;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;

public class TalendConfiguratorManager {

    /**
     * Upper bound, in days, of the warning window tested by isInRemain.
     */
    private static final int MAX_REMAIN_DAY = 5;

    private static final String TIS_INCLUDED_FEATURES = "tis.included.features";//$NON-NLS-1$

    private TalendObject obj;

    /**
     * Cache for the extra blacklist; it stays null until the index file has been read and verified
     * once.
     */
    private Set<String> extraBlackList;

    public TalendConfiguratorManager(final TalendObject obj) {
        this.obj = obj;
    }

    public TalendConfiguratorManager() throws Exception {
        this(Utils.getTalendObject());
    }

    public TalendObject getObject() {
        return this.obj;
    }

    /**
     * A validityDate that is missing or can't be parsed counts as expired.
     */
    public boolean isExpired() {
        try {
            return getObject().isExpired("validityDate"); //$NON-NLS-1$
        } catch (JSONException e) {
            return true;
        } catch (ParseException e) {
            return true;
        }
    }

    public String getCompanyName() {
        try {
            return getObject().getString("companyName"); //$NON-NLS-1$
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any osgi.dev value returns true at once. Otherwise only major and minor must agree: license
     * 1.2.5 against build 1.2.9 passes, while 1.3.0 against 1.2.9 fails. A missing version on
     * either side fails.
     */
    public boolean isVersionCorrect() {
        if (System.getProperty("osgi.dev") != null) { //$NON-NLS-1$
            return true;
        }
        String licenseVersion = getVersion();
        String buildVersion = Utils.getVersion();
        if (licenseVersion == null || buildVersion == null) {// invalid/no license
            return false;
        }
        Version licenseV = Version.parseVersion(licenseVersion);
        Version buildV = Version.parseVersion(buildVersion);
        if (licenseV.getMajor() == buildV.getMajor() && licenseV.getMinor() == buildV.getMinor()) {
            return true;
        }
        return false;
    }

    public Date getDate() {
        try {
            return getObject().getDate("validityDate"); //$NON-NLS-1$
        } catch (JSONException e) {
            return null;
        } catch (ParseException e) {
            return null;
        }
    }

    public String getVersion() {
        try {
            return getObject().getString("version"); //$NON-NLS-1$
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDateValue() {
        try {
            return getObject().getString("validityDate"); //$NON-NLS-1$
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Counts the days from now to the validity date using ElapsedTime.getNbDays, and returns 0
     * when the date can't be read.
     */
    public long getRemainDays() {
        Date date = getDate();
        if (date != null) {
            long diff = ElapsedTime.getNbDays(new Date(), date);
            return diff;
        }
        return 0;
    }

    /**
     * True only for a license that is not expired and has 1 to MAX_REMAIN_DAY days left: 3 days
     * gives true, while 0 or 6 give false.
     */
    public boolean isInRemain() {
        if (isExpired()) {
            return false;
        }
        long remainDays = getRemainDays();
        if (remainDays > 0 && remainDays <= MAX_REMAIN_DAY) {
            return true;
        }
        return false;
    }

    /**
     * Collects the component names to hide for the current product type. JSON or IO errors are
     * logged, and whatever was gathered before the error is returned.
     */
    public Set<String> getCompBlackList() {
        Set<String> components = new HashSet<>();
        try {
            String productType = ConfiguratorHelper.getProductType(obj).name();
            JSONObject jsonObject = getObject().getProperties().getJSONObject("products");//$NON-NLS-1$
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("rcp.components.blacklist");//$NON-NLS-1$
                // Each entry holds a component name cn and an optional list fp. When fp is
                // present, the name is kept only if the product type appears in it: fp [A, B] with
                // product B adds the name, and with product C skips it. When fp is null, the name
                // is added for every product type.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    try {
                        // If a read in this entry throws JSONException, only this entry is skipped
                        // and the loop continues with the next one.
                        JSONObject jsonComp = jsonArray.getJSONObject(i);
                        String comp = jsonComp.getString("cn");//$NON-NLS-1$
                        JSONArray fpArray = jsonComp.getJSONArray("fp");//$NON-NLS-1$
                        if (fpArray != null && productType != null) {
                            boolean found = false;
                            for (int pi = 0; pi < fpArray.length(); pi++) {
                                if (productType.equals(fpArray.getString(pi))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                continue;
                            }
                        }
                        components.add(comp);

                        // hide tSAPIDocReceiver with tHMap
                        if ("tHMap".equals(comp)) { //$NON-NLS-1$
                            components.add("tSAPIDocReceiver"); //$NON-NLS-1$
                        }

                    } catch (JSONException e) {
                        // ignore
                    }
                }

            }
            // The index-file blacklist is added whatever the products section contained, including
            // when it was absent.
            components.addAll(getExtraBlackList(productType));
        } catch (IOException | JSONException e) {
            LogUtil.log(e);
        }
        return components;
    }

    /**
     * The set is built on the first call that finds the index file and is returned unchanged
     * afterwards. While the file is absent, an empty set is returned and nothing is cached, so the
     * file is checked again on the next call.
     */
    private Set<String> getExtraBlackList(String productType) throws IOException, JSONException {
        if (this.extraBlackList != null) {
            return this.extraBlackList;
        }

        Path indexFilePath = Utils.getConfigurationFolder().toPath().resolve("extra_feature.index"); //$NON-NLS-1$
        if (!indexFilePath.toFile().exists()) {
            return Collections.emptySet();
        }
        // The signature is checked before the content is read or cached; if verifySignature
        // throws, extraBlackList stays null.
        SignatureVerifierUtil.verifySignature(indexFilePath.toFile());
        this.extraBlackList = new HashSet<>();
        // Decoded with the platform default charset. An empty file still leaves an empty set
        // cached.
        String jsonStr = new String(Files.readAllBytes(indexFilePath));
        if (!jsonStr.isEmpty()) {
            String licenseType = getObject().getString("productKey"); //$NON-NLS-1$
            JSONObject obj = new JSONObject(jsonStr);
            JSONArray compArray = obj.getJSONArray("components.info");
            // A component is hidden when the license productKey is listed in its fl array, or,
            // when it is not, when the product type is in its fp array.
            for (int i = 0; compArray != null && i < compArray.length(); i++) {
                boolean found = false;
                JSONObject compInfo = compArray.getJSONObject(i);
                JSONArray forbiddenLicenses = compInfo.getJSONArray("fl");
                for (int j = 0; forbiddenLicenses != null && j < forbiddenLicenses.length(); j++) {
                    if (licenseType.equals(forbiddenLicenses.getString(j))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    JSONArray forbiddenProjectTypes = compInfo.getJSONArray("fp");
                    for (int k = 0; forbiddenProjectTypes != null && k < forbiddenProjectTypes.length(); k++) {
                        if (productType.equals(forbiddenProjectTypes.getString(k))) {
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    this.extraBlackList.add(compInfo.getString("cn"));
                }
            }
        }
        return this.extraBlackList;
    }

    /**
     * Unlike the other accessors, this one lets JSON errors propagate.
     */
    public boolean hasBigDataFeature() throws Exception {
        return getObject().isAvailable(TIS_INCLUDED_FEATURES, "bigdata");
    }

}
