/*
 * Tests the reading of bundles.info lines and licence lines against a fixed base URI and a plugins
 * map that ConfiguratorHelper builds. It also tests the choice of the latest plugin version.
 */
package org.talend.configurator.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.configurator.common.model.BundleInfo;
import org.talend.configurator.common.model.BundleName;

class SimpleConfiguratorUtilsTest {

    /**
     * The trailing '/' makes relative locations resolve under "product/". Without it, URI
     * resolution would replace the "product" segment.
     */
    private static final URI BASE = URI.create("file:/opt/product/");

    @Test
    void readsBundlesInfoSkippingCommentsAndResolvingRelativeLocations(@TempDir Path dir) throws Exception {
        File list = dir.resolve("bundles.info").toFile();
        // The "#version=1" comment and the blank line are skipped. The relative plugins path
        // resolves under BASE, and the absolute file: URI is kept as given.
        Files.writeString(list.toPath(), "#version=1\n\norg.a,1.0.0,plugins/org.a_1.0.0.jar,4,true\n"
                + "org.b,2.1.0,file:/elsewhere/org.b.jar,3,false\n");

        List<BundleInfo> bundles = SimpleConfiguratorUtils.readConfiguration(list.toURI().toURL(), BASE);

        assertEquals(List.of(new BundleInfo("org.a", "1.0.0", URI.create("file:/opt/product/plugins/org.a_1.0.0.jar"), 4, true),
                new BundleInfo("org.b", "2.1.0", URI.create("file:/elsewhere/org.b.jar"), 3, false)), bundles);
    }

    @Test
    void readsLicenceLinesWithAndWithoutVersionFromThePluginsFolder() throws Exception {
        // The map holds a jar, an unpacked folder "org.c_1.2.0.v2024" and a locale fragment. The
        // fragment's bundle name is "org.c.nl_fr", so it is never a candidate for "org.c".
        Map<String, BundleName> plugins = new ConfiguratorHelper()
                .buildBundleNameMap(Arrays.asList("org.c_1.0.0.jar", "org.c_1.2.0.v2024", "org.c.nl_fr_1.2.0.jar"));

        // A five-field licence line pins fields[1], "1.0.0", as the version. The third field,
        // "false", is not read.
        BundleInfo pinned = SimpleConfiguratorUtils.parseBundleInfoLine("org.c,1.0.0,false,4,true", BASE, true, plugins);
        // Without a version, 1.2.0.v2024 beats 1.0.0, and its qualifier is kept in the version.
        // The folder resolves without ".jar".
        BundleInfo latest = SimpleConfiguratorUtils.parseBundleInfoLine("org.c,true,5,false", BASE, true, plugins);
        // "org.d" has no candidates, so no file matches and the location is null instead of an
        // exception.
        BundleInfo missing = SimpleConfiguratorUtils.parseBundleInfoLine("org.d,false,4,true", BASE, true, plugins);

        assertEquals(new BundleInfo("org.c", "1.0.0", URI.create("file:/opt/product/plugins/org.c_1.0.0.jar"), 4, true), pinned);
        assertEquals(new BundleInfo("org.c", "1.2.0.v2024", URI.create("file:/opt/product/plugins/org.c_1.2.0.v2024"), 5, false),
                latest);
        assertNull(missing.getLocation());
    }

    @Test
    void latestPluginVersionIsZeroWhenNoNameHasOne() {
        // Versions are compared as OSGi numbers, so 1.10.0 beats 1.9.0 even though a string
        // comparison would rank it lower.
        assertEquals("1.10.0", SimpleConfiguratorUtils.getLatestPluginVersion(new String[] { "a_1.9.0.jar", "a_1.10.0.jar" }));
        // "a.jar" has no version. parseVersion(null) gives the empty version, which is not greater
        // than the starting one, so "0.0.0" stays.
        assertEquals("0.0.0", SimpleConfiguratorUtils.getLatestPluginVersion(new String[] { "a.jar" }));
    }
}
