package com.elsatia.util;

/**
 * URL helpers.
 */
public final class URLUtil {

    /** Separator between the path components of a URL. */
    private static final char PATH_SEPARATOR = '/';

    private URLUtil() {
    }

    /**
     * Forms a URL string from a base URL and path components, placing exactly one "/" between each two of them, the
     * URL counterpart of {@link FileUtil#makePathString(String...)}. For example
     * <code>makeUrlString("https://host/", "account", "a1", "keystore")</code> gives
     * <code>https://host/account/a1/keystore</code>. The components are used as given, not encoded.
     * 
     * @param components
     *            The base URL followed by the path components.
     * @return The joined URL string.
     */
    public static String makeUrlString(String... components) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            String component = components[i];
            if (i > 0) {
                int start = 0;
                while ((start < component.length()) && (component.charAt(start) == PATH_SEPARATOR)) {
                    start++;
                }
                component = component.substring(start);
                if ((sb.length() == 0) || (sb.charAt(sb.length() - 1) != PATH_SEPARATOR)) {
                    sb.append(PATH_SEPARATOR);
                }
            }
            sb.append(component);
        }
        return sb.toString();
    }
}
