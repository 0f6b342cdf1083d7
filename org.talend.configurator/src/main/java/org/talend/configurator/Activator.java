/*
 * Starts the configurator bundle. start keeps this activator in a static field with its context,
 * then builds a TalendConfiguratorImpl and registers it. Only after that does it apply the
 * configuration. stop clears both fields, so getDefault returns null afterwards, and
 * getFrameworkLog works only between start and stop.
 */
package org.talend.configurator;

import org.eclipse.osgi.framework.log.FrameworkLog;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.talend.configurator.config.TalendConfiguratorImpl;
import org.talend.configurator.provisional.configurator.Configurator;

/**
 * Starts the configurator: registers it as the Configurator service and applies the configuration.
 */
public class Activator implements BundleActivator {

    private static Activator plugin;

    private BundleContext context;

    @Override
    public void start(BundleContext context) throws Exception {
        plugin = this;
        this.context = context;
        TalendConfiguratorImpl configurator = new TalendConfiguratorImpl(context, context.getBundle());
        // The service is registered before applyConfiguration runs, so it stays registered even
        // when applying throws and start fails.
        context.registerService(Configurator.class, configurator, null);
        configurator.applyConfiguration();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        this.context = null;
    }

    public static Activator getDefault() {
        return plugin;
    }

    /**
     * The host's framework log.
     */
    public FrameworkLog getFrameworkLog() {
        // Returns null when no FrameworkLog service is registered. After stop, context is null and
        // this call throws NullPointerException.
        ServiceReference<FrameworkLog> reference = context.getServiceReference(FrameworkLog.class);
        return reference == null ? null : context.getService(reference);
    }
}
