package com.elsatia.util;

public class ObjectUtil {
    private ObjectUtil() {
        // for utils class
    }

    /**
     * Checks {@link Object#equals(Object)} in a null-safe manner.
     */
    public static boolean equals(Object a, Object b) {
        // The identity check makes two nulls equal. If only a is null the result is false; if only
        // b is null, a.equals(null) decides.
        return (a == b) || ((a != null) && a.equals(b));
    }

    /**
     * Calculates a hashCode for a long value.
     * 
     * @param lval
     *            the long value
     * @return a hashCode
     */
    public static int hashCode(long lval) {
        // This folds the high 32 bits into the low 32, the same mix as Long.hashCode; e.g. 1L <<
        // 32 and 1L both give 1.
        return (int) (lval ^ (lval >>> 32));
    }

    /**
     * Calls {@link Object#hashCode()} only if <code>obj</code> is not null.
     * 
     * @param obj
     *            the object to check the hashCode for.
     * @return 0 if <code>obj</code> is null, else the object's <code>hashCode()</code>.
     */
    public static int hashCode(Object obj) {
        return hashCode(obj, 0);
    }

    /**
     * Calls {@link Object#hashCode()} only if <code>obj</code> is not null.
     * 
     * @param obj
     *            the object to check the hashCode for, can be null,
     * @param defaultHashCode
     *            the hashCode to use if <code>obj</code> is null.
     * @return <code>defaultHashCode</code> if <code>obj</code> is null, else the object's hashCode().
     */
    public static int hashCode(Object obj, int defaultHashCode) {
        return (obj != null) ? obj.hashCode() : defaultHashCode;
    }

    /**
     * Gets the first argument if non-null, otherwise returns the second.
     * 
     * @param obj
     *            preferred value, can be null.
     * @param defaultValue
     *            default value, can be null.
     * @return Either <code>obj</code> or <code>defaultValue</code>.
     */
    public static <T> T defaultIfNull(T obj, T defaultValue) {
        // Either argument may be null, and if both are null the result is null.
        return (obj != null) ? obj : defaultValue;
    }

    /**
     * Compares two {@link Comparable}s, with nulls less than non-nulls.
     * <p>
     * When comparing a mixture of {@link Comparable}s and nulls, this method will treat null as a value less than
     * non-null. This method can also be used to delegate to from {@link java.util.Comparator#compare(Object, Object)}.
     * For example, the following <code>Comparator</code>:
     * 
     * <pre>
     * &lt;code&gt;
     * public class SoapMessageComparator implements Comparator&lt;SoapMessage&gt; {
     *   public int compare(SoapMessage o1, SoapMessage o2) {
     *     return ObjectUtil.compare(o1, o2);
     *   }
     * }
     * &lt;/code&gt;
     * </pre>
     * 
     * Would be equivalent to:
     * 
     * <pre>
     * &lt;code&gt;
     * public class SoapMessageComparator implements Comparator&lt;SoapMessage&gt; {
     *   public int compare(SoapMessage o1, SoapMessage o2) {
     *     if (o1 != null) {
     *       if (o2 != null) {
     *         // o1 not null, o2 not null.
     *         return o1.compareTo(o2);
     *       } else {
     *         // o1 not null, o2 null.
     *         return 1;
     *       }
     *     } else {
     *       if (o2 != null) {
     *         // o1 null, o2 not null.
     *         return -1;
     *       } else {
     *         // o1 null, o2 null.
     *         return 0;
     *       }
     *     }
     *   }
     * }
     * &lt;/code&gt;
     * </pre>
     * @see com.elsatia.util.ObjectUtil#compare(Comparable, Comparable, boolean)
     * @param <C>
     *            the {@link Comparable} type.
     * @param c1
     *            the first argument, can be null.
     * @param c2
     *            the second argument, can be null.
     * @return a negative integer, zero, or a positive integer as <code>c1</code> is less than, equal to, or greater
     *         than <code>c2</code>, using {@link Comparable#compareTo(Object)} to compare.
     */
    public static <C extends Comparable<C>> int compare(C c1, C c2) {
        return compare(c1, c2, true);
    }

