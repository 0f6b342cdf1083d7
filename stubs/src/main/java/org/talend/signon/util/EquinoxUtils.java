/*
 * STAND-IN for the maker's Equinox helpers: the install and configuration areas, read from the
 * Location services that the host (Equinox) registers.
 */
package org.talend.signon.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;

import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Looks up the host's install and configuration Location services by filter and turns their URLs
 * into a URI or an array of areas, giving null when no service is found.
 */
public class EquinoxUtils {

    public static URI getInstallLocationURI(BundleContext context) {
        Location location = getLocation(context, Location.INSTALL_FILTER);
        try {
            return location == null ? null : URIUtil.toURI(location.getURL());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * The configuration area, followed by its shared parent area when there is one.
     */
    public static URL[] getConfigAreaURL(BundleContext context) {
        Location location = getConfigLocation(context);
        if (location == null || location.getURL() == null) {
            return null;
        }
        Location parent = location.getParentLocation();
        if (parent == null || parent.getURL() == null) {
            return new URL[] { location.getURL() };
        }
        return new URL[] { location.getURL(), parent.getURL() };
    }

    public static Location getConfigLocation(BundleContext context) {
        return getLocation(context, Location.CONFIGURATION_FILTER);
    }

    private static Location getLocation(BundleContext context, String filter) {
        try {
            Collection<ServiceReference<Location>> references = context.getServiceReferences(Location.class, filter);
            return references.isEmpty() ? null : context.getService(references.iterator().next());
        } catch (InvalidSyntaxException e) {
            return null;
        }
    }
}
