/*
 * Classifies the host operating system by the prefix of the JVM's os.name property.
 */
package org.talend.configurator.common.utils;

public class EnvironmentUtils {

    public static boolean isWindowsSystem() {
        return getEnvOs().startsWith("Windows"); //$NON-NLS-1$
    }

    public static boolean isLinuxUnixSystem() {
        // Any system not matched as Windows or Mac, including unrecognized ones, counts as
        // Linux/Unix.
        return !isWindowsSystem() && !isMacOsSytem();
    }

    public static boolean isMacOsSytem() {
        return getEnvOs().startsWith("Mac"); //$NON-NLS-1$
    }

    public static String getEnvOs() {
        return System.getProperty("os.name"); //$NON-NLS-1$
    }
}
