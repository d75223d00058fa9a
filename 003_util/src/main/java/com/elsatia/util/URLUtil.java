/*
 * Joins URL parts on top of StringUtil.join.
 */
package com.elsatia.util;

/**
 * URL helpers.
 */
public final class URLUtil {

    private URLUtil() {
    }

    /**
     * Forms a URL string from a base URL and path components joined with "/", the URL counterpart of
     * {@link FileUtil#makePathString(String...)}. For example
     * <code>makeUrlString("https://host", "account", "a1", "keystore")</code> gives
     * <code>https://host/account/a1/keystore</code>. The components are used as given, not encoded.
     * 
     * @param components
     *            The base URL followed by the path components.
     * @return The joined URL string.
     */
    public static String makeUrlString(String... components) {
        // Each component is passed on as is, so this method leaves any "/" or reserved characters
        // already in them unchanged.
        return StringUtil.join("/", components);
    }
}
