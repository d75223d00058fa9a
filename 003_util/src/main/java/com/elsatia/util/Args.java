/*
 * Argument checks that return their argument unchanged, so a check can wrap an assignment, and
 * throw IllegalArgumentException on failure. The caller's message is used as is. When it is blank,
 * a default is built from the failed expectation, such as "argument must be not negative".
 */
package com.elsatia.util;

import java.util.Collection;

public class Args {
    private static final String DEFAULT_MESSAGE_FORMAT = "argument must be %s";
    private static final String NOT_NULL = "not null";
    private static final String NOT_EMPTY = "not empty";
    private static final String NOT_BLANK = "not blank";
    private static final String NOT_NEGATIVE = "not negative";

    private Args() {
    }

    public static <T> T notNull(T arg, String message) {
        if (arg == null) {
            fail(NOT_NULL, message);
        }

        return arg;
    }

    /**
     * Collections are tested through CollectionUtil, and character sequences in the next overload
     * through StringUtil.
     */
    public static <E, C extends Collection<E>> C notEmpty(C arg, String message) {
        if (CollectionUtil.isEmpty(arg)) {
            fail(NOT_EMPTY, message);
        }

        return arg;
    }

    public static <S extends CharSequence> S notEmpty(S arg, String message) {
        if (StringUtil.isEmpty(arg)) {
            fail(NOT_EMPTY, message);
        }

        return arg;
    }

    public static String notBlank(String arg, String message) {
        if (StringUtil.isBlank(arg)) {
            fail(NOT_BLANK, message);
        }
        return arg;
    }

    public static int notNegative(int arg, String message) {
        if (arg < 0) {
            fail(NOT_NEGATIVE, message);
        }
        return arg;
    }

    public static long notNegative(long arg, String message) {
        if (arg < 0L) {
            fail(NOT_NEGATIVE, message);
        }
        return arg;
    }

    /**
     * NaN and -0.0 pass, since neither compares below 0f; the double overload behaves the same.
     */
    public static float notNegative(float arg, String message) {
        if (arg < 0f) {
            fail(NOT_NEGATIVE, message);
        }
        return arg;
    }

    public static double notNegative(double arg, String message) {
        if (arg < 0d) {
            fail(NOT_NEGATIVE, message);
        }
        return arg;
    }

    /**
     * With a blank message, notNull on null fails with "argument must be not null".
     */
    private static void fail(String expectation, String message) {
        throw new IllegalArgumentException((StringUtil.isBlank(message) ? String.format(DEFAULT_MESSAGE_FORMAT, expectation) : message));
    }
}
