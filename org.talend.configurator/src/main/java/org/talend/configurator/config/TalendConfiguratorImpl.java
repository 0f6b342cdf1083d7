/*
 * Decides at startup whether a valid license is present. Depending on that, and on whether the
 * license changed, it either installs the extra bundle configuration, marks plugins for reload on
 * the next start, or hands over to the parent configurator. applyConfiguration holds
 * configurationLock, copies a shared-studio license into place if needed, then asks
 * ConfiguratorHelper's manager whether the license is valid. Two records drive
 * shouldReloadAllPlugins: a marker file whose timestamp is compared with the license file, and a
 * backup copy of the license text. setReloadPluginsNextTime deletes or recreates that marker. On
 * the command line an invalid license leads to an interactive fetch from an administration server,
 * over REST or a MetaServlet URL, followed by a recursive retry.
 */
package org.talend.configurator.config;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.eclipse.osgi.framework.log.FrameworkLog;
import org.eclipse.osgi.framework.log.FrameworkLogEntry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.Activator;
import org.talend.configurator.common.config.TalendCommandLineParser;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.configurator.common.connections.rest.Client;
import org.talend.configurator.common.connections.rest.RestUtil;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.SimpleConfiguratorUtils;
import org.talend.configurator.common.utils.Utils;
import org.talend.configurator.exception.LoginException;
import org.talend.configurator.exception.PersistenceException;
import org.talend.configurator.utils.ServletUtil;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.signon.util.EquinoxUtils;

/**
 * Adds license checks to the simple configurator, using the inherited context, bundle and
 * configurationLock.
 */
public class TalendConfiguratorImpl extends SimpleConfiguratorImpl {

    /**
     * Key whose presence in a server JSON reply marks a failure; its value is printed or thrown as
     * the message.
     */
    private static final String ERROR = "error";

    private static final String LICENSE_EXPIRED = "License expired";
    
    /**
     * Entry id under which license messages are written to the framework log.
     */
    private static final String LICENSE_VERIFY_ID = "org.talend.license.verify";

    /**
     * Server base URL typed by the user in getLicenseFromTAC; getLicenseKey and getText read it,
     * so it must be set before they run.
     */
    private String adminUrl;

    /** One reader of System.in for every try, since a Scanner reads ahead. */
    private Scanner scan;
    
    public TalendConfiguratorImpl(BundleContext context, Bundle bundle) {
        super(context, bundle);
    }

