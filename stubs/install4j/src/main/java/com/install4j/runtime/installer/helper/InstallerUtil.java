/*
 * Stand-in for the installer host's com.install4j.runtime.installer.helper.InstallerUtil: only the
 * operating-system checks the actions call, read from os.name.
 */
package com.install4j.runtime.installer.helper;

public class InstallerUtil {

    private InstallerUtil() {
    }

    public static boolean isWindows() {
        return osName().startsWith("Windows");
    }

    /**
     * @return true on Windows 95, 98 and Me
     */
    public static boolean isWindows9X() {
        String name = osName();
        return name.equals("Windows 95") || name.equals("Windows 98") || name.equals("Windows Me");
    }

    public static boolean isMacOS() {
        return osName().startsWith("Mac");
    }

    private static String osName() {
        return System.getProperty("os.name", "");
    }
}
