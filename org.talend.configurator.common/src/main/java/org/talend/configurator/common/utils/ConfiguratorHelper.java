/*
 * Turns the product's configuration object and the files under the product root into JVM system
 * properties, config.ini entries and the set of bundles to install. A lazily created
 * TalendConfiguratorManager supplies that object, and most methods read it through getManager.
 * Bundle selection scans the plugins folder into file-name and symbolic-name lookups, turns each
 * plugin entry of the object into a BundleInfo when its "in" and "pa" lists allow it, and adds
 * matching nl bundles. If configuration/extra_feature.index exists, it also removes dropped
 * versions and adds feature bundles. Each index file's signature is checked before the file is
 * read.
 */
package org.talend.configurator.common.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.talend.commons.model.KeyConstants;
import org.talend.commons.model.KeyConstants.ProjectType;
import org.talend.commons.model.TalendObject;
import org.talend.commons.model.Type;
import org.talend.configurator.common.config.TalendCommandLineParser;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.configurator.common.model.BundleInfo;
import org.talend.configurator.common.model.BundleName;
import org.talend.configurator.common.model.FeatureInfo;
import org.talend.json.JSONArray;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.signon.util.EquinoxUtils;

/**
 * Static helpers share the manager, while the bundle-list methods are instance methods reached
 * through getInstance.
 */
public class ConfiguratorHelper {
    /**
     * Created on first use by getManager, or again on every explicit initManager call, which
     * replaces the earlier instance.
     */
    private static TalendConfiguratorManager manager;

