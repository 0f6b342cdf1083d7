/*
 * Static helpers that a configurator bundle uses to find its install, configuration and object
 * files through its own OSGi bundle context, to read and rewrite config.ini as Properties, and to
 * inspect the launch arguments. The location methods mostly start from getCurrentBundleContext, so
 * they work only while this class's bundle is active. getObjectFile takes a path from the command
 * line first, then a system property, then a default whose folder depends on isSharedStudioMode.
 * One object read from that file is cached in shared static fields under a lock, and it is
 * reloaded when the resolved path changes. File and key names given as hex are turned into strings
 * by decode before use.
 */
package org.talend.configurator.common.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.config.TalendCommandLineParser;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.configurator.common.model.BundleInfo;
import org.talend.signon.util.EquinoxUtils;
import org.talend.signon.util.URIUtil;

public class Utils {

    /**
     * Used by checkFullUrl both to test whether an absolute path already begins with '/' and to
     * add that slash when it does not.
     */
    private static final String PATH_SEP = "/";

    /**
     * System property that getObjectFile reads when the command-line argument below is absent.
     */
    public static final String TALEND_LICENCE_PATH = "talend.licence.path";

    /**
     * Command-line argument that getObjectFile checks before the system property.
     */
    public static final String ARG_TALEND_LICENCE_PATH = "-talend.licence.path"; //$NON-NLS-1$

    public static final String ARG_TALEND_BUNDLES_CLEANED = "-talend.studio.bundles.cleaned"; //$NON-NLS-1$

    public static final String PROP_TALEND_BUNDLES_DO_CLEAN = "-talend.studio.bundles.doclean"; //$NON-NLS-1$

    public static final String TALEND_RELOAD_COMMAND = "-talendReload"; //$NON-NLS-1$

    /**
     * The cached object and the file it was read from, talendObjectFile below, form a pair. Both
     * are set or cleared together, only inside talendObjectLock.
     */
    private static TalendObject talendObject;

    private static File talendObjectFile;

    /**
     * Guards the cached object and its file in getTalendObject, so a caller never sees one field
     * updated without the other.
     */
    private final static Object talendObjectLock = new Object();

    /**
     * Filled once by the static block below. getAllTalendArgs exposes it only as a read-only view.
     */
    private static final Set<String> TALEND_ARGS = new HashSet<>();

    static {
        TALEND_ARGS.add(ARG_TALEND_BUNDLES_CLEANED);
        TALEND_ARGS.add(PROP_TALEND_BUNDLES_DO_CLEAN);
        TALEND_ARGS.add(TALEND_RELOAD_COMMAND);
    }

    /**
     * Exact, case-sensitive match against the three arguments registered in the static block; a
     * null arg gives false.
     */
    public static boolean containsTalendArg(String arg) {
        return TALEND_ARGS.contains(arg);
    }

    public static Set<String> getAllTalendArgs() {
        return Collections.unmodifiableSet(TALEND_ARGS);
    }

