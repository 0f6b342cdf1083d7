/*
 * Checks ConfiguratorHelper's plugin-name handling: cutting versions, splitting a splash path, and
 * mapping file names to bundle and symbolic names.
 */
package org.talend.configurator.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.configurator.common.model.BundleName;

class ConfiguratorHelperTest {

    @Test
    void cleanPluginNameDropsOnlyTheVersion() {
        // Only a trailing "_version" and ".jar" are cut. In "my_lib_1.0.0" the underscore before
        // "lib" stays, and a name without a version comes back unchanged.
        assertEquals("org.talend.foo", ConfiguratorHelper.getCleanPluginName("org.talend.foo_7.3.1.jar"));
        assertEquals("org.talend.my_lib", ConfiguratorHelper.getCleanPluginName("org.talend.my_lib_1.0.0"));
        assertEquals("org.talend.bar", ConfiguratorHelper.getCleanPluginName("org.talend.bar"));
    }

    @Test
    void splitPluginNameCutsASplashPath() {
        // The three parts are the prefix up to "plugins/", the plugin folder, and the rest. A path
        // with no plugin folder gives three empty strings.
        assertArrayEquals(new String[] { "platform:/base/plugins/", "org.talend.rcp_7.3.1", "/splash.bmp" },
                ConfiguratorHelper.splitPluginName("platform:/base/plugins/org.talend.rcp_7.3.1/splash.bmp"));
        assertArrayEquals(new String[] { "", "", "" }, ConfiguratorHelper.splitPluginName("splash.bmp"));
    }

    @Test
    void localeFragmentsGetTheirHostsSymbolicName() {
        // The map is keyed by file name. Both "nl_fr" and plain "nl" locale fragments keep their
        // own bundle name but take the host's symbolic name.
        Map<String, BundleName> map = new ConfiguratorHelper()
                .buildBundleNameMap(List.of("org.talend.foo.nl_fr_7.3.1.jar", "org.talend.foo.nl_7.3.1.jar", "org.talend.foo_7.3.1.jar"));

        assertEquals("org.talend.foo.nl_fr", map.get("org.talend.foo.nl_fr_7.3.1.jar").getBundleName());
        assertEquals("org.talend.foo", map.get("org.talend.foo.nl_fr_7.3.1.jar").getSymbolicName());
        assertEquals("org.talend.foo", map.get("org.talend.foo.nl_7.3.1.jar").getSymbolicName());
        assertEquals("org.talend.foo", map.get("org.talend.foo_7.3.1.jar").getSymbolicName());
    }
}
