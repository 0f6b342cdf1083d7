/*
 * Calls utility classes of the common bundle inside the running framework and checks what they
 * read and write on disk. The files involved are config.ini, the patches folder, the last start
 * info, the licence checksum, signature files and the connections properties. Each test gets a
 * freshly started product on its own configuration area. Classes are loaded through the bundles,
 * so they run as they do in the product. The patches folder lies in the shared product directory,
 * not the temporary one, so it is emptied and removed after each test.
 */
package org.talend.configurator.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The library calls that other bundles make on the common bundle, in the running product.
 */
class LibraryTest {

    /**
     * Package prefix to which the simple class names are appended.
     */
    private static final String UTILS = "org.talend.configurator.common.utils.";

    @TempDir
    Path dir;

    /**
     * Set anew before each test by start.
     */
    private BundleContext context;

    private Bundle common;

    @BeforeEach
    void start() throws Exception {
        context = Product.start(dir.resolve("configuration"), "");
        common = Product.bundle(context, "org.talend.configurator.common");
    }

    @AfterEach
    void stop() throws Exception {
        Product.stop();
        // The detector test writes into the product folder, which outlives the test; files go
        // first because File.delete fails on a non-empty directory.
        File patches = Product.DIR.resolve("patches").toFile();
        File[] files = patches.listFiles();
        // listFiles gives null when the folder does not exist, and the loop condition covers that.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        patches.delete();
    }

