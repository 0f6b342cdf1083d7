/*
 * Reads a bundles.info list and applies it to the running framework. The list comes from the
 * configuration folder or from a given URL, and relative locations are resolved against the
 * Equinox install location. The static installBundles, also used by TalendConfigApplier, handles
 * each entry in turn. It looks for an installed bundle with the same symbolic name and version and
 * installs from the location only when there is none. It then sets a positive start level and
 * starts the bundle when it is marked as started. Each apply runs under one lock and records its
 * URL afterwards.
 */
package org.talend.configurator.config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.talend.configurator.common.model.BundleInfo;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.SimpleConfiguratorConstants;
import org.talend.configurator.common.utils.SimpleConfiguratorUtils;
import org.talend.configurator.common.utils.Utils;
import org.talend.configurator.provisional.configurator.Configurator;
import org.talend.signon.util.EquinoxUtils;

/**
 * Applies a bundles.info list: installs the bundles not installed yet, sets their start levels and
 * starts those marked as started.
 */
public class SimpleConfiguratorImpl implements Configurator {

    protected final BundleContext context;

    protected final Bundle bundle;

    /**
     * Serializes applyConfiguration calls, so two lists are never installed interleaved and
     * urlInUse names the list applied last.
     */
    protected final Object configurationLock = new Object();

    private URL urlInUse;

    public SimpleConfiguratorImpl(BundleContext context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    /**
     * Applies the list of the configuration area, org.talend.configurator/bundles.info.
     */
    @Override
    public void applyConfiguration() throws IOException {
        // The list path is the configuration folder, then CONFIGURATOR_FOLDER, then CONFIG_LIST.
        File list = new File(new File(Utils.getConfigurationFolder(), SimpleConfiguratorConstants.CONFIGURATOR_FOLDER),
                SimpleConfiguratorConstants.CONFIG_LIST);
        applyConfiguration(list.toURI().toURL());
    }

    @Override
    public void applyConfiguration(URL url) throws IOException {
        synchronized (configurationLock) {
            installBundles(context, SimpleConfiguratorUtils.readConfiguration(url, EquinoxUtils.getInstallLocationURI(context)));
            // Set only after the list was read. An IOException while reading leaves the previous
            // URL, while per-bundle failures inside installBundles do not stop it being set.
            urlInUse = url;
        }
    }

    @Override
    public URL getUrlInUse() {
        // Read without the lock. It stays null until an apply has read its list.
        return urlInUse;
    }

    /**
     * A bundle that fails is logged and the others go on.
     */
    static void installBundles(BundleContext context, Collection<BundleInfo> bundles) {
        for (BundleInfo info : bundles) {
            try {
                Bundle installed = findInstalled(context, info);
                if (installed == null) {
                    // A licence entry whose plugin file was not found has no location. It is
                    // logged and skipped, with no start level or start.
                    if (info.getLocation() == null) {
                        LogUtil.log("No plugin file for " + info.getSymbolicName());
                        continue;
                    }
                    installed = context.installBundle(info.getLocation().toString());
                }
                // A level of 0 or less leaves the bundle's current start level unchanged.
                if (info.getStartLevel() > 0) {
                    installed.adapt(BundleStartLevel.class).setStartLevel(info.getStartLevel());
                }
                // This also applies to a bundle that was already installed, not only to a new one.
                if (info.isMarkedAsStarted()) {
                    installed.start();
                }
            } catch (BundleException | RuntimeException e) {
                // Catching per entry keeps the loop going. An invalid version string in
                // findInstalled, for example, throws IllegalArgumentException and is only logged.
                LogUtil.log(e);
            }
        }
    }

    /**
     * A linear scan of all installed bundles for each entry. A null version matches any version,
     * so the first bundle with that name in getBundles order is taken.
     */
    private static Bundle findInstalled(BundleContext context, BundleInfo info) {
        for (Bundle installed : context.getBundles()) {
            if (info.getSymbolicName().equals(installed.getSymbolicName())
                    && (info.getVersion() == null || installed.getVersion().equals(Version.parseVersion(info.getVersion())))) {
                return installed;
            }
        }
        return null;
    }
}
