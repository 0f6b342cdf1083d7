/*
 * Starts the product on a fresh configuration area and checks what the configurator and common
 * bundles do at start and afterwards. These are removing the reload marker, starting the bundles
 * listed in bundles.info, failing on an unreadable licence path, saving the JRE proxy selector and
 * deciding when every plugin must be reloaded. The configurator is reached as an OSGi service, and
 * its methods are called by reflection through Product.call. After each test the framework is
 * stopped and the licence path property is cleared.
 */
package org.talend.configurator.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

class ConfiguratorStartTest {

    /**
     * Service name under which the configurator is looked up with Product.service.
     */
    private static final String CONFIGURATOR = "org.talend.configurator.provisional.configurator.Configurator";

    @TempDir
    Path dir;

    @AfterEach
    void stop() throws Exception {
        Product.stop();
        // When this property is set before a start, it is part of the copy that Product.stop
        // restores, so it has to be removed explicitly.
        System.clearProperty("talend.licence.path");
    }

    @Test
    void windowModeWithoutLicenceRemovesTheReloadMarkerAndAppliesBundlesInfo() throws Exception {
        Path configuration = dir.resolve("configuration");
        // This first start only creates the common bundle's data area, so a marker file can be
        // placed in it.
        BundleContext context = Product.start(configuration, "");
        File marker = Product.bundle(context, "org.talend.configurator.common").getDataFile("talend.licence.date");
        // The marker is planted between two starts on the same configuration area, so the second
        // start finds it.
        assertTrue(marker.createNewFile());
        Product.stop();

        // The restart on the same area lists one extra bundle in bundles.info; after it the marker
        // must be gone and the listed bundle must be active.
        context = Product.start(configuration, "", Product.testBundle(dir, "test.listed"));

        assertFalse(marker.exists());
        assertEquals(Bundle.ACTIVE, Product.bundle(context, "test.listed").getState());
        assertEquals(Bundle.ACTIVE, Product.bundle(context, "org.talend.configurator").getState());
    }

    @Test
    void aLicencePathThatIsADirectoryFailsTheStart() throws Exception {
        // The temporary directory itself is given as the licence path: it exists but cannot be
        // read as a file.
        BundleContext context = Product.start(dir.resolve("configuration"), "-talend.licence.path " + dir);

        Bundle configurator = Product.bundle(context, "org.talend.configurator");
        assertEquals(Bundle.RESOLVED, configurator.getState());
        // Starting the configurator by hand repeats the failure, which the framework wraps in a
        // BundleException whose cause is an IOException that names the path.
        BundleException failure = assertThrows(BundleException.class, configurator::start);
        assertInstanceOf(IOException.class, failure.getCause());
        assertTrue(failure.getCause().getMessage().contains(dir.toString()));
    }

    @Test
    void commonStartKeepsTheJreProxySelectorWithAndWithoutALicence() throws Exception {
        // Removed first, so the assertion proves that this start stored the selector, not an
        // earlier one.
        System.getProperties().remove("SYS_JRE_PROXY_SELECTOR");
        Product.start(dir.resolve("configuration"), "");
        assertSame(ProxySelector.getDefault(), System.getProperties().get("SYS_JRE_PROXY_SELECTOR"));
        Product.stop();

        System.getProperties().remove("SYS_JRE_PROXY_SELECTOR");
        // A file the licence object refuses; even so, the common bundle must store the selector
        // and reach ACTIVE.
        Path licence = Files.writeString(dir.resolve("licence"), "refused");
        // A second configuration area keeps this start apart from the first one's data.
        BundleContext context = Product.start(dir.resolve("configuration2"), "-talend.licence.path " + licence);
        assertSame(ProxySelector.getDefault(), System.getProperties().get("SYS_JRE_PROXY_SELECTOR"));
        assertEquals(Bundle.ACTIVE, Product.bundle(context, "org.talend.configurator.common").getState());
    }

    @Test
    void theConfiguratorServiceAppliesAnotherList() throws Exception {
        BundleContext context = Product.start(dir.resolve("configuration"), "");
        Object configurator = Product.service(context, CONFIGURATOR);
        // Writes the new bundle's bundles.info line to a separate file and passes its URL, so the
        // configurator applies a list other than the one in the configuration area.
        URL list = Files.write(dir.resolve("other.info"), Product.testBundle(dir, "test.other").getBytes()).toUri().toURL();

        Product.call(configurator, "applyConfiguration", list);

        assertEquals(Bundle.ACTIVE, Product.bundle(context, "test.other").getState());
        // The configurator must then report that URL as the list in use.
        assertEquals(list, Product.call(configurator, "getUrlInUse"));
    }

    @Test
    void reloadIsDecidedByMarkerLicenceBackupAndCommandLine() throws Exception {
        Path licence = Files.writeString(dir.resolve("licence"), "A");
        // Set as a system property before the start, so the start and the later calls see the same
        // licence file.
        System.setProperty("talend.licence.path", licence.toString());
        BundleContext context = Product.start(dir.resolve("configuration"), "");
        Object configurator = Product.service(context, CONFIGURATOR);
        Bundle common = Product.bundle(context, "org.talend.configurator.common");
        File marker = common.getDataFile("talend.licence.date");
        File backup = common.getDataFile("talend.licence.backup");
        // One minute back, so the licence can be made older or newer than the marker.
        long past = System.currentTimeMillis() - 60_000;

        assertFalse(marker.exists());
        // Without a marker a reload is asked for, and the backup then holds the licence content
        // "A".
        assertEquals(true, Product.call(configurator, "shouldReloadAllPlugins"), "no marker");
        assertEquals("A", Files.readString(backup.toPath()));
        // Ages the licence before the marker is created, so the marker is the newer file.
        licence.toFile().setLastModified(past);
        marker.createNewFile();
        assertEquals(false, Product.call(configurator, "shouldReloadAllPlugins"), "unchanged licence, equal backup");

        // A licence modified after the marker asks for a reload again.
        licence.toFile().setLastModified(System.currentTimeMillis() + 60_000);
        assertEquals(true, Product.call(configurator, "shouldReloadAllPlugins"), "licence newer than the marker");
        licence.toFile().setLastModified(past);
        // Even with an older licence, a backup whose content differs from the licence asks for a
        // reload.
        Files.writeString(backup.toPath(), "B");
        assertEquals(true, Product.call(configurator, "shouldReloadAllPlugins"), "different backup");
        assertTrue(backup.delete());
        assertEquals(true, Product.call(configurator, "shouldReloadAllPlugins"), "missing backup");

        // The -talendReload true argument, read from eclipse.commands, must ask for a reload as
        // well.
        System.setProperty("eclipse.commands", "-talendReload true");
        assertEquals(true, Product.call(configurator, "shouldReloadAllPlugins"), "-talendReload true");
    }
}
