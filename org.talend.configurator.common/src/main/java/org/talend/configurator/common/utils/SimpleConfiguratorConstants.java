/*
 * Plain string constants shared by the configurator code: property and parameter keys,
 * configuration file names, JSON keys, command-line argument names and product ids. The class
 * declares no state and no behaviour.
 */
package org.talend.configurator.common.utils;

public class SimpleConfiguratorConstants {

    public static final String PROP_KEY_EXCLUSIVE_INSTALLATION = "org.talend.configurator.exclusiveInstallation"; //$NON-NLS-1$

    public static final String PROP_KEY_USE_REFERENCE = "org.talend.configurator.useReference"; //$NON-NLS-1$

    public static final String PROP_KEY_CONFIGURL = "org.talend.configurator.configUrl"; //$NON-NLS-1$

    public static final String CONFIG_LIST = "bundles.info"; //$NON-NLS-1$

    public static final String EXTRA_CONFIG_LIST = "extrabundles.info"; //$NON-NLS-1$

    public static final String CONFIGURATOR_FOLDER = "org.talend.configurator"; //$NON-NLS-1$

    /**
     * Same value as CONFIGURATOR_FOLDER, so the target configurator name and the folder name
     * cannot drift apart.
     */
    public static final String TARGET_CONFIGURATOR_NAME = CONFIGURATOR_FOLDER;

    public static final String PARAMETER_BASEURL = "org.talend.configurator.baseUrl"; //$NON-NLS-1$

    /**
     * A fixed forward slash, independent of the platform's File.separator.
     */
    public static final String PATH_SEP = "/"; //$NON-NLS-1$

    public static final String KEY_INITIAL = "initial@"; //$NON-NLS-1$

    public static final String COLON = ":"; //$NON-NLS-1$

    public static final String CR = "\r"; //$NON-NLS-1$

    public static final String LF = "\n"; //$NON-NLS-1$

    /**
     * Built from CR followed by LF, giving the two-character line ending "\r\n".
     */
    public static final String CRLF = CR + LF;

    /**
     * LogUtil puts this in front of the log file name in headless mode, so command-line runs write
     * a separate file.
     */
    public static final String PRE_CMD = "cmd"; //$NON-NLS-1$

    public static final String OSGI_SPLASHPATH = "osgi.splashPath"; //$NON-NLS-1$

    public static final String OSGI_BUNDLES = "osgi.bundles"; //$NON-NLS-1$

    public static final String ECLIPSE_PRODUCT = "eclipse.product"; //$NON-NLS-1$

    public static final String ECLIPSE_COMMANDS = "eclipse.commands"; //$NON-NLS-1$

    public static final String ARG_PRODUCT = "-product"; //$NON-NLS-1$

    public static final String ARG_APPLICATION = "-application"; //$NON-NLS-1$

    public static final String KEY_RCP_CONFIG_INI = "rcp.config.ini"; //$NON-NLS-1$

    public static final String KEY_PRODUCT_NAME = "productName"; //$NON-NLS-1$

    /**
     * SignatureVerifierUtil looks up this key in the configuration properties to reach the
     * keystore object.
     */
    public static final String KEY_PRODUCTS = "products"; //$NON-NLS-1$

    public static final String KEY_PRODUCT_EDITION = "productEdition"; //$NON-NLS-1$

    public static final String KEY_TYPE = "type"; //$NON-NLS-1$

    public static final String KEY_BRANDING_TYPE = "default.product.type"; //$NON-NLS-1$

    public static final String KEY_COMPONENTS_BLACKLIST = "rcp.components.blacklist"; //$NON-NLS-1$

    public static final String KEY_PSN = "psn"; //$NON-NLS-1$

    public static final String KEY_V = "v"; //$NON-NLS-1$

    public static final String KEY_UPK = "upk"; //$NON-NLS-1$

    public static final String KEY_SL = "sl"; //$NON-NLS-1$

    public static final String KEY_SD = "sd"; //$NON-NLS-1$

    public static final String KEY_PA = "pa"; //$NON-NLS-1$

    public static final String KEY_CN = "cn"; //$NON-NLS-1$

    public static final String KEY_FP = "fp"; //$NON-NLS-1$

    public static final String KEY_IN = "in"; //$NON-NLS-1$

    public static final String KEY_FL = "fl"; //$NON-NLS-1$

    public static final String DI = "DI"; //$NON-NLS-1$

    public static final String DQ = "DQ"; //$NON-NLS-1$

    public static final String MDM = "MDM"; //$NON-NLS-1$

    public static final String FILE_FEATURES_INDEX = "extra_feature.index"; //$NON-NLS-1$

    public static final String FEATURE_COMPONENTS_INFO = "components.info"; //$NON-NLS-1$

    public static final String DROP_BUNDLE_INFO = "drop.bundle.info"; //$NON-NLS-1$

    public static final String FEATURES_INFO = "features.info"; //$NON-NLS-1$

    public static final String FEATURE_ID = "feature.id"; //$NON-NLS-1$

    public static final String FEATURE_LICENSE_TYPE = "license.type"; //$NON-NLS-1$

    /**
     * Holds the same "bundles.info" string as CONFIG_LIST, so a feature's bundle entry and the
     * configuration list file share one name.
     */
    public static final String FEATURE_BUNDLES_INFO = "bundles.info"; //$NON-NLS-1$

    public static final String PROD_STUDIO_LITE = "org.talend.rcp.branding.lite.product"; //$NON-NLS-1$

    /**
     * Differs from PROD_STUDIO_LITE only by the ".ci" segment before ".product".
     */
    public static final String PROD_STUDIO_LITE_CI = "org.talend.rcp.branding.lite.ci.product"; //$NON-NLS-1$

}