    /**
     * Any exception from the manager constructor is rethrown unchecked, so a failed setup stops
     * the caller instead of leaving manager null.
     */
    public static void initManager() {
        try {
            manager = new TalendConfiguratorManager();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The null check has no locking, so two threads calling this at the same time can each build a
     * manager.
     */
    public static TalendConfiguratorManager getManager() {
        if (manager == null) {
            initManager();
        }
        return manager;
    }

    private static ConfiguratorHelper instance;

    /**
     * Lazy singleton with the same unguarded null check as getManager.
     */
    public static ConfiguratorHelper getInstance() {
        if (instance == null) {
            instance = new ConfiguratorHelper();
        }
        return instance;
    }

    /**
     * Any failure, including one from building the manager, is logged and turned into -1 rather
     * than thrown, so callers must treat -1 as "unknown".
     */
    public static int getIntType() {
        try {
            return getManager().getObject().getInt("type");
        } catch (Exception e) {
            LogUtil.log(e);
            return -1;
        }
    }

    /**
     * Maps the numeric type from getIntType to an extra title string, which
     * updateTalendSystemProperties publishes only when it is non-null.
     */
    private static String getAdditionalTitle() {
        // from the detail infomation get the label
        Type type = Type.getType(getIntType());
        // A -1 or otherwise unmapped code leaves type null, and any enum constant without a case
        // falls through; both give null.
        if (type != null) {
            switch (type) {
            case INTERNAL:
                return Utils.decode("202A2A2A2A2A2A2A2A2A20496E7465726E616C204C6963656E7365202A2A2A2A2A2A2A2A2A");
            case EVALUATION:
                return Utils.decode("202A2A2A2A2A2A2A2A2A204576616C756174696F6E204C6963656E7365202A2A2A2A2A2A2A2A2A");
            case TEMPORARY:
                return Utils.decode("202A2A2A2A2A2A2A2A2A2054656D706F72617279204C6963656E7365202A2A2A2A2A2A2A2A2A");
            case NOTFORRESALE:
                return Utils.decode("202A2A2A2A2A2A2A2A2A204E6F7420466F7220526573616C65202A2A2A2A2A2A2A2A2A");
            }

        }
        return null;
    }

    public static final String CODE = "65636C697073652E746573742E636F6465";

    /**
     * Publishes the object file path, type, branding, title, reload flags, version and product
     * fields as system properties for code that runs later in the same JVM. The getProductType
     * call throws IOException if neither the command line nor the object names a valid product
     * type.
     */
    public static void updateTalendSystemProperties(TalendObject talendObject, boolean shouldReloadAll) throws IOException {
        LogUtil.log("setup the property settings....\n");
        File objectFile = Utils.getObjectFile();
        if (objectFile != null) {
            System.setProperty("talend.licence.path", objectFile.getAbsolutePath());
        }

        // check the type
        System.setProperty("talend.license.type", String.valueOf(getIntType()));

        KeyConstants.ProjectType brandingType = ConfiguratorHelper.getProductType(talendObject);
        if (brandingType != null) {
            System.setProperty("talend.branding.type", brandingType.toString());
        }

        String additionalTitle = getAdditionalTitle();
        if (additionalTitle != null) {
            System.setProperty("talend.addition.title", additionalTitle);
        }
        TalendCommandLineParser cmdParser = new TalendCommandLineParser();
        // The clean-cache flag below is true when either the caller asks for a full reload or the
        // command line requests one.
        boolean reload = cmdParser.getCommandLineTalendReload();
        System.setProperty("talend.project.reload", Boolean.toString(reload));

        // clean cache
        System.setProperty("talend.clean.cache", Boolean.toString(shouldReloadAll || reload));

        // A studio.version already given on the command line is kept, and only a missing one is
        // filled from Utils.getVersion.
        if (System.getProperty("studio.version") == null) {
            System.setProperty("studio.version", Utils.getVersion());
        }

        // getTalendObjectValue returns "" for missing keys, so these properties are set to an
        // empty string rather than left unset.
        System.setProperty("talend.license.branding", getTalendObjectValue(talendObject, null, "productKey"));
        System.setProperty("talend.product.name", getTalendObjectValue(talendObject, "products", "productName"));
        System.setProperty("talend.product.edition", getTalendObjectValue(talendObject, "products", "productEdition"));
        System.setProperty("talend.product.acronym", getTalendObjectValue(talendObject, "products", "productAcronym"));
        // Unlike the three keys above, shortProductName is optional, so its property is set only
        // when the key is present.
        if (talendObject.getProperties().getJSONObject("products").has("shortProductName")) {
            System.setProperty("talend.product.shortName", getTalendObjectValue(talendObject, "products", "shortProductName"));
        }
    }

    /**
     * Reads key either at the top level (parentKey null or empty) or inside the parentKey
     * sub-object. A null object, a missing key or a missing sub-object gives "", and a JSON
     * failure is rethrown as IOException.
     */
    public static String getTalendObjectValue(TalendObject talendObject, String parentKey, String key) throws IOException {
        try {
            if (talendObject == null) {
                return "";
            }
            // For example, parentKey "products" and key "productName" read products.productName,
            // while a null parentKey reads productKey from the top level.
            if (parentKey != null && !"".equals(parentKey)) {
                JSONObject productsJson = talendObject.getProperties().getJSONObject(parentKey);
                if (productsJson != null && productsJson.has(key)) {
                    return productsJson.getString(key);
                }
            } else {
                if (!talendObject.has(key)) {
                    return "";
                }
                return talendObject.getString(key);
            }
            // Reached when the sub-object is null or lacks key.
            return "";
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Get the bundle list by reading from the licence.
     *
     * @throws IOException
     *
     */
    public Set<BundleInfo> getBundleListFromLicence(BundleContext manipulatingContext, ProjectType productType, boolean filter)
            throws IOException {
        // Builds the result in three stages: plugin entries from the configuration object, then
        // removal of dropped versions, then feature bundles from extra_feature.index. Both later
        // stages run only when that index file exists.
        URI baseLocation = EquinoxUtils.getInstallLocationURI(manipulatingContext);
        Set<BundleInfo> licenseBundles = new HashSet<BundleInfo>();

        // A missing plugins folder leaves fileList empty, so no nl bundles can be matched,
        // although plugin entries are still parsed.
        File productFolder = Utils.getProductRootFolder();
        String pluginsPath = productFolder.getAbsolutePath() + File.separator + "plugins";
        File pluginsFile = new File(pluginsPath);
        List<String> fileList = new ArrayList<String>();
        // init the plugin lists
        if (pluginsFile.exists() && pluginsFile.isDirectory()) {
            fileList = Stream.of(pluginsFile.listFiles()).map(File::getName).collect(Collectors.toList());
        }

        LogUtil.log("getBundleListFromLicence, fileList size: " + fileList.size());
        // build the map
        Map<String, BundleName> bundleMap = buildBundleNameMap(fileList);

        // build the lookup of symbolicName - bundleNames, which excludes the 1 to 1 bundle from the file name list
        Map<String, Set<BundleName>> symbolicInfoMap = buildSymbolicInfoMap(bundleMap);

        // Each plugin entry is passed to the eight-argument createBundleInfoFromPluginJson, which
        // adds to licenseBundles in place. The first JSONException aborts the whole list as an
        // IOException.
        JSONArray plugins = getManager().getObject().getPlugins();
        if (plugins != null) {

            LogUtil.log("plugins length ===   " + plugins.length());
            LogUtil.log("brandingType   ===   " + productType);
            for (int i = 0; i < plugins.length(); i++) {
                try {
                    JSONObject pluginJson = plugins.getJSONObject(i);
                    createBundleInfoFromPluginJson(getManager().getObject(), pluginJson, productType, manipulatingContext, licenseBundles, baseLocation, bundleMap, symbolicInfoMap);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        // The same file is opened again by getDropBundleInfo and getExtraFeatureInfo, and each of
        // them verifies its signature.
        File indexFile = new File(Utils.getProductConfigurationFolder(), "extra_feature.index");
        if (indexFile.exists()) {
            // filter out the bundles needs to drop
            Map<String, String> dropBundles = getDropBundleInfo();
            // A bundle is dropped only when both symbolic name and version match. For example, a
            // drop entry "org.x" -> "1.0.0" removes org.x 1.0.0 but keeps org.x 1.1.0.
            licenseBundles = licenseBundles.stream().filter(b -> {
                if (dropBundles.containsKey(b.getSymbolicName())) {
                    if (dropBundles.get(b.getSymbolicName()).equals(b.getVersion())) {
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toSet());

            // The productKey string is compared against each feature's license.type list.
            String currentLicenseType = getLicenseType();
            List<FeatureInfo> featuresInfo = getExtraFeatureInfo(indexFile, manipulatingContext, bundleMap);
            Set<BundleInfo> extraBundles = null;
            // With filter on, a feature bundle is kept only when its feature allows the current
            // license type and its own pa list contains productType. With filter off, every bundle
            // of every feature is added.
            if (filter) {
                // filter out the feature by the license type
                extraBundles = featuresInfo.stream().filter(f -> f.hasLicenseType(currentLicenseType))
                        .flatMap(f -> f.getBundlesInfo().stream()) // filter out the bundles by project type
                        .filter(b -> b.getProjectTypes().contains(productType)).collect(Collectors.toSet());
            } else {
                // In this branch both the license type and the project type are ignored.
                extraBundles = featuresInfo.stream().flatMap(f -> f.getBundlesInfo().stream()).collect(Collectors.toSet());
            }

            // add the extra bundles
            licenseBundles.addAll(extraBundles);
        }
        // Because this is a HashSet, a bundle added twice collapses to one entry only as far as
        // BundleInfo's equals allows.
        return licenseBundles;
    }

    /**
     * Single-plugin variant that rebuilds the plugins-folder lookups on every call and then
     * delegates to the eight-argument overload. If the result holds the bundle and also nl
     * bundles, which entry comes back depends on HashSet iteration order. It returns null when the
     * entry was rejected.
     */
    public BundleInfo createBundleInfoFromPluginJson(TalendObject talendObject, JSONObject defaultPluginJson,
            ProjectType productType, BundleContext manipulatingContext) throws JSONException, IOException {
        URI baseLocation = EquinoxUtils.getInstallLocationURI(manipulatingContext);

        Set<BundleInfo> list = new HashSet<BundleInfo>();

        List<String> fileList = null;

        File productFolder = Utils.getProductRootFolder();
        // Same folder as in getBundleListFromLicence, built with Paths instead of string
        // concatenation.
        File pluginsFile = Paths.get(productFolder.getAbsolutePath(), "plugins").toFile();
        if (pluginsFile.exists() && pluginsFile.isDirectory()) {
            fileList = Stream.of(pluginsFile.listFiles()).map(File::getName).collect(Collectors.toList());
        } else {
            fileList = new ArrayList<>();
        }

        LogUtil.log("createBundleInfoFromPluginJson, fileList size: " + fileList.size());

        Map<String, BundleName> bundleMap = buildBundleNameMap(fileList);

        // build the lookup of symbolicName - bundleNames, which excludes the 1 to 1 bundle
        Map<String, Set<BundleName>> symbolicInfoMap = buildSymbolicInfoMap(bundleMap);

        createBundleInfoFromPluginJson(talendObject, defaultPluginJson, productType, manipulatingContext, list, baseLocation,
                bundleMap, symbolicInfoMap);

        if (list.isEmpty()) {
            return null;
        }
        return list.iterator().next();
    }

    /**
     * Keys are raw file names in the plugins folder, and values hold the version-stripped bundle
     * name and the symbolic name of the bundle it translates. For example,
     * "org.a.b.nl_fr_7.3.1.jar" gives bundle name "org.a.b.nl_fr" and symbolic name "org.a.b".
     */
    protected Map<String, BundleName> buildBundleNameMap(List<String> fileList) {
        Map<String, BundleName> bundleNameMap = new HashMap<String, BundleName>();
        for (String fileName : fileList) {
            // getCleanPluginName cuts the version suffix, so "org.a.b_7.3.1.jar" becomes
            // "org.a.b".
            String bundleName = getCleanPluginName(fileName);

            BundleName bean = new BundleName();
            bean.setBundleName(bundleName);
            bean.setFileName(fileName);

            String symbolicName = bundleName;

            // Only the last dot-separated fragment decides whether this is an nl bundle.
            // "org.a.b.nl" and "org.a.b.nl_de" both map to "org.a.b", while any other name keeps
            // itself as its symbolic name.
            String[] split = bundleName.split("\\.");
            String lastFragment = split[split.length - 1];

            if ("nl".equals(lastFragment)) {
                symbolicName = bundleName.substring(0, bundleName.lastIndexOf(".nl"));
            } else if (lastFragment.startsWith("nl_")) {
                symbolicName = bundleName.substring(0, bundleName.lastIndexOf(".nl_"));
            }

            bean.setSymbolicName(symbolicName);

            // Two files with the same name cannot occur in one folder, so each key is unique.
            bundleNameMap.put(fileName, bean);
        }

        return bundleNameMap;
    }

    /**
     * Groups the nl beans under the symbolic name of the bundle they translate, so an nl bundle
     * can be found from its host bundle's name.
     */
    private Map<String, Set<BundleName>> buildSymbolicInfoMap(Map<String, BundleName> bundleMap) {
        Map<String, Set<BundleName>> symbolicInfoMap = new HashMap<String, Set<BundleName>>();
        for (Map.Entry<String, BundleName> entry : bundleMap.entrySet()) {
            BundleName bean = entry.getValue();

            String bundleName = bean.getBundleName();
            String symbolicName = bean.getSymbolicName();

            // only bundles whose name differs from the symbolic name (nl bundles) are kept
            if (bundleName == null || symbolicName == null || bundleName.length() == symbolicName.length()) {
                // Equal lengths mean buildBundleNameMap stripped no ".nl" suffix, so ordinary
                // bundles never enter the lookup.
                continue;
            }

            // For example, "org.a.b.nl_fr" and "org.a.b.nl_de" both end up in the set stored under
            // "org.a.b".
            Set<BundleName> bundleInfos = symbolicInfoMap.get(symbolicName);
            if (bundleInfos == null) {
                bundleInfos = new HashSet<BundleName>();
                symbolicInfoMap.put(symbolicName, bundleInfos);
            }

            bundleInfos.add(bean);
        }
        return symbolicInfoMap;
    }

    /**
     * Adds to list in place: first the plugin itself if it passes the checks, then nl bundles for
     * every entry in list. Because getBundleListFromLicence reuses one set, entries added by
     * earlier calls are scanned again here. Any missing required key throws JSONException.
     */
    public void createBundleInfoFromPluginJson(TalendObject talendObject, JSONObject pluginJson, ProjectType productType,
            BundleContext configuratorBundleContext, Set<BundleInfo> list, URI baseLocation, Map<String, BundleName> bundleMap,
            Map<String, Set<BundleName>> symbolicInfoMap) throws JSONException, IOException {
        BundleInfo bundleInfo = null;
        
        // psn, v, upk, sl and sd are required and are passed unchanged to createBundleInfo to form
        // one configuration line.
        String psn = pluginJson.getString("psn"); // pluginSymbolicName
        String v = pluginJson.getString("v"); // version
        boolean upk = pluginJson.getBoolean("upk");
        int sl = pluginJson.getInt("sl");
        boolean sd = pluginJson.getBoolean("sd");

        // check if current option is okay or not
        JSONArray inArray = pluginJson.optJSONArray("in");
        // A plugin with an "in" list is allowed when at least one listed feature is available
        // under "tis.included.features". An empty "in" array leaves option false, which blocks the
        // plugin.
        boolean option = false;
        if (inArray != null) {
            for (int inCount = 0; inCount < inArray.length(); inCount++) {
                option = talendObject.isAvailable("tis.included.features", inArray.getString(inCount));
                if (option) {
                    break;
                }
            }
        } else {
            // A plugin with no "in" list is never blocked by feature availability.
            option = true;
        }

        // 3 conditions to add the bundle info:
        // 1. the bundle can be included in current tos_xx
        // 2. the project type is in tosType list of the bundle
        // 3. the license has some option of the project type list
        JSONArray paArray = pluginJson.getJSONArray("pa");
        // A null productType rejects every plugin here, but the nl stage below still runs for
        // bundles already in list.
        if (paArray != null && productType != null && option) {
            // check the project type and add to bundle list
            boolean isPluginTypeOk = false;
            for (int pi = 0; pi < paArray.length(); pi++) {
                // ProjectType.valueOf throws IllegalArgumentException for a name that is not an
                // enum constant, and that exception is not caught here.
                if (productType.ordinal() == ProjectType.valueOf(paArray.getString(pi)).ordinal()) {
                    isPluginTypeOk = true;
                    break;
                }
            }

            if (isPluginTypeOk) {
                // createBundleInfo can return null, which is logged below like a rejection.
                bundleInfo = createBundleInfo(baseLocation, psn, v, upk, sl, sd, bundleMap);
            }
        }

        // Only rejected plugins that carry a pa list are logged.
        if (bundleInfo == null && paArray != null) {
            LogUtil.log(paArray.toString() + " ==> ignore:  " + psn
                    + (v == null || "".equals(v) ? "" : "  v:" + v));
        }

        if (bundleInfo != null) {
            list.add(bundleInfo);
        }

        // Add nl bundle
        List<String> possibleNLSuffixes = new ArrayList<String>();
        // The user locale gives the preferred suffixes. For example, "fr_FR" tries ".nl_fr_FR" and
        // then ".nl_fr", and "fr" tries only ".nl_fr".
        String propNL = System.getProperty("osgi.nl.user");
        if (StringUtils.isNotBlank(propNL)) {
            possibleNLSuffixes.add(".nl_" + propNL);
            String[] splits = propNL.split("_");
            if (null != splits && 1 < splits.length) {
                possibleNLSuffixes.add(".nl_" + splits[0]);// fallback for the language, if country is provided but has no
                                                           // bundle
            }
        }

        // English is the fallback when no preferred nl bundle exists for a bundle.
        List<String> defaultNLSuffixes = Arrays.asList(".nl_en", ".nl_en_US");

        // use a new change list to avoid ConcurrentModificationException
        List<BundleInfo> nlBundleInfos = new ArrayList<BundleInfo>();

        // New entries are collected in nlBundleInfos and added after the loop, because adding to
        // list while iterating it would throw ConcurrentModificationException.
        for (BundleInfo curBundleInfo : list) {
            // Null entries and blank symbolic names are skipped instead of failing.
            String symbolicName = Optional.ofNullable(curBundleInfo).map((b) -> b.getSymbolicName()).orElse(null);

            if (StringUtils.isBlank(symbolicName)) {
                continue;
            }

            // The bundle has no nl files in the plugins folder, so there is nothing to add.
            Set<BundleName> beans = symbolicInfoMap.get(symbolicName);

            if (beans == null || beans.isEmpty()) {
                continue;
            }

            // When osgi.nl.user is blank, possibleNLSuffixes is empty and filterNLBeans returns
            // every nl bean of this bundle, so the English fallback is never consulted.
            Collection<BundleName> nlBeans = filterNLBeans(beans, possibleNLSuffixes, symbolicName);

            if (nlBeans == null || nlBeans.isEmpty()) {
                // sent a fallback if the possible NL bundles are not present
                nlBeans = filterNLBeans(beans, defaultNLSuffixes, symbolicName);
            }

            if (nlBeans == null || nlBeans.isEmpty()) {
                continue;
            }

            for (BundleName bean : nlBeans) {
                String bundleName = bean.getBundleName();
                String fileName = bean.getFileName();
                // The nl bundle takes its version from its own file name, but it takes upk, sl and
                // sd from the plugin entry being processed.
                BundleInfo nlBundleInfo = createBundleInfo(baseLocation, bundleName,
                        SimpleConfiguratorUtils.extractVersionFromLocation(fileName), upk, sl, sd, bundleMap);
                if (nlBundleInfo != null) {
                    nlBundleInfos.add(nlBundleInfo);
                }
            }
        }

        // add all nl bundles
        list.addAll(nlBundleInfos);
    }

    /**
     * Keeps the beans whose bundle name equals symbolicName plus one of the suffixes, ignoring
     * case. For example, "org.a.b" with ".nl_fr" matches "org.a.b.nl_FR".
     */
    private Collection<BundleName> filterNLBeans(Collection<BundleName> beans, Collection<String> nls, String symbolicName) {
        List<BundleName> nlBeans = new ArrayList<>();
        for (BundleName bean : beans) {
            String bundleName = bean.getBundleName();

            boolean isNLBundle = false;
            // An empty suffix list means there is no locale preference, so every bean counts as an
            // nl bundle.
            if (!nls.isEmpty()) {
                for (String nlSuffix : nls) {
                    String expectedNlBundleName = symbolicName + nlSuffix;

                    if (StringUtils.equalsIgnoreCase(bundleName, expectedNlBundleName)) {
                        isNLBundle = true;
                        break;
                    }
                }
            } else {
                isNLBundle = true;
            }

            if (isNLBundle) {
                nlBeans.add(bean);
            }
        }
        return nlBeans;
    }

    /**
     * Reads the five required fields of one index-file bundle entry. A missing key or a parse
     * failure is logged and gives null, so getExtraFeatureInfo skips just that entry.
     */
    private BundleInfo createBundleInfo(URI baseLocation, JSONObject bundle, Map<String, BundleName> bundleMap) {
        try {
            String psn = bundle.getString("psn"); // pluginSymbolicName
            String v = bundle.getString("v"); // version
            boolean upk = bundle.getBoolean("upk");
            int sl = bundle.getInt("sl");
            boolean sd = bundle.getBoolean("sd");
            return createBundleInfo(baseLocation, psn, v, upk, sl, sd, bundleMap);
        } catch (IOException | JSONException e) {
            // Returning null after logging lets one malformed bundle entry be skipped without
            // aborting the whole feature list.
            LogUtil.log(e);
        }
        return null;
    }

    /**
     * Builds the comma-separated line that parseBundleInfoLine expects. For example, psn "org.x",
     * v "1.0", upk false, sl 4, sd true gives "org.x,1.0,false,4,true".
     */
    private BundleInfo createBundleInfo(URI baseLocation, String psn, String v, boolean upk, int sl, boolean sd,
            Map<String, BundleName> bundleMap) throws IOException {
        StringBuffer pluginLine = new StringBuffer(100);
        pluginLine.append(psn);

        pluginLine.append(",");
        // A null or blank version is left out entirely, giving "org.x,false,4,true", so the parser
        // sees four fields instead of five.
        if (v != null && v.trim().length() > 0) {
            pluginLine.append(v);
            pluginLine.append(",");
            pluginLine.append(upk);
        } else {
            pluginLine.append(upk);
        }

        pluginLine.append(",");
        pluginLine.append(sl);
        pluginLine.append(",");
        pluginLine.append(sd);
        // The bundle map lets the parser resolve the symbolic name to an actual file under
        // baseLocation.
        BundleInfo bundleInfo = SimpleConfiguratorUtils.parseBundleInfoLine(pluginLine.toString(), baseLocation, true, bundleMap);
        return bundleInfo;
    }

    /**
     * Lists the feature bundles of a patch's index file as a map from symbolic name to version. A
     * missing index file gives an immutable empty map.
     */
    public Map<String, String> getExtraBundleInfo4Patch(File indexFile, BundleContext bundleContext) throws IOException {
        // read the extra_feature.index from patch folder
        if (!indexFile.exists()) {
            return Collections.emptyMap();
        }

        // The plugins folder next to the index file, not the product's own, is scanned here, so
        // the patch's bundles are resolved against its own files.
        File pluginsFolder = new File(indexFile.getParentFile(), "plugins");
        List<String> fileList = new ArrayList<String>();
        if (pluginsFolder.exists() && pluginsFolder.isDirectory()) {
            fileList = Stream.of(pluginsFolder.listFiles()).map(File::getName).collect(Collectors.toList());
        }

        // plugin file name to bundle name info
        Map<String, BundleName> bundleNameMap = buildBundleNameMap(fileList);

        List<FeatureInfo> featuresInfo = getExtraFeatureInfo(indexFile, bundleContext, bundleNameMap);

        Set<BundleInfo> bundles = featuresInfo.stream().flatMap(
                f -> f.getBundlesInfo().stream()).collect(Collectors.toSet());

        // When two bundles share a symbolic name, the merge function keeps whichever the set
        // yields first, and the other version is lost.
        Map<String, String> extraBundleList = bundles.stream().collect(Collectors.toMap(BundleInfo::getSymbolicName,
                BundleInfo::getVersion, (b1, b2) -> b1));

        return extraBundleList;
    }

    /**
     * A missing productKey surfaces as IOException, unlike getTalendObjectValue, which returns "".
     */
    public String getLicenseType() throws IOException {
        String currentLicenseType = "";
        try {
            currentLicenseType = getManager().getObject().getString("productKey");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return currentLicenseType;
    }

    /**
     * get the extra feature info from the <code>featureIndex</code> file, either from a patch folder or from studio
     * configuration\extra_feature.index
     *
     * @throws IOException
     */
    protected List<FeatureInfo> getExtraFeatureInfo(File featureIndex, BundleContext bundleContext,
            Map<String, BundleName> bundleMap) throws IOException {

        // Signature verification comes first, and any IOException from it stops the file from
        // being parsed.
        verifySignature(featureIndex);
        File indexFileInStudio = new File(Utils.getProductConfigurationFolder(), "extra_feature.index");
        // getting bundle from patch folder
        boolean isFromTmpPatchFolder = !featureIndex.equals(indexFileInStudio);
        URI baseLocation;
        // An index outside the product configuration folder is treated as a patch, and its bundles
        // are resolved relative to the index file's own folder.
        if (isFromTmpPatchFolder) {
            baseLocation = featureIndex.getParentFile().toURI();
        } else {
            baseLocation = Utils.getProductRootFolder().toURI();
        }

        List<FeatureInfo> featuresInfo = new ArrayList<>();
        try {
            // The bytes are decoded with the platform default charset.
            String jsonStr = new String(Files.readAllBytes(featureIndex.toPath()));
            // An empty file yields an empty list, and a missing key throws IOException, but a bundle
            // entry that createBundleInfo cannot read is logged and skipped.
            if (!jsonStr.isEmpty()) {
                JSONObject obj = new JSONObject(jsonStr);
                // features.info, feature.id, license.type and bundles.info are required, and a
                // missing one fails the whole file.
                JSONArray features = obj.getJSONArray("features.info");
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    String featureId = feature.getString("feature.id");
                    JSONArray licenseTypes = feature.getJSONArray("license.type");
                    // Every feature is kept even if all of its bundles are skipped, leaving it
                    // with an empty bundle list.
                    FeatureInfo featureInfo = new FeatureInfo(featureId, licenseTypes, new ArrayList<BundleInfo>());

                    JSONArray bundles = feature.getJSONArray("bundles.info");
                    for (int j = 0; j < bundles.length(); j++) {
                        JSONObject bundle = bundles.getJSONObject(j);
                        BundleInfo bundleInfo = createBundleInfo(baseLocation, bundle, bundleMap);
                        if (bundleInfo == null) {
                            continue;
                        }
                        // set the project type from the index file to the bundleInfo
                        JSONArray paArray = bundle.getJSONArray("pa");
                        // The pa list recorded here is what the filtered branch in
                        // getBundleListFromLicence checks against productType.
                        bundleInfo.setProjectTypes(paArray);
                        featureInfo.getBundlesInfo().add(bundleInfo);
                    }

                    featuresInfo.add(featureInfo);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return featuresInfo;
    }

    /**
     * Reads drop.bundle.info as a map from symbolic name to the one version to remove. A missing
     * index gives an empty map, and an empty file gives an empty mutable map.
     */
    public Map<String, String> getDropBundleInfo() throws IOException {
        FrameworkUtil.getBundle(this.getClass()).getBundleContext();
        File indexFile = new File(Utils.getProductConfigurationFolder(), "extra_feature.index");
        if (!indexFile.exists()) {
            return Collections.emptyMap();
        }
        // Checked on every call, because getBundleListFromLicence and getExtraFeatureInfo open the
        // same file separately.
        verifySignature(indexFile);
        Map<String, String> dropInfoMap = new HashMap<>();
        try {
            String jsonStr = new String(Files.readAllBytes(indexFile.toPath()));
            if (!jsonStr.isEmpty()) {
                JSONObject obj = new JSONObject(jsonStr);
                // When the file is non-empty this key is required, and its absence becomes an
                // IOException.
                JSONObject dropInfo = obj.getJSONObject("drop.bundle.info");
                Iterator<String> iterator = dropInfo.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    dropInfoMap.put(key, dropInfo.getString(key));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return dropInfoMap;
    }

    /**
     * Kept as an overridable instance method, so subclasses can change the check without touching
     * the static utility.
     */
    protected void verifySignature(File indexFile) throws IOException {
        SignatureVerifierUtil.verifySignature(indexFile);
    }

    /**
     * modify the config.ini from the config in licence.
     *
     * @throws IOException
     */
    public static void updateConfigIni(TalendObject object) throws IOException {
        try {
            // update the splash screen path
            LogUtil.log("Check config......\n");
            // Null means no config.ini could be loaded, which later stops startup unless shared
            // mode can create the file.
            Properties p = Utils.getConfigSettings();
            /*
             * If this is a shared studio install mode and the config.ini file does not exist in configuration
             * folder.
             *
             * Then: create a new one.
             */
            if (Utils.isSharedStudioMode() && p == null) {
                // In shared studio mode an empty config.ini is created and then reloaded, so p
                // becomes an empty Properties instead of null.
                File configFile = Utils.getConfigFile();
                if (!configFile.exists()) {
                    // create a new one
                    configFile.createNewFile();
                }
                p = Utils.getConfigSettings();
            }

            // Still null after the shared-mode attempt, so the product cannot start without the
            // file.
            if (p == null) {
                throw new RuntimeException("You need a config.ini file to start the product");
            }
            JSONObject jsonObject = object.getProperties().getJSONObject("products");
            if (jsonObject == null) {
                throw new RuntimeException("Invalid licence file");
            }

            String osgiSplashPath = null;
            JSONObject config = jsonObject.getJSONObject("rcp.config.ini");

            // The splash path from the object may name a plugin without a version or with a
            // specific one.
            String basicPath = (String) config.get("osgi.splashPath");
            String[] splitName = splitPluginName(basicPath);
            osgiSplashPath = basicPath;
            // A plugin name with no version suffix is treated as a MessageFormat pattern filled
            // with Utils.getVersion, for example a "{0}" placeholder in the path.
            if (splitName[1].equals(getCleanPluginName(splitName[1]))) {
                osgiSplashPath = MessageFormat.format(osgiSplashPath, Utils.getVersion());
            } else {
                // A versioned name is replaced by whatever plugin with the same clean name is
                // actually installed. If none is found, the path from the object is used
                // unchanged.
                String cleanPluginName = getCleanPluginName(splitName[1]);
                String realPluginName = searchPluginByName(cleanPluginName);
                if (realPluginName != null) {
                    osgiSplashPath = splitName[0] + realPluginName + splitName[2];
                }
            }

            boolean needSaveConfig = false;
            // The splash path is only written for UI runs, since headless runs show no splash.
            if (!Utils.isHeadless()) {
                needSaveConfig = checkAndSet(p, "osgi.splashPath", osgiSplashPath);
            }

            // extractBpm runs in every mode and may also change p.
            boolean bpmExtracted = extractBpm(object, p);

            // config.ini is rewritten only when a value actually changed, which avoids touching
            // the file on every start.
            if (needSaveConfig || bpmExtracted) {
                File iniFile = Utils.getConfigFile();
                try (FileOutputStream fout = new FileOutputStream(iniFile)) {
                    p.store(fout, "#Configuration File");

                    fout.flush();
                }
                LogUtil.log("Config.ini stored");
            } else {
                LogUtil.log("No change for Config....");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

    }

    /**
     * Splits a splash path into prefix, plugin folder and remainder. For example,
     * "platform:/base/plugins/org.x_1.0.0/splash.bmp" gives "platform:/base/plugins/",
     * "org.x_1.0.0" and "/splash.bmp".
     */
    public static String[] splitPluginName(String splashPath) {
        String separator = "/";
        String preName = "platform:/base/plugins/";
        String prefixName = "";
        String pluginName = "";
        String postName = "";
        if (splashPath.startsWith(preName)) {
            splashPath = splashPath.substring(preName.length());
            prefixName = preName;
        }
        // Without a slash after the optional prefix, the plugin name and remainder stay empty.
        if (splashPath.indexOf(separator) > 0) {
            pluginName = splashPath.substring(0, splashPath.indexOf(separator));
            postName = splashPath.substring(splashPath.indexOf(separator));
        }
        return new String[] { prefixName, pluginName, postName };
    }

    /**
     * Cuts a file or folder name at the underscore that starts its version. For example,
     * "org.my_plugin_7.3.1" gives "org.my_plugin", and a name with no underscore after its first
     * character is returned unchanged.
     */
    public static String getCleanPluginName(String pluginName) {
        String separator = "_";
        // An underscore at index 0 is not treated as a separator.
        if (pluginName.indexOf(separator) > 0) {
            int index = pluginName.indexOf(separator);
            // skip underscores that are not followed by a version like "1." while more underscores remain
            while (pluginName.substring(index + 1).contains(separator) && (!Character.isDigit(pluginName.charAt(index + 1))
                    || pluginName.charAt(index + 2) != '.')) {
                index = index + 1 + pluginName.substring(index + 1).indexOf(separator);
            }
            // The last underscore is used even if no digit follows it, so "a_b" becomes "a".
            return pluginName.substring(0, index);
        }
        return pluginName;
    }

    /**
     * Finds the installed plugin file or folder whose clean name matches and that carries the
     * highest version. It returns null if the plugins folder is missing, nothing matches, or the
     * version helper returns null or "0.0.0".
     */
    public static String searchPluginByName(final String cleanPluginName) {
        File productFolder = Utils.getProductRootFolder();
        String pluginsPath = productFolder.getAbsolutePath() + File.separator + "plugins";
        File pluginsFile = new File(pluginsPath);
        if (pluginsFile.exists() && pluginsFile.isDirectory()) {
            String[] fileNames = pluginsFile.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    // The same clean-name rule as buildBundleNameMap, so "org.x_1.0.0" and
                    // "org.x_2.0.0.jar" both match "org.x".
                    if (name != null && getCleanPluginName(name).equals(cleanPluginName)) {
                        return true;
                    }
                    return false;
                }
            });
            String latestVersion = SimpleConfiguratorUtils.getLatestPluginVersion(fileNames);
            if (latestVersion != null && !"0.0.0".equals(latestVersion)) {
                for (String name : fileNames) {
                    // The first name containing the latest version string after its first
                    // character is returned.
                    if (name.indexOf(latestVersion) > 0) {
                        return name;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns true only when config.ini's bonita_client_home was changed. Either way, the system
     * property is set to the parent of the configuration folder, with forward slashes.
     */
    private static boolean extractBpm(TalendObject object, Properties p) {
        File configurationFolder = Utils.getConfigurationFolder();
        if (object.has("bpm.license")) {
            // The license file goes into the parent of the configuration folder, not into the
            // configuration folder itself.
            String path = configurationFolder.getParentFile().getAbsolutePath();
            path = path + "/bonita.lic";
            String licensePath = configurationFolder.getParentFile().getAbsolutePath().replace("\\", "/");
            System.setProperty("bonita_client_home", licensePath);
            // An existing license file is removed first, so the saved content fully replaces it.
            if (new File(path).exists()) {
                new File(path).delete();
            }
            LogUtil.log("Create/Update bpm license to: " + path);
            // A failure to write the file is only logged, and the config property below is still
            // updated.
            try {
                saveBinaryFileFromKey(object, "bpm.license", path);
            } catch (IOException e) {
                LogUtil.log("Error when parse bpm license");
            } catch (JSONException e) {
                LogUtil.log("Error when parse bpm license");
            }

            if (licensePath.equals(p.get("bonita_client_home"))) {
                return false;
            }
            p.put("bonita_client_home", licensePath);
            LogUtil.log("Modified config.ini to set bonita_client_home");
            return true;
        } else {
            try {
                // Without an embedded license, a productKey containing "BPM" still sets the client
                // home, but no file is written.
                String productKey = object.getString("productKey");
                if (productKey != null && productKey.contains("BPM")) {
                    String licensePath = configurationFolder.getParentFile().getAbsolutePath().replace("\\", "/");
                    System.setProperty("bonita_client_home", licensePath);
                    if (licensePath.equals(p.get("bonita_client_home"))) {
                        return false;
                    }
                    p.put("bonita_client_home", licensePath);
                    LogUtil.log("Modified config.ini to set bonita_client_home");
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                LogUtil.log("Error when check product key");
                return false;
            }
        }
    }

    /* add the product type */
    public static ProjectType getProductType(final TalendObject talendObject) throws IOException {
        // A product type given on the command line overrides the one in the object.
        ProjectType productType = new TalendCommandLineParser().getCommandLineProductType();
        if (productType == null) {
            productType = getProductTypeFromLicense(talendObject);
        }
        return productType;
    }

    public static ProjectType getProductTypeFromLicense(final TalendObject talendObject) throws IOException {
        ProjectType productType;
        try {
            // A missing key becomes IOException, while a value that is not a ProjectType name
            // throws IllegalArgumentException from valueOf.
            String typeString = talendObject.getString("products/default.product.type");
            productType = ProjectType.valueOf(typeString);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return productType;
    }

    /**
     * Sets eclipse.product from "rcp.product.name.<type>" in the products object, or to the
     * generic product when that key is absent. For example, type DI looks up
     * "rcp.product.name.DI".
     */
    public static void setProductToLaunch(final ProjectType productType) throws IOException {
        try {
            String curProduct = System.getProperty("eclipse.product");
            // The two lite products keep whatever eclipse.product was already set.
            if ("org.talend.rcp.branding.lite.product".equals(curProduct) ||
                    "org.talend.rcp.branding.lite.ci.product".equals(curProduct)) {
                return;
            }

            JSONObject jsonObject = getManager().getObject().getProperties().getJSONObject("products");
            if (jsonObject == null) {
                throw new RuntimeException("Licence invalid");
            }
            // set eclipse product name
            LogUtil.log("setProduct.....  current type: " + productType);
            String eclipseProduct = "";
            if (jsonObject.has("rcp.product.name." + productType)) {
                eclipseProduct = jsonObject.getString("rcp.product.name." + productType);
            } else {
                // load the generic for default one
                eclipseProduct = "org.talend.rcp.branding.generic.product";
            }
            LogUtil.log("eclipse.product  " + eclipseProduct);
            System.setProperty("eclipse.product", eclipseProduct);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes newValue only when it is non-null and differs from the current value, and returns
     * true only in that case. A null value never clears an existing entry.
     */
    private static boolean checkAndSet(Properties p, String key, String newValue) {
        boolean changed = false;
        Object object = p.get(key);
        if (newValue != null && !newValue.equals(object)) {
            LogUtil.log("--> old value:" + object + "\r\n" + "--> new value:" + newValue);
            p.setProperty(key, newValue);
            changed = true;
        }
        return changed;
    }

    public static void addBundleListFromExtraConfigFile(final Set<BundleInfo> bundleListFromLicence, URL extraBundleInfoUrl,
            BundleContext configuratorBundleContext) {

        // A null URL means there is no extra configuration, so the set is left unchanged.
        if (extraBundleInfoUrl == null) {
            return;
        }
        URI baseLocation = EquinoxUtils.getInstallLocationURI(configuratorBundleContext);

        try {
            // A read failure is logged and the set keeps what it already had, so a broken extra
            // file does not stop startup.
            List<BundleInfo> extraBundleInfoList = SimpleConfiguratorUtils.readConfiguration(extraBundleInfoUrl, baseLocation);
            bundleListFromLicence.addAll(extraBundleInfoList);
        } catch (IOException e) {
            LogUtil.log(e);
        }
    }

    private static void saveBinaryFileFromKey(final TalendObject object, String key, String filename)
            throws IOException, JSONException {
        // The value under key is expected to be a hex string, which asBytes turns into the file's
        // raw bytes.
        byte[] fileBytes = asBytes(object.getString(key));
        ByteArrayInputStream source = new ByteArrayInputStream(fileBytes);
        File target = new File(filename);
        FileOutputStream fos = null;
        try {
            // Missing parent folders are created before the file is opened.
            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(target);

            // Copies in 1024-byte chunks until the in-memory source reports -1.
            byte[] buf = new byte[1024];
            int count = 0;
            while ((count = source.read(buf)) != -1) {
                fos.write(buf, 0, count);
            }
        } finally {
            try {
                source.close();
            } catch (Exception e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses two hex digits per byte, with the high nibble first. For example, "A1F" has odd
     * length, is padded to "0A1F", and gives the bytes 0x0A and 0x1F.
     */
    private static byte[] asBytes(String str) {
        String hex = str;
        // Odd-length input gets a leading zero, so the first byte holds a single digit.
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] buf = new byte[hex.length() / 2];

        int i = 0;
        for (char c : hex.toCharArray()) {
            // A character that is not a hex digit throws NumberFormatException.
            final byte b = Byte.parseByte(String.valueOf(c), 16);
            // Even positions shift left by 4 into the high half and odd positions fill the low
            // half. For example, "F" at index 0 puts 0xF0 into buf[0].
            buf[i/2] |= b << ((i%2 == 0) ? 4 : 0);
            i++;
        }

        return buf;
    }
}