    /**
     * Runs under configurationLock so only one configuration pass happens at a time. A valid
     * license leads either to the reload path or to setting application and system properties
     * only. An invalid license on the command line prompts for credentials, fetches a license and
     * calls this method again. An invalid license elsewhere removes the marker and delegates to
     * the parent.
     */
    @Override
    public void applyConfiguration() throws IOException {
        synchronized (configurationLock) {
            File licenseFile = Utils.getObjectFile();
            // In shared studio mode a missing license is seeded from the studio folder copy; if
            // that copy is also missing, nothing is copied and the license check below fails.
            if(Utils.isSharedStudioMode() && !licenseFile.exists()) {
                File studioObjectFile = Utils.getStudioFolderObjectFile();
                if(studioObjectFile.exists()) {
                    Files.copy(studioObjectFile.toPath(), licenseFile.toPath());                    
                }
            }
            
            // A directory in the license location is a hard failure rather than being treated as a
            // missing license.
            if (licenseFile != null && licenseFile.isDirectory()) {
                throw new IOException("The license is a dirctory not file: " + licenseFile.getPath());
            }

            boolean commandLine = Utils.isCommandLine();
            boolean isLicenceOK = isLicensePresentAndOK();

            if (isLicenceOK) {
                boolean shouldReloadAllPlugins = shouldReloadAllPlugins();

                if (commandLine) {
                    TalendConfiguratorManager manager = ConfiguratorHelper.getManager();
                    if (manager.isInRemain()) {
                        System.out.println("The License will expire in " + manager.getRemainDays() + " days.");
                    }
                }

                boolean isFirstTimeStart = false;
                // Without the core bundle loaded, this counts as a first start: a reload is forced
                // and the start is treated as already cleaned.
                if (!Utils.isBundleLoaded(context, "org.talend.core")) {
                    shouldReloadAllPlugins = true;
                    isFirstTimeStart = true;
                }

                TalendConfigApplier talendConfigApplier = new TalendConfigApplier(context, bundle, shouldReloadAllPlugins);
                if (shouldReloadAllPlugins) {
                    // Example: a reload is wanted, this is not a first start, and neither
                    // -talend.studio.bundles.cleaned=true nor -clean was given, so cleaned is
                    // false. The doclean property is then set to true and the marker is removed,
                    // so the next start reloads again. Only a cleaned start installs the extra
                    // configuration URL and recreates the marker.
                    boolean cleaned = isFirstTimeStart || Boolean.valueOf(TalendCommandLineParser.getEclipseCommandProperty("-talend.studio.bundles.cleaned"))
                            || TalendCommandLineParser.getEclipseCommandProperty("-clean") != null;
                    if (!cleaned) {
                        System.setProperty("-talend.studio.bundles.doclean", Boolean.TRUE.toString());
                        setReloadPluginsNextTime(true);
                    } else {
                        System.setProperty("-talend.studio.bundles.doclean", Boolean.FALSE.toString());
                        setReloadPluginsNextTime(false);
                        talendConfigApplier.install(getExtraConfigurationURL());
                    }
                } else {
                    // No reload is needed, so only the launch application and the Talend system
                    // properties are set.
                    talendConfigApplier.setApplicationToLaunch();
                    talendConfigApplier.updateTalendSystemProperties();
                }
            } else {
                if (commandLine) {
                    //print error
                    if(Utils.getObjectFile().exists()) {
                        try {
                            TalendConfiguratorManager manager = ConfiguratorHelper.getManager();
                            if (manager.isExpired()) {
                                // Expiry is logged to the framework log. Building a TalendObject
                                // from the file then surfaces any other problem with it as an
                                // exception message on the console.
                                formatLog(LICENSE_EXPIRED);
                            }
                            new TalendObject(Utils.getObjectFile());
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }

                    // get license via tac
                    getLicenseFromTAC();

                    // Retries by re-entering under the same lock, which Java monitors allow; this
                    // repeats until a fetched license passes isLicensePresentAndOK.
                    applyConfiguration();
                } else {
                    // not command line: remove the marker file so the plugins are reloaded next time.
                    setReloadPluginsNextTime(true);
                    super.applyConfiguration();
                }
            }
        }
    }

    /**
     * Fetch license from tac
     */
    
    private void getLicenseFromTAC() {
        String username = "";
        String password = "";
        String resultString = "";
        System.out.println();
        System.out.println("Fetch License From Administrator!");
        // System.console() is null when no terminal is attached, for example with piped input; the
        // shared Scanner then reads each value as one whitespace-delimited token.
        Console console = System.console();
        if (console != null) {
            username = new String(console.readLine("Enter User Login:"));
            // readPassword does not echo the typed characters.
            password = new String(console.readPassword("Enter Password:"));
            this.adminUrl = new String(console.readLine("Enter Administrator URL:"));
        } else {
            System.out.println("Enter User Login:");
            if (scan == null) {
                scan = new Scanner(System.in);
            }
            username = scan.next().trim();
            System.out.println("Enter Password:");
            password = scan.next().trim();
            System.out.println("Enter Administrator URL:");
            this.adminUrl = scan.next().trim();
        }
        System.out.println("Fetching License ...");
        try {
            Thread.sleep(2000);
        } catch ( InterruptedException e1 ) {
            System.out.println(e1.getMessage());
        }
        try {
            JSONObject object = getLicenseKey(username, password);
            // An error reply is only printed and nothing is stored, so the caller's retry prompts
            // again.
            if (object.has(ERROR)) {
                System.out.println((object.get(ERROR).toString()));
            } else {
                // The stored text joins customerName and licenseKey with an underscore, for
                // example customer c and key k give c_k.
                resultString = (String) object.get("customerName")+"_"+(String) object.get("licenseKey");
                Utils.storeLicenseAndUpdateConfig(resultString);
                System.out.println("Fetch License From Administrator Success!");
                Thread.sleep(2000);
            }
        } catch ( Exception e ) {
            // Any failure, including PersistenceException and LoginException, is printed and
            // swallowed here.
            System.out.println(e.getMessage());
        }

    }
    
    /**
     * Logs the given license message to the framework log.
     *
     * @param licenseMsg the message to log
     */
    private void formatLog(String licenseMsg) {
        
        // Even an expiry message is written with OK severity under the license verify id.
        FrameworkLog frameworkLog = Activator.getDefault().getFrameworkLog();
        frameworkLog.log(new FrameworkLogEntry(LICENSE_VERIFY_ID, licenseMsg, FrameworkLogEntry.OK, null, null));
    }
    
    /**
     * Chooses the transport by RestUtil.useRestApi. The REST client gets adminUrl directly, and
     * any of its failures is wrapped in a PersistenceException. Otherwise the credentials go into
     * a MetaServlet query with an empty version, and the reply is parsed by getJsonObject.
     */
    private JSONObject getLicenseKey(String user, String password) throws PersistenceException, LoginException {
        JSONObject jsonObject = null;
        boolean useRest = RestUtil.useRestApi();
        if (useRest) {
            try {
                jsonObject = new Client().getLicenseKey(adminUrl, user, password);
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        } else {
            String url = ServletUtil.computeUrlForGetLicense("getLicenseKey", "", user, password);
            jsonObject = getJsonObject(url);
        }
        return jsonObject;
    }
    
    /**
     * On the servlet path an error key becomes a PersistenceException rather than a returned
     * object, and malformed JSON is wrapped the same way.
     */
    private JSONObject getJsonObject(String url) throws PersistenceException, LoginException {
        try {
            JSONObject jsonObject = ServletUtil.deserializeJsonObject(getText(url));
            if (jsonObject.has(ERROR)) {
                throw new PersistenceException((String) jsonObject.get(ERROR));
            }
            return jsonObject;
        } catch ( JSONException e ) {
            throw new PersistenceException(e);
        }
    }
    
    /**
     * The order matters: an ERROR: prefix is checked before LOGINERROR:, and only then is a
     * RESPONSE: prefix stripped; text with none of these prefixes passes through unchanged.
     */
    private String getText(String url) throws PersistenceException, LoginException {
        String content = ServletUtil.getContent(adminUrl, url);
        ServletUtil.handleError(content);
        ServletUtil.handleLoginError(content);
        return ServletUtil.handleResponse(content);
    }
    
    

    /**
     * There are five conditions to reloadPlugin
     * 1.There is no marker file lastModifyDate.lock
     * 2.Current license file is newer than lastModifyDate.lock
     * 3.No License backup file but marker file exists.
     * 4.Compare the current license file with the backup license file content is different.
     * 5.The command line asks for a Talend reload.
     */
    boolean shouldReloadAllPlugins() {
        // Starts true so that every path not proven unchanged leads to a reload.
        boolean hasLicenceChanged = true;
        File lastLicenseDateFile = Utils.getLicenseDateFile();
        File licenceFile = Utils.getObjectFile();
        if (lastLicenseDateFile.exists()) {
            // lastModifyDate.lock file exists, so compare with the marker file and license file.
            if (licenceFile.exists()) {
                // compare the license file modify date and lastModifyDate.lock
                hasLicenceChanged = licenceFile.lastModified() > lastLicenseDateFile.lastModified();
            } else {
                // A missing license file counts as a change.
                hasLicenceChanged = true;
            }
            if (hasLicenceChanged == false) {
                // marker file is newer than license file, so check next if there is any backup file to compare with the
                // content.
                File backupLicenseFile = Utils.getLicenseBackupFile();
                // A marker newer than the license is not enough: the content must also match the
                // backup copy.
                if (backupLicenseFile.exists()) {
                    try {
                        String currentLicense = Utils.readLicenseFileContent(licenceFile);
                        String backupLicense = Utils.readLicenseFileContent(backupLicenseFile);
                        if (!currentLicense.equals(backupLicense)) {
                            hasLicenceChanged = true;
                        }
                    } catch (Exception e) {
                        // An unreadable license or backup counts as a change.
                        hasLicenceChanged = true;
                        LogUtil.log(e);
                    }
                } else {
                    // there is no backup file, so reload the plugins
                    hasLicenceChanged = true;
                }
            }
        } else {
            // no marker file, so reload the plugins
            hasLicenceChanged = true;
        }
        // After a detected change the backup is refreshed with the current text, so the next start
        // compares against this version.
        if (hasLicenceChanged && licenceFile != null && licenceFile.exists()) {
            try {
                // backup the license file content to backupLicenseFile
                Utils.refreshLicenseBackupFile(Utils.readLicenseFileContent(licenceFile));
            } catch (Exception e) {
                LogUtil.log(e);
            }
        }

        // also reload when the command line asks for it.
        TalendCommandLineParser cmdParser = new TalendCommandLineParser();
        boolean talendReload = cmdParser.getCommandLineTalendReload();
        // Example: license unchanged but the command line requests a reload, so the method still
        // returns true.
        if (!hasLicenceChanged && !talendReload) {
            return false;
        }
        return true;
    }

    /**
     * The marker's timestamp records when plugins were last applied. Deleting it makes
     * shouldReloadAllPlugins return true on the next start. Recreating it stamps the current time,
     * so a license file modified before now counts as unchanged.
     */
    void setReloadPluginsNextTime(boolean shouldReload) throws IOException {
        File lastLicenseDateFile = Utils.getLicenseDateFile();
        lastLicenseDateFile.delete();
        if (!shouldReload) {
            lastLicenseDateFile.createNewFile();
        }
    }

    /**
     * Initializes the manager on each call; the license is valid only if it is not expired and its
     * version is correct. Any Throwable, errors included, is logged and yields false, so a missing
     * or unreadable license reads as not OK.
     */
    public static boolean isLicensePresentAndOK() {
        boolean isOk = false;
        try {
            ConfiguratorHelper.initManager();
            isOk = !ConfiguratorHelper.getManager().isExpired() && ConfiguratorHelper.getManager().isVersionCorrect();
        } catch (Throwable e) {
            isOk = false;
            LogUtil.log(e);
        }
        return isOk;
    }

    /**
     * Resolves the extra bundles list from the context property, or from a default relative file
     * URL. A non-file URL is returned as built. A file URL is unwrapped; an absolute path is
     * returned, and a relative one is resolved against the configuration area, where the user copy
     * wins unless it lacks a shared entry. Returns null when a URL is malformed or the chosen file
     * is missing.
     */
    public URL getExtraConfigurationURL() throws IOException {
        String specifiedURL = context.getProperty("org.talend.configurator.configUrl");
        if (specifiedURL == null) {
            specifiedURL = "file:org.talend.configurator/extrabundles.info";
        }
        try {
            if (!specifiedURL.startsWith("file:")) {
                return new URL(specifiedURL);
            }
        } catch (MalformedURLException e) {
            return null;
        }
        try {
            // if the url specified contains more than one protocol, make sure the last one is a file:
            // this is to support URLs of the form reference:file:xxx/extrabundles.info
            boolean done = false;
            URL url = null;
            String file = specifiedURL;
            // Keeps re-parsing the file part until Utils.buildURL throws, so url holds the last
            // value that built successfully.
            while (!done) {
                try {
                    url = Utils.buildURL(file);
                    file = url.getFile();
                } catch (MalformedURLException e) {
                    done = true;
                }
            }
            if (url != null && new File(url.getFile()).isAbsolute()) {
                return url;
            }
            URL[] configURL = EquinoxUtils.getConfigAreaURL(context);
            if (configURL != null) {
                File userConfig = new File(configURL[0].getFile(), url.getFile());
                // With a single configuration area only the user copy counts.
                if (configURL.length == 1) {
                    return userConfig.exists() ? userConfig.toURL() : null;
                }
                File sharedConfig = new File(configURL[1].getFile(), url.getFile());
                // if the user config does not exists then return the shared config.
                // if the shared config does not exist, we should still return the user config to have the standard
                // behavior
                if (!userConfig.exists()) {
                    return sharedConfig.exists() ? sharedConfig.toURL() : null;
                }
                if (!sharedConfig.exists()) {
                    return userConfig.toURL();
                }
                URI base = EquinoxUtils.getInstallLocationURI(context);
                URL sharedConfigURL = sharedConfig.toURL();
                List sharedBundles = SimpleConfiguratorUtils.readConfiguration(sharedConfigURL, base);
                URL userConfigURL = userConfig.toURL();
                List userBundles = SimpleConfiguratorUtils.readConfiguration(userConfigURL, base);
                // The user list is kept only if it contains every shared entry; otherwise the
                // shared list wins.
                return userBundles.containsAll(sharedBundles) ? userConfigURL : sharedConfigURL;
            }
        } catch (MalformedURLException e) {
            return null;
        }
        // Without a configuration area the specified URL is built directly.
        try {
            return Utils.buildURL(specifiedURL);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
