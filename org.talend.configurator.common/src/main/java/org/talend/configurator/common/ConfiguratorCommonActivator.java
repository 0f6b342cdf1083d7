/*
 * On bundle start, loads the product configuration object when its file exists, uses it to choose
 * the product to launch and to set Talend system properties, then stores the JRE's default proxy
 * selector in the system properties. Failures while loading are logged and don't stop the bundle,
 * and stopping does nothing.
 */
package org.talend.configurator.common;

import java.io.File;
import java.net.ProxySelector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.talend.commons.model.KeyConstants;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.Utils;

public class ConfiguratorCommonActivator implements BundleActivator {

    private static final String SYS_JRE_PROXY_SELECTOR = "SYS_JRE_PROXY_SELECTOR";

    @Override
    public void start(final BundleContext context) throws Exception {
        updateProperties();
        setJreProxySelector();
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
    }

    private void updateProperties() {
        try {
            File objectFile = Utils.getObjectFile();
            // With no object file there is nothing to configure, but start still goes on to store
            // the proxy selector.
            if (objectFile == null || !objectFile.exists()) {
                return;
            }
            TalendObject talendObject = ConfiguratorHelper.getManager().getObject();
            KeyConstants.ProjectType productType = ConfiguratorHelper.getProductType(talendObject);
            ConfiguratorHelper.setProductToLaunch(productType);
            ConfiguratorHelper.updateTalendSystemProperties(talendObject, false);
        } catch (Throwable e) {
            LogUtil.log(e);
        }
    }

    private void setJreProxySelector() {
        // System properties is a Hashtable of objects, so the ProxySelector object itself is
        // stored rather than a string; it is whatever is the default when the bundle starts.
        System.getProperties().put(SYS_JRE_PROXY_SELECTOR, ProxySelector.getDefault());
    }

}
