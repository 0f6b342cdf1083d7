/*
 * Runs a fixed series of calls into the common bundle's utilities when the bundle starts, passing
 * each one to print as a Callable. print prints the result, or the exception, under the call's
 * label. Each failure is caught inside print, so one failing call never stops the later ones.
 * Several calls change state as they go: they refresh the patches detector, save the last-start
 * info and write a config.ini setting. The inputs come from system properties read inside the
 * lambdas, and stop leaves everything as it is.
 */
package org.talend.configurator.example;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.talend.configurator.common.config.TalendCommandLineParser;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.EnvironmentUtils;
import org.talend.configurator.common.utils.LastStartInfo;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.PatchesFolderDetector;
import org.talend.configurator.common.utils.SignatureVerifierUtil;
import org.talend.configurator.common.utils.Utils;
import org.talend.configurator.common.utils.VersionUtils;
import org.talend.configurator.utils.TmpUtil;

/**
 * Example of the common bundle's library calls, made from another bundle at its start: one line a
 * call. Input: example.publicKey (an RSA public key, DER) and example.signedFile (a file with its
 * Base64 signature in <file>.sig), example.configIni ("key=value" to set in config.ini).
 */
public class ExampleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        print("command line", () -> Arrays.toString(TalendCommandLineParser.getEclipseCommands()));
        print("-data", () -> TalendCommandLineParser.getEclipseCommandProperty("-data"));
        print("licence file", () -> Utils.getObjectFile() + (Utils.getObjectFile().exists() ? "" : " (none)"));
        print("licence unchanged since the last check", () -> new TmpUtil().checkObjectCRC());
        print("shared mode", Utils::isSharedStudioMode);
        print("new files in patches/", () -> {
            PatchesFolderDetector detector = PatchesFolderDetector.getInstance();
            // hasFileToBeChecked is read before refreshCheckedFiles runs, so the printed value
            // shows the state from before this start's refresh.
            boolean found = detector.hasFileToBeChecked();
            detector.refreshCheckedFiles();
            return found;
        });
        print("last start's licence path", () -> {
            LastStartInfo info = LastStartInfo.instance();
            // The previous path is read first. Only then is it overwritten with the current
            // licence file and saved, so the printed value is the one the last start stored.
            String last = info.getCustomizedLicensePath();
            info.setCustomizedLicensePath(Utils.getObjectFile().getPath());
            info.save();
            return last;
        });
        print("config.ini updated", () -> {
            // The limit of 2 keeps any later '=' in the value, so "a=b=c" sets key "a" to "b=c". A
            // missing property or a value without '=' gives a single element and the early return.
            String[] setting = System.getProperty("example.configIni", "").split("=", 2);
            if (setting.length < 2) {
                return "no example.configIni";
            }
            Utils.updateConfigIni(setting[0], setting[1], false);
            // The value is read back through readTalendArgs, so the printed pair shows what was
            // actually stored rather than what was asked for.
            return setting[0] + "=" + Utils.readTalendArgs(setting[0]);
        });
        print("local connection", Utils::isLocal);
        // Going by VersionUtilsTest, a two-part version is padded, so "1.0" is published as
        // "1.0.0".
        print("version", () -> Utils.getVersion() + ", published " + VersionUtils.getPublishVersion("1.0")
                + ", display " + VersionUtils.getDisplayVersion());
        // getCleanPluginName cuts the version and ".jar", so the lookup is for "org.eclipse.osgi".
        print("plugin org.eclipse.osgi", () -> ConfiguratorHelper.searchPluginByName(
                ConfiguratorHelper.getCleanPluginName("org.eclipse.osgi_1.0.0.jar")));
        print("signature", () -> {
            String key = System.getProperty("example.publicKey");
            String signed = System.getProperty("example.signedFile");
            if (key == null || signed == null) {
                return "no example.publicKey and example.signedFile";
            }
            // The key file is read as raw bytes into an X509EncodedKeySpec, so it must be
            // DER-encoded. A PEM text file makes generatePublic throw, and print reports that as a
            // failure.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(new File(key).toPath())));
            // "verified" is returned whenever verifySignature returns normally. Any exception it
            // throws is printed as a failure instead.
            SignatureVerifierUtil.verifySignature(new File(signed), publicKey);
            return "verified";
        });
        print("OS", () -> EnvironmentUtils.getEnvOs() + ", Windows " + EnvironmentUtils.isWindowsSystem() + ", Mac "
                + EnvironmentUtils.isMacOsSytem() + ", Linux/Unix " + EnvironmentUtils.isLinuxUnixSystem());
        print("debug log", () -> {
            LogUtil.log("example: debug log on");
            // The log call comes first. The printed value is true when LogUtil reports that
            // logging is on.
            return !LogUtil.noLog();
        });
    }

    /**
     * start keeps no fields or registrations, so there is nothing to release here.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Only Exception is caught. An Error thrown by a call propagates out of start, and a null
     * result prints as "null".
     */
    private static void print(String call, Callable<Object> result) {
        try {
            System.out.println("example: " + call + ": " + result.call());
        } catch (Exception e) {
            System.out.println("example: " + call + ": failed: " + e);
        }
    }
}
