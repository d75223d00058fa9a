package com.elsatia.util;

import java.io.IOException;

/**
 * Indicates that a stream limit was exceeded.
 *
 */
public class StreamLimitExceededException extends IOException {


	private static final long serialVersionUID = 20110919L;

	/**
     * Creates a new exception with the specific message.
     * @param message the exception message
     */
    public StreamLimitExceededException(final String message) {
        // Being an IOException, this is caught by any handler for IOException.
        super(message);
    }
}
