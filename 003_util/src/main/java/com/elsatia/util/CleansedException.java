package com.elsatia.util;

/**
 * Stripped down Throwable that behaves similarly to but does not require instances of the original Throwable. This is
 * useful as an alternative to serializing arbitrary Throwables that might fail due to problems like ClassNotFound
 * failures on the Throwable class.
 * <p/>
 * <b><i>Note:</i></b> Even though this class extends RuntimeException it should not be used generally as a RuntimeException. This configuration is to take advantage of existent catch and throw rules.
 */
public class CleansedException extends RuntimeException {
	/**
	 * Serialized form version; a change here makes streams written with the old value unreadable.
	 */
	private static final long serialVersionUID = 20090828L;

    private final String _originalName;

	public CleansedException(Throwable t) {
		// Keeps the message and the original cause object; only this level's class is replaced, so
		// the cause is passed on unchanged.
		super(t.getMessage(), t.getCause());
		_originalName = t.getClass().getName();
		setStackTrace(t.getStackTrace());
	}

	public String getOriginalName() {
		return _originalName;
	}

	/**
	 * Skips capturing a trace here, so the only trace kept is the one copied from the original in
	 * the constructor.
	 */
	@Override
	public final Throwable fillInStackTrace() {
		return this;
	}

	@Override
	public String toString() {
		String msg = getMessage();
		return getOriginalName() + (msg != null ? ": " + msg : "");
	}
}
