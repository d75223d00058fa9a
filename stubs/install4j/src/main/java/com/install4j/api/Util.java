/*
 * Stand-in for the installer host's com.install4j.api.Util: only the members the installer's
 * actions and scripts call. Messages go to stdout (information) and stderr (errors).
 */
package com.install4j.api;

public class Util {

    private Util() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * Shows an error message to the user; here it is printed on stderr.
     */
    public static void showErrorMessage(String message) {
        System.err.println("ERROR: " + message);
    }

    public static void logInfo(Object source, String message) {
        // Prints to stdout, prefixed with the source's simple class name; install4j writes the
        // message to the installer log instead.
        System.out.println("[" + sourceName(source) + "] " + message);
    }

    public static void logError(Throwable t, String message) {
        System.err.println(message);
        if (t != null) {
            t.printStackTrace();
        }
    }

    private static String sourceName(Object source) {
        if (source == null) {
            return "installer";
        }
        return source instanceof Class ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName();
    }
}
