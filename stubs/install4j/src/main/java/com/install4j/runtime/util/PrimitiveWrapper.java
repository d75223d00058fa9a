/*
 * Stand-in for the installer host's com.install4j.runtime.util.PrimitiveWrapper: wraps a script's
 * result as an object.
 */
package com.install4j.runtime.util;

public class PrimitiveWrapper {

    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Object wrap(Object value) {
        return value;
    }
}