    /**
     * Loads config.ini, changes one key, then rewrites the whole file with Properties.store.
     * Original comments and key order are not kept. A failed write is only printed and the change
     * is lost, and a missing or unreadable file is left as it is.
     */
    public static void updateConfigIni(String name, String content, boolean isRemove) {
        // getConfigSettings returns null when config.ini is missing, unreadable or its path cannot
        // be built, so nothing is written in those cases.
        Properties p = getConfigSettings();
        if (p == null) {
            return;
        }
        if (isRemove) {
            p.remove(name);
        } else {
            // content must not be null here, because Properties rejects null values.
            p.put(name, content);
        }

        try {
            // This is the same file that getConfigSettings read. It is truncated and rewritten,
            // and store adds a comment line "updated <name>" and a timestamp line.
            File f = Utils.getConfigFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                p.store(fos, "updated " + name); //$NON-NLS-1$
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a cached object, returns whether its "products" JSON section has a "productAcronym"
     * key. Without one, it falls back to the eclipse.product system property: false for the two
     * listed product ids, true for any other id. Any exception is printed and gives true.
     */
    public static boolean isPoweredByTalend() {
        try {
            TalendObject lic = Utils.getTalendObject();
            if (lic == null) {
                String eclipseProduct = System.getProperty("eclipse.product");
                if (eclipseProduct != null) {
                    if (eclipseProduct.equals("org.talend.rcp.branding.jetl.product")
                            || eclipseProduct.equals("org.talend.rcp.branding.jetl.bigdata.product")) {
                        return false;
                    }
                    return true;
                }
            }
            // getJSONObject throws when there is no "products" section, and the catch below then
            // turns that into true.
            return lic.getProperties().getJSONObject("products").has("productAcronym");//$NON-NLS-1$
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns null both when the key is absent and when config.ini cannot be loaded, so callers
     * cannot tell the two apart.
     */
    public static String readTalendArgs(String key) {
        Properties p = getConfigSettings();
        if (p != null) {
            return p.getProperty(key);
        }
        return null;
    }

    public static boolean isWindows() {
        // Prefix test on os.name: a value such as "Windows 10" matches, while "Linux" or "Mac OS
        // X" do not.
        return System.getProperty("os.name").startsWith("Windows");//$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * URLs whose protocol does not end in "file" are returned as they are. For file URLs, the path
     * must be absolute; a path that does not start with '/' is rebuilt as a file URL with a
     * leading slash.
     */
    public static URL checkFullUrl(URL url, String urlName) throws IllegalArgumentException {
        if (url == null) {
            throw new IllegalArgumentException(urlName + " is null"); //$NON-NLS-1$
        }

        if (!url.getProtocol().endsWith("file")) { //$NON-NLS-1$
            return url; // ok, it is not a file
        }
        File file = new File(url.getFile());
        if (!file.isAbsolute()) {
            throw new IllegalArgumentException(urlName + "(" + url + ") does not have absolute path"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (file.getAbsolutePath().startsWith(PATH_SEP)) {
            return url; // it is absolute
        } else {
            try {
                // Example: the Windows path C:\a\b becomes "/C:\a\b", and getUrl swaps the
                // separators to give file:/C:/a/b.
                return Utils.getUrl("file", null, PATH_SEP + file.getAbsolutePath()); //$NON-NLS-1$
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(urlName + "(file:/" + file.getAbsolutePath() + //$NON-NLS-1$ 
                        ") is not fully quallified"); //$NON-NLS-1$ 
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty. The first
     * failure throws IOException and leaves the remaining entries in place. A path that does not
     * exist has a null child list and a failing delete, so it also throws.
     */
    public static void deleteDir(File file) throws IOException {
        if (file.isFile()) {
            if (!file.delete()) {
                throw new IOException("Fail to delete File(" + file.getAbsolutePath() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        }

        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteDir(children[i]);
        }
        if (!file.delete()) {
            throw new IOException("Fail to delete Dir(" + file.getAbsolutePath() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Every element must be a BundleInfo, or toArray throws ArrayStoreException. A null list gives
     * an empty array.
     */
    public static BundleInfo[] getBundleInfosFromList(List list) {
        if (list == null) {
            return new BundleInfo[0];
        }
        BundleInfo[] ret = new BundleInfo[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * use '/' as file path separator and convert to URL by java.net.URL.
     * 
     * @param protocol
     * @param host
     * @param file
     * @return
     * @throws MalformedURLException
     */
    public static URL getUrl(String protocol, String host, String file) throws MalformedURLException {
        // replace the windows file.separator by '/'
        String newFile = replaceAll(file, File.separator, "/"); //$NON-NLS-1$

        // On systems whose separator is already '/', replaceAll leaves the path unchanged.
        return new URL(protocol, host, newFile);
    }

    /**
     * Removes every trailing ch, not just one: "a//" with '/' gives "a", and a string made only of
     * ch gives "".
     */
    public static String removeLastCh(String target, char ch) {
        while (!target.isEmpty() && target.charAt(target.length() - 1) == ch) {
            target = target.substring(0, target.length() - 1);
        }
        return target;
    }

    /**
     * Literal replacement that searches again from the start after each change. For the loop to
     * end, oldSt must not be empty and newSt must not contain oldSt. Example: ("a\b\c", "\", "/")
     * gives "a/b/c".
     */
    public static String replaceAll(String st, String oldSt, String newSt) {
        int index = -1;
        while ((index = st.indexOf(oldSt)) != -1) {
            st = st.substring(0, index) + newSt + st.substring(index + oldSt.length());
        }
        return st;
    }

    /**
     * Builds a prefix from method and obj: "[method](ClassName)", either part alone, or nothing
     * when both are null. Levels 1 to 4 map to DEBUG, INFO, WARNING and ERROR; any other level
     * prints "[null]".
     */
    public static void log(int level, Object obj, String method, String message, Throwable e) {
        String msg = ""; //$NON-NLS-1$
        if (method == null) {
            if (obj != null) {
                msg = "(" + obj.getClass().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            if (obj == null) {
                msg = "[" + method + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                msg = "[" + method + "]" + "(" + obj.getClass().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        msg += message;

        String levelSt = null;
        if (level == 1) {
            levelSt = "DEBUG"; //$NON-NLS-1$
        } else if (level == 2) {
            levelSt = "INFO"; //$NON-NLS-1$
        } else if (level == 3) {
            levelSt = "WARNING"; //$NON-NLS-1$
        } else if (level == 4) {
            levelSt = "ERROR"; //$NON-NLS-1$
        }
        // Example: level 3, method "run", obj a String and message "x" print
        // "[WARNING][run](java.lang.String)x" to standard error.
        System.err.println("[" + levelSt + "]" + msg); //$NON-NLS-1$ //$NON-NLS-2$
        if (e != null) {
            e.printStackTrace();
        }
    }

    /*
     * The "file:" procotol can have
     * 1. no host and absolute path, e.g. file:/d:\name.
     * 2. no host and relative path, e.g. file:xx/yy/zz
     * 3. localhost and absolute path, file://localhost/d:\name.
     * Absolute file specs are therefore built through java.io.File instead of java.net.URL.
     */
    public static URL buildURL(String spec) throws MalformedURLException {
        if (spec == null) {
            throw new NullPointerException("URL spec is null."); //$NON-NLS-1$
        }
        if (spec.startsWith("file:")) { //$NON-NLS-1$
            File file = new File(spec.substring("file:".length())); //$NON-NLS-1$
            // A remainder that is not absolute, such as "xx/yy", falls through to new URL(spec)
            // below.
            if (file.isAbsolute()) {
                return file.toURL();
            }
        }
        return new URL(spec);
    }

    /**
     * A character's index in this string is its digit value, so only digits and upper-case A to F
     * are looked up.
     */
    private static final String HEX_STRING = "0123456789ABCDEF"; //$NON-NLS-1$

    /**
     * Turns each pair of hex digits into one byte, then builds a String from the bytes using the
     * platform default charset. Null input gives null.
     */
    public static String decode(String bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);

        for (int i = 0; i < bytes.length(); i += 2) {
            // Example: for "1F", '1' has index 1 and 1 << 4 = 16; 'F' has index 15; 16 | 15 = 31.
            baos.write((HEX_STRING.indexOf(bytes.charAt(i)) << 4 | HEX_STRING.indexOf(bytes.charAt(i + 1))));
        }

        return new String(baos.toByteArray());
    }

    /**
     * Puts a backslash before every colon, so "C:/x" becomes "C\:/x". This matches the escape the
     * properties format uses for ':'.
     */
    public static String toEncodeString(String url) {
        return url.replace(":", "\\:"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * 
     * get talend object and reload it if the object file has changed.
     * 
     * @return
     * @throws Exception
     */
    public static TalendObject getTalendObject() throws Exception {
        // Holding the lock for the whole check-and-load stops two callers from loading at once. It
        // also stops them from returning an object that belongs to a different file.
        synchronized (talendObjectLock) {
            // check if needed to reload object file.

            boolean needReload = false;

            if (talendObject == null || talendObjectFile == null) {
                needReload = true;
            } else {
                // Only the resolved path is compared. The file's contents and timestamp are not
                // checked, so the object is reloaded only when getObjectFile points somewhere
                // else.
                File objFile = Utils.getObjectFile();
                if (!talendObjectFile.equals(objFile)) {
                    needReload = true;
                }
            }

            if (needReload) {

                File objFile = Utils.getObjectFile();
                if (objFile != null && objFile.exists()) {
                    // If the constructor throws, the exception propagates and the previous cache
                    // pair stays as it was, since neither field has been assigned yet.
                    talendObject = new TalendObject(objFile);
                    talendObjectFile = objFile;
                } else {
                    // Clearing both fields makes the next call try to load again.
                    talendObjectFile = null;
                    talendObject = null;
                }
            }

            return talendObject;
        }
    }

    /**
     * 
     * the path given on the command line or as system property, otherwise the default object file (in the
     * configuration folder in shared mode, in the studio folder otherwise).
     * 
     * @return
     */
    public static File getObjectFile() {

        // Priority order: the command-line argument, then the system property, then
        // getDefaultObjectFile.
        String commandLicensePath = TalendCommandLineParser.getEclipseCommandProperty(ARG_TALEND_LICENCE_PATH);

        String configLicencePath = null;
        if (commandLicensePath != null) {
            configLicencePath = commandLicensePath;
        } else {
            configLicencePath = System.getProperty(TALEND_LICENCE_PATH);
        }

        File licenseFile = null;

        // Blank values, such as "  ", count as absent and fall back to the default file.
        if (StringUtils.isNotBlank(configLicencePath)) {
            licenseFile = new File(configLicencePath);
        } else {
            licenseFile = getDefaultObjectFile();
        }

        return licenseFile;
    }

    public static File getDefaultObjectFile() {

        File objFile = null;

        // Shared mode looks in the configuration folder; otherwise the install folder is used.
        if (isSharedStudioMode()) {
            objFile = getSharedUserObjectFile();
        } else {
            objFile = getStudioFolderObjectFile();
        }

        return objFile;
    }

    public static File getStudioFolderObjectFile() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        URI installLocationURI = EquinoxUtils.getInstallLocationURI(currentConfiguratorContext);
        // The install location URI is turned into a directory, and the hex-decoded file name is
        // resolved inside it.
        File objFile = new File(URIUtil.toFile(installLocationURI), decode("6C6963656E7365")); //$NON-NLS-1$
        return objFile;
    }

    /**
     * Returns null when the configuration folder cannot be resolved, so getObjectFile may return
     * null too.
     */
    private static File getSharedUserObjectFile() {
        File configFolder = getConfigurationFolder();
        if (configFolder != null) {
            File objFile = new File(getConfigurationFolder(), decode("6C6963656E7365")); //$NON-NLS-1$
            return objFile;
        } else {
            return null;
        }
    }

    /**
     * shared mode unless the configuration folder lies directly in the studio folder.
     * 
     * @return
     */
    public static boolean isSharedStudioMode() {
        // Not shared only when the configuration folder's parent has the same absolute path as the
        // install root. Example: install /opt/s with config /opt/s/configuration gives false,
        // while config /home/u/conf gives true. Any null location also gives true.
        File configFolder = getConfigurationFolder();
        File studioFolder = getProductRootFolder();
        if (configFolder != null && studioFolder != null && configFolder.getParentFile() != null
                && configFolder.getParentFile().getAbsolutePath().equals(studioFolder.getAbsolutePath())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The object is built from content before anything is written, so if construction throws, no
     * file changes. The content then goes to the default file (ignoring any path override), then
     * to the backup in the bundle data area, and the object is passed on to
     * ConfiguratorHelper.updateConfigIni.
     */
    public static TalendObject storeLicenseAndUpdateConfig(String content) throws IOException {
        File licenseFile = getDefaultObjectFile();
        TalendObject newLicense = new TalendObject(content);
        storeLicenseFile(licenseFile, content);
        refreshLicenseBackupFile(content);
        ConfiguratorHelper.updateConfigIni(newLicense);

        return newLicense;
    }

    public static File getConfigFile() throws URISyntaxException {
        // Resolves the hex-decoded file name inside the configuration folder.
        File iniFile = new File(getConfigurationFolder(), decode("636F6E6669672E696E69")); //$NON-NLS-1$
        return iniFile;
    }

    public static File getConfigurationFolder() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        URL url = EquinoxUtils.getConfigLocation(currentConfiguratorContext).getURL();
        try {
            // Returns null when the configuration URL cannot be turned into a URI, so callers must
            // allow for a null folder.
            return URIUtil.toFile(URIUtil.toURI(url));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static File getEclipseProductFile() throws URISyntaxException {
        // Read by getVersion here and by VersionUtils.getInternalVersion, both of which take its
        // "version" key.
        File objFile = new File(getProductRootFolder(), ".eclipseproduct"); //$NON-NLS-1$
        return objFile;
    }

    public static File getProductRootFolder() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        URI installLocationURI = EquinoxUtils.getInstallLocationURI(currentConfiguratorContext);
        return URIUtil.toFile(installLocationURI);
    }

    public static File getProductConfigurationFolder() {
        // A fixed "configuration" folder under the install root; it need not match
        // getConfigurationFolder.
        return new File(getProductRootFolder(), "configuration");//$NON-NLS-1$
    }

    /**
     * Starts from this bundle's Bundle-Version header and replaces it with a non-empty "version"
     * from .eclipseproduct. Read errors are ignored, so the header value remains. Unlike
     * VersionUtils.getInternalVersion, nothing is cached here.
     */
    public static String getVersion() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        String v = null;
        if (currentConfiguratorContext != null && (v == null || "".equals(v.trim()))) { //$NON-NLS-1$
            Bundle bundle = currentConfiguratorContext.getBundle();
            Dictionary headers = bundle.getHeaders();
            v = (String) headers.get("Bundle-Version"); //$NON-NLS-1$
        }

        FileInputStream in = null;
        try {
            File eclipseProductFile = getEclipseProductFile();
            if (eclipseProductFile != null && eclipseProductFile.exists()) {
                Properties p = new Properties();
                in = new FileInputStream(eclipseProductFile);
                p.load(in);
                String version = p.getProperty("version"); //$NON-NLS-1$
                if (version != null && !"".equals(version)) { //$NON-NLS-1$
                    v = version;
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return v;
    }

    /**
     * Each call loads a new Properties from disk. Failures are logged and give null.
     */
    public static Properties getConfigSettings() {
        File iniFile = null;
        try {
            iniFile = Utils.getConfigFile();
        } catch (URISyntaxException e1) {
            LogUtil.log(e1);
        }

        if (iniFile != null && iniFile.exists()) {
            Properties p = new Properties();
            try (FileInputStream fin = new FileInputStream(iniFile)) {
                p.load(fin);
                return p;
            } catch (IOException e) {
                LogUtil.log(e);
            }
        }
        return null;
    }

    public static String getFileCRCCode(File file) throws Exception {
        try (FileInputStream fileinputstream = new FileInputStream(file)) {
            return getCRCCode(fileinputstream);
        }
    }

    /**
     * Reads one byte at a time until end of stream, and each read updates the CRC; the caller owns
     * and closes the stream. The hex has no leading zeros, so a value of 0x0ABC gives "abc".
     */
    public static String getCRCCode(InputStream is) throws Exception {
        CRC32 crc32 = new CRC32();
        CheckedInputStream checkedinputstream = new CheckedInputStream(is, crc32);
        while (checkedinputstream.read() != -1) {
            // do nothing...
        }

        return Long.toHexString(crc32.getValue());

    }

    /**
     * Reads a properties file from the configuration folder whose values are decrypted on lookup.
     * Returns false only when the user list and the last connection are both present and some
     * user's entry meets the test below. Every other case gives true, including a missing file or
     * an IOException.
     */
    public static boolean isLocal() {
        try {
            File file = new File(getConfigurationFolder(), decode("636F6E6E656374696F6E5F757365722E70726F70657274696573")); //$NON-NLS-1$
            if (file.exists()) {
                Properties p = new Properties() {

                    private static final long serialVersionUID = 3054564620667792417L;

                    // Every lookup decrypts the stored value, and any decryption failure reads as
                    // null. Because of that, a key that is present but cannot be decrypted behaves
                    // like one that is missing.
                    @Override
                    public String getProperty(String key) {
                        try {
                            return EncryptionHelper.newInstance().decrypt(super.getProperty(key));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                };
                try (FileInputStream fis = new FileInputStream(file)) {
                    p.load(fis);
                }
                String userString = p.getProperty(decode("636F6E6E656374696F6E2E7573657273")); //$NON-NLS-1$
                if (userString != null) {
                    // User names are separated by '|'. split takes a regex, so the bar has to be
                    // escaped.
                    String[] users = userString.split("\\|"); //$NON-NLS-1$
                    String lastConnection = p.getProperty(decode("636F6E6E656374696F6E2E6C617374436F6E6E656374696F6E")); //$NON-NLS-1$
                    if (lastConnection != null) {
                        for (String name : users) {

                            String connection = p.getProperty(name);
                            if (connection != null) {
                                // A limit of -1 keeps trailing empty fields, so "a#b#" gives three
                                // parts. Example: "x#c1#y" with last connection "c1", where x is
                                // not the decoded constant, returns false.
                                String[] parts = connection.split("#", -1);//$NON-NLS-1$
                                if (parts.length > 2 && !parts[0].equals(decode("6C6F63616C")) && lastConnection.equals(parts[1])) { //$NON-NLS-1$
                                    return false;
                                }
                            }

                        }
                        return true;
                    }
                    return true;
                }
                return true;
            } else {
                return true;
            }
        } catch (IOException e) {
            return true;
        }
    }

    public static final String LAST_LICENCE_DATE_FILE_NAME = "talend.licence.date";

    public static File getLicenseDateFile() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        // The file lives in this bundle's private data area.
        File lastLicenseDateFile = currentConfiguratorContext.getDataFile(LAST_LICENCE_DATE_FILE_NAME);
        return lastLicenseDateFile;
    }

    /**
     * Returns an empty string when the object file does not exist or no manager is available.
     */
    public static String getExpiredDate() {
        String expiredDate = ""; //$NON-NLS-1$
        File objFile = Utils.getObjectFile();
        if (objFile.exists()) {
            TalendConfiguratorManager manager = ConfiguratorHelper.getManager();
            if (manager != null) {
                expiredDate = manager.getDateValue();
            }
        }
        return expiredDate;
    }

    public static void removeLicenseDateFile() {
        File licenseDateFile = getLicenseDateFile();
        if (licenseDateFile.exists()) {
            // The result of delete is ignored, so a failed removal goes unnoticed.
            licenseDateFile.delete();
        }
    }

    public static final String LAST_LICENCE_BACKUP_FILE_NAME = "talend.licence.backup";

    public static File getLicenseBackupFile() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        File lastLicenseDateFile = currentConfiguratorContext.getDataFile(LAST_LICENCE_BACKUP_FILE_NAME);
        return lastLicenseDateFile;
    }

    /**
     * Writes the given content over the backup file in the bundle data area.
     */
    public static void refreshLicenseBackupFile(String newLicense) throws IOException {
        File licenseBackupFile = getLicenseBackupFile();
        storeLicenseFile(licenseBackupFile, newLicense);
    }

    /**
     * Replaces the whole file with the content, encoded in the platform default charset. A null
     * file or null content does nothing. FileOutputStream creates the file anyway, so
     * createNewFile only matters for its own side effects.
     */
    public static void storeLicenseFile(File licenseFile, String fileContent) throws IOException {
        if (licenseFile != null && fileContent != null) {
            if (!licenseFile.exists()) {
                licenseFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(licenseFile);
            byte[] data = fileContent.getBytes();
            fos.write(data);
            fos.close();
        }
    }

    /**
     * Returns only the first line, or null for an empty file. Any exception is rethrown after both
     * streams are closed.
     */
    public static String readLicenseFileContent(File file) throws Exception {
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        String content = null;
        try {
            fileInputStream = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            content = bufferedReader.readLine();
        } catch (Exception e) {
            throw e;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();

                } catch (IOException e2) {
                    // nothing to do
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return content;
    }

    public static boolean isTalendDebug() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        if (currentConfiguratorContext != null) {
            // The whole launch command line is searched as one string, so the hex-decoded flag
            // matches anywhere in it.
            String commands = currentConfiguratorContext.getProperty("eclipse.commands"); //$NON-NLS-1$
            if (commands != null) {
                if (commands.contains(decode("2D2D6465627567436F6E666967"))) {//$NON-NLS-1$
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isHeadless() {
        boolean isCommandLine = isCommandLine();
        boolean isTalendMigration = isTalendMigration();

        // Headless means either the command-line application or the migration application is being
        // launched.
        if (isCommandLine || isTalendMigration) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCommandLine() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        if (currentConfiguratorContext != null) {
            String commands = currentConfiguratorContext.getProperty("eclipse.commands"); //$NON-NLS-1$
            if (commands != null) {
                // Both tokens are matched as substrings anywhere in the command line; they do not
                // have to be adjacent.
                if (commands.contains("-application") && commands.contains(decode("6F72672E74616C656E642E636F6D6D616E646C696E652E436F6D6D616E644C696E65"))) {//$NON-NLS-1$//$NON-NLS-2$ 
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBundleLoaded(BundleContext bundleContext, String bundleName) {
        // getBundles lists every installed bundle, whatever its state, so an installed bundle that
        // has not started also counts. The name match is exact.
        List<Bundle> loadedBundles = Arrays.asList(bundleContext.getBundles());
        return loadedBundles.stream().anyMatch(b -> bundleName.equals(b.getSymbolicName()));
    }

    /**
     * Check whether Talend migration command has been enabled.
     *
     * @return true if so otherwise false
     */
    public static boolean isTalendMigration() {
        BundleContext currentConfiguratorContext = getCurrentBundleContext();
        if (currentConfiguratorContext != null) {
            String commands = currentConfiguratorContext.getProperty("eclipse.commands"); //$NON-NLS-1$
            if (commands != null) {
                if (commands.contains("-application") && commands.contains(decode("6F72672E74616C656E642E7265706F7369746F72792E54616C656E644D6967726174696F6E"))) {//$NON-NLS-1$//$NON-NLS-2$ 
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by every method here that needs a bundle context. It throws RuntimeException when this
     * class was not loaded by an OSGi bundle, or when that bundle is not starting, active or
     * stopping, since getBundleContext returns null in the other states.
     */
    public static BundleContext getCurrentBundleContext() {
        Bundle bundle = FrameworkUtil.getBundle(Utils.class);
        if (bundle != null) {
            BundleContext bundleContext = bundle.getBundleContext();
            if (bundleContext != null) {
                return bundleContext;
            } else {
                throw new RuntimeException(

                        "could not find current BundleContext, this should never happen, check that the bunlde is activated when this class is accessed");//$NON-NLS-1$

            }

        } else {
            throw new RuntimeException(
                    "could not find current Bundle, this should never happen, check that the bunlde is activated when this class is accessed");//$NON-NLS-1$
        }
    }

}