    /**
     * Compares two {@link Comparable}s, handling null based on the nullIsLeast flag.
     * <p>
     * @param <C>
     *            the {@link Comparable} type.
     * @param c1
     *            the first argument, can be null.
     * @param c2
     *            the second argument, can be null.
     * @param nullIsLeast
     *            indicates if null value should be considered least of the arguments or not.
     * @return a negative integer, zero, or a positive integer as <code>c1</code> is less than, equal to, or greater
     *         than <code>c2</code>, using {@link Comparable#compareTo(Object)} to compare. If nullIsLeast flag set the
     * null is considered the least in the wider sort order.
     */ 
    public static <C extends Comparable<C>> int compare(C c1, C c2, boolean nullIsLeast) {
        // With nullIsLeast true, nulls sort first (null vs value is -1); with false, they sort
        // last. Two nulls are always equal.
        if (c1 != null) {
            if (c2 != null) {
                // c1 not null, c2 not null.
                return c1.compareTo(c2);
            } else {
                // c1 not null, c2 null.
                return nullIsLeast ? 1 : -1;
            }
        } else {
            if (c2 != null) {
                // c1 null, c2 not null.
                return nullIsLeast ? -1 : 1;
            } else {
                // c1 null, c2 null.
                return 0;
            }
        }
    }

    /**
     * Traverses the cause-chain of an exception to find the root cause.
     * 
     * @param t
     *            an exception.
     * @return the last exception in the cause-chain w/ no cause.
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable ret;
        if (t == null) {
            ret = null;
        } else {
            Throwable cause;
            // A throwable with no cause is its own root cause.
            while ((cause = t.getCause()) != null) {
                t = cause;
            }

            ret = t;
        }

        return ret;
    }

    /**
     * Traverses the cause-chain of an exception to find the given cause type.
     * 
     * @param <T>
     *            the {@link Throwable} type.
     * @param t
     *            an exception, or null.
     * @param causeType
     *            the exception type of the cause. Cannot be null.
     * @return the first exception in the cause-chain of type <code>causeType</code>, or null if none found.
     * @throws NullPointerException
     *             if <code>causeType</code> is null
     */
    public static <T> T getCause(Throwable t, Class<T> causeType) {
        // The match nearest to t wins. A null t or no match returns null, since casting null is
        // allowed.
        while (t != null) {
            if (causeType.isInstance(t)) {
                break;
            }

            t = t.getCause();
        }

        return causeType.cast(t);
    }

    /**
     * Determines if an exception was caused by an interruption.
     * 
     * The interruption might be wrapped in other exceptions, so the root cause of the chain is checked.
     * 
     * @param t An exception or null.
     * @return true if the root cause is an {@link InterruptedException}.
     */
    public static boolean wasInterrupted(Throwable t) {
        // Only the last throwable in the chain is tested. An InterruptedException higher up, or an
        // InterruptedIOException (not a subclass), gives false.
        return getRootCause(t) instanceof InterruptedException;
    }

    /**
     * Re-interrupts the current Thread if an interruption is detected among the causes of the given exception
     * (see {@link #wasInterrupted(Throwable)}).
     * Do NOT clear the interrupted state of the Thread.
     * 
     * @param t An exception or null.
     * @see Thread#interrupt()
     */
    public static void propagateInterruption(Throwable t) {
        if ( wasInterrupted(t)) {
            // This only sets the interrupt flag again; nothing is thrown and the flag is never
            // cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks the message of each exception and its causes to find a match with the given message string.
     * 
     * Note that {@link Exception#getMessage()} can be null.
     *
     * @param throwable The current exception thrown.
     * @param message The message we want to find in this Exception or its causes.
     * @return true if a causal exception has a message containing the given message else false.
     */
    public static boolean checkExceptionMessage(Throwable throwable, String message) {
        // The walk starts at throwable itself and covers every cause, skipping null or blank
        // messages. The match is case-sensitive, and a null message argument throws
        // NullPointerException once a non-blank message is reached.
        for(Throwable e = throwable; e != null; e=e.getCause()) {
            String m = e.getMessage();
            if (!StringUtil.isBlank(m) && m.contains(message)) {
                return true;
            }
        }
        // A null throwable returns false.
        return false;
    }


}
