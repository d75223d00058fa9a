package com.elsatia.util;

import java.io.Serializable;

/**
 * A reference to an object that includes the time (milliseconds since 1970) stored.
 *
 */
public class StampedReference<T> implements Serializable {
	private static final long serialVersionUID = 20100430L;

	/**
	 * Both fields are final, so the reference and timestamp never change after construction. The
	 * referenced object itself still may.
	 */
	private final T _ref;
	private final long _timestamp;

    /** Creates an empty reference. */
	public StampedReference() {
		// Stores null stamped with the current time.
		this(null);
	}

    /**
     * Creates a new reference object based on the specified argument.
     *
     * The timestamp is the current time of creation.
     *
     * @param ref the reference to store
     */
	public StampedReference(final T ref) {
		// The stamp is wall-clock time from System.currentTimeMillis, so it can move backwards if
		// the system clock is changed.
		this(ref, System.currentTimeMillis());
	}

    /**
     * Creates a new reference object based on the specified arguments.
     *
     * @param ref the reference to store
     * @param timestamp the timestamp in ms since 1970
     */
	public StampedReference(final T ref, final long timestamp) {
		_ref = ref;
		_timestamp = timestamp;
	}

    /**
     * Gets the reference defined in the constructor.
     *
     * @return the stored reference
     */
	public T get() {
		return _ref;
	}

    /**
     * Gets the timestamp for the reference.
     *
     * @return the timestamp in ms since 1970
     */
	public long getTimestamp() {
		return _timestamp;
	}

    @Override
    public String toString() {
        // Prints as, for example, "value (at 1000)". A null reference prints as "null".
        return get() + " (at " + getTimestamp() + ")";
    }

    /**
     * Creates a new empty reference object.
     *
     * The timestamp initially corresponds with the instantiation of the reference.
     *
     * @param <T> the type for the stored reference
     * @return a reference wrapper with the current time
     * @see System#currentTimeMillis()
     */
    public static <T> StampedReference<T> create() {
        return new StampedReference<T>();
    }

    /**
     * Creates a new reference object based on the specified argument.
     *
     * The timestamp initially corresponds with the instantiation of the reference.
     *
     * @param <T> the type for the stored reference
     * @param ref the reference to store
     * @return a new reference wrapper with the current time
     * @see System#currentTimeMillis()
     */
    public static <T> StampedReference<T> create(final T ref) {
        return new StampedReference<T>(ref);
    }

    /**
     * Creates a new reference object based on the specified arguments.
     *
     * @param <T> the type for the stored reference
     * @param ref the reference to store
     * @param timestamp the timestamp in ms since 1970
     * @return a new reference wrapper with the specified timestamp
     */
    public static <T> StampedReference<T> create(final T ref, final long timestamp) {
        return new StampedReference<T>(ref, timestamp);
    }
}