    /**
     * Builds a new instance through the no-argument constructor, made accessible in case it is not
     * public, so the test does not share state with an instance the product already holds.
     */
    private Object fresh(String className) throws Exception {
        Constructor<?> constructor = common.loadClass(UTILS + className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private String decode(String hex) throws Exception {
        // Calls the static decode method of the bundle's Utils.
        return (String) Product.call(common.loadClass(UTILS + "Utils"), "decode", hex);
    }

    private static String base64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether this process holds the file open (Linux).
     */
    private static boolean isOpen(Path file) throws IOException {
        // Resolves links first, because the entries under /proc/self/fd point at real paths.
        Path real = file.toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (real.equals(Files.readSymbolicLink(fd))) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                    // not open any more
                }
            }
        }
        return false;
    }

    @Test
    void configIniGetsTheKeyAndAMissingOneIsLeftAlone() throws Exception {
        Class<?> utils = common.loadClass(UTILS + "Utils");
        // The value written is read back through readTalendArgs from the config.ini of this
        // configuration area.
        Product.call(utils, "updateConfigIni", "example.key", "42", false);
        assertEquals("42", Product.call(utils, "readTalendArgs", "example.key"));

        // Deleting the copied config.ini checks that an update does not create the file again.
        Files.delete(dir.resolve("configuration").resolve("config.ini"));
        Product.call(utils, "updateConfigIni", "example.key", "43", false);
        assertEquals(null, Product.call(utils, "readTalendArgs", "example.key"), "no file is made");
    }

    @Test
    void thePatchesFolderDetectorSeesNewFilesUntilRefreshed() throws Exception {
        Object detector = fresh("PatchesFolderDetector");
        Path patches = Product.DIR.resolve("patches");

        // A new detector on a missing folder reports nothing to check.
        assertEquals(false, Product.call(detector, "hasFileToBeChecked"), "no folder");
        Files.createDirectories(patches);
        Files.writeString(patches.resolve("info.cache"), "");
        // info.cache alone does not count as a file to check.
        assertEquals(false, Product.call(detector, "hasFileToBeChecked"), "only info.cache");
        Files.writeString(patches.resolve("patch_1.zip"), "");
        assertEquals(true, Product.call(detector, "hasFileToBeChecked"), "a new file");
        // Refresh records the current files as checked, so the same zip no longer reports.
        Product.call(detector, "refreshCheckedFiles");
        assertEquals(false, Product.call(detector, "hasFileToBeChecked"), "after refresh");
    }

    @Test
    void lastStartInfoIsReadBackByANewInstance() throws Exception {
        Object saved = fresh("LastStartInfo");
        Product.call(saved, "setCustomizedLicensePath", "/licences/mine");
        Product.call(saved, "save");

        // A second instance returns the saved value, so save must have written it where a new
        // instance reads it from.
        assertEquals("/licences/mine", Product.call(fresh("LastStartInfo"), "getCustomizedLicensePath"));
    }

    @Test
    void theLicenceCrcCheckTellsAnUnchangedLicence() throws Exception {
        Path licence = Files.writeString(dir.resolve("licence"), "first");
        System.setProperty("talend.licence.path", licence.toString());
        // TmpUtil lives in the configurator bundle, not the common one, so it is loaded through
        // that bundle.
        Object tmpUtil = Product.bundle(context, "org.talend.configurator").loadClass("org.talend.configurator.utils.TmpUtil")
                .getConstructor().newInstance();

        // The first call has no stored checksum to compare with and gives false; the second, on
        // the same content, gives true; changed content gives false again.
        assertEquals(false, Product.call(tmpUtil, "checkObjectCRC"), "first check");
        assertEquals(true, Product.call(tmpUtil, "checkObjectCRC"), "unchanged");
        Files.writeString(licence, "second");
        assertEquals(false, Product.call(tmpUtil, "checkObjectCRC"), "changed");
    }

    @Test
    void aSignatureMatchesItsFileOnly() throws Exception {
        // A new RSA key pair on each run; the signature is written Base64-encoded beside the file
        // with a .sig suffix.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Path file = Files.writeString(dir.resolve("extra_feature.index"), "{}");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(Files.readAllBytes(file));
        Files.writeString(dir.resolve("extra_feature.index.sig"), Base64.getEncoder().encodeToString(signature.sign()));
        Class<?> verifier = common.loadClass(UTILS + "SignatureVerifierUtil");

        // With the original content the call returns without throwing.
        Product.call(verifier, "verifySignature", file.toFile(), keys.getPublic());
        Files.writeString(file, "{\"changed\":true}");
        // After the content changes, the reflective call wraps the verifier's IOException in an
        // InvocationTargetException.
        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
                () -> Product.call(verifier, "verifySignature", file.toFile(), keys.getPublic()));
        assertInstanceOf(IOException.class, failure.getCause());
    }

    @Test
    void theLastConnectionIsLocalUnlessARemoteEntryNamesIt() throws Exception {
        Class<?> utils = common.loadClass(UTILS + "Utils");
        // The file name and the property keys come from Utils.decode, so the test writes exactly
        // the names the product reads.
        Path connections = dir.resolve("configuration").resolve(decode("636F6E6E656374696F6E5F757365722E70726F70657274696573"));
        String users = decode("636F6E6E656374696F6E2E7573657273");
        String last = decode("636F6E6E656374696F6E2E6C617374436F6E6E656374696F6E");
        String local = decode("6C6F63616C");

        // Without the file, the connection counts as local.
        assertEquals(true, Product.call(utils, "isLocal"), "no file");
        // Values are Base64-encoded: the users key lists u1, the last-connection key names c1, and
        // u1's entry joins a type, c1 and a further field with "#".
        Files.writeString(connections, users + "=" + base64("u1") + "\n" + last + "=" + base64("c1") + "\nu1=" + base64(local + "#c1#x"));
        assertEquals(true, Product.call(utils, "isLocal"), "a local last connection");
        // Only the type part changes, to remote, which turns the answer to false.
        Files.writeString(connections, users + "=" + base64("u1") + "\n" + last + "=" + base64("c1") + "\nu1=" + base64("remote#c1#x"));
        assertEquals(false, Product.call(utils, "isLocal"), "a remote last connection");
        // Checked through the Linux descriptors: reading the connections must not leave the file
        // open.
        assertFalse(isOpen(connections), "the file is closed");
    }
}
