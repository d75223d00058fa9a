package com.elsatia.util;

/**
 * A homogeneous Set&lt;Integer&gt; compatible implementation with a configurable window size.
 */
public class BoundedIntegerSet
	extends IntegerSet {
	/** Serial version */
	private static final long serialVersionUID = 20171205L;

	/**
	 * This is only the starting value for each new instance; setWindowSize changes only the
	 * instance it is called on.
	 */
	private static int DEFAULT_WINDOW_SIZE = 1000000;

	/** The maximum supported bounded size. */
	private int _windowSize = DEFAULT_WINDOW_SIZE;

	/**
	 * Get the maximum supported bounded size.
	 * 
	 * @return the bound
	 */
	public int getWindowSize() {
		return _windowSize;
	}

	/**
	 * Set the maximum supported bounded size.
	 * 
	 * @param windowSize the bound
	 */
	public void setWindowSize(final int windowSize) {
		_windowSize = windowSize;
	}
}
