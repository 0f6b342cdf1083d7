package org.talend.configurator.config;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.talend.commons.model.KeyConstants.ProjectType;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.model.BundleInfo;
import org.talend.configurator.common.utils.ConfiguratorHelper;

/**
 * Applies the configuration of a valid licence: its bundle list, the product to launch and the
 * talend.* system properties.
 */
public class TalendConfigApplier {

    private final BundleContext context;

    private final boolean shouldReloadAllPlugins;

    public TalendConfigApplier(BundleContext context, Bundle bundle, boolean shouldReloadAllPlugins) {
        this.context = context;
        this.shouldReloadAllPlugins = shouldReloadAllPlugins;
    }

    /**
     * Installs the bundles of the licence and of the extra list, then sets the product and the
     * properties.
     */
    public void install(URL extraConfigUrl) throws IOException {
        Set<BundleInfo> bundles = ConfiguratorHelper.getInstance().getBundleListFromLicence(context, getProductType(), true);
        ConfiguratorHelper.addBundleListFromExtraConfigFile(bundles, extraConfigUrl, context);
        SimpleConfiguratorImpl.installBundles(context, bundles);
        setApplicationToLaunch();
        updateTalendSystemProperties();
    }

    public void setApplicationToLaunch() throws IOException {
        ConfiguratorHelper.setProductToLaunch(getProductType());
    }

    public void updateTalendSystemProperties() throws IOException {
        ConfiguratorHelper.updateTalendSystemProperties(getLicence(), shouldReloadAllPlugins);
    }

    private TalendObject getLicence() {
        return ConfiguratorHelper.getManager().getObject();
    }

    private ProjectType getProductType() throws IOException {
        return ConfiguratorHelper.getProductType(getLicence());
    }
}
