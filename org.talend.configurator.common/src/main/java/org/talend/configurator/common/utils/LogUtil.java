/*
 * Writes messages and stack traces both to the console and to an appended log file, but only while
 * debug logging is on. Each call opens the file afresh through getLogStream, writes, flushes and
 * closes it, so no stream is held between calls. When logging is off or no folder is found,
 * nothing is printed at all, not even to the console.
 */
package org.talend.configurator.common.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public final class LogUtil {

    /**
     * Read once when the class loads. noLog also runs the second debug check in Utils on every
     * call, so that check can turn logging on later.
     */
    public final static boolean DEBUG = Boolean.getBoolean("org.talend.debug"); //$NON-NLS-1$

    public static boolean noLog() {
        return !(DEBUG || Utils.isTalendDebug());
    }

    public static void logDate() {
        log("--------------- " + new Date() + " --------------- "); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static void log(Throwable e) {
        PrintWriter pw = getLogStream();
        if (pw != null) {
            // The console trace sits inside the null check, so it is printed only when a log file
            // could be opened.
            e.printStackTrace(System.err);
            e.printStackTrace(pw);
            pw.flush();
            pw.close();
        }
    }

    public static void log(String info) {
        PrintWriter pw = getLogStream();
        if (pw != null) {
            System.out.println(info);
            pw.println(info);
            pw.flush();
            pw.close();
        }
    }

    /**
     * Uses the configurator folder, or else the parent of the osgi.logfile path when that folder
     * exists. Returns null when logging is off, when no folder is found, or when any exception
     * occurs; in that last case the trace goes to stderr. Headless runs put PRE_CMD before the
     * name, so they write a file of their own. The FileWriter appends and never truncates.
     */
    private static PrintWriter getLogStream() {
        try {
            if (noLog()) {
                return null;
            }
            File configurationFolder = Utils.getConfigurationFolder();
            if (configurationFolder == null) {// no Configurator folder
                String logfile = System.getProperty("osgi.logfile"); //$NON-NLS-1$
                File file = null;
                if (logfile != null) {
                    file = new File(logfile);
                }
                if (file == null || !file.getParentFile().exists()) {
                    return null;
                }
                configurationFolder = file.getParentFile();
            }
            String logName = Utils.decode("5474726163652E6C6F67"); //$NON-NLS-1$
            if (Utils.isHeadless()) {
                logName = SimpleConfiguratorConstants.PRE_CMD + logName;
            }
            File file = new File(configurationFolder, logName);
            PrintWriter pw = new PrintWriter(new FileWriter(file, true));
            return pw;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
