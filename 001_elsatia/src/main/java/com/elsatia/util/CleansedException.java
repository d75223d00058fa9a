package com.elsatia.util;

/**
 * Stands in for a throwable whose class may not be serialized, keeping its message,
 * cause, stack trace and original class name.
 */
public class CleansedException extends RuntimeException
{
	private static final long serialVersionUID = 20090828L;
	
	private final String _originalName;

	public CleansedException(Throwable t)
	{
		// Only this throwable is replaced. Its cause is written as a separate object and passes
		// through the same replacement check.
		super(t.getMessage(), t.getCause());
		_originalName = t.getClass().getName();
		setStackTrace(t.getStackTrace());
	}
	
	/**
	 * Returns the original class name of the exception.
	 */
	public String getOriginalName()
	{
		return _originalName;
	}
	
	@Override
	public String toString()
	{
		String msg = getMessage();
		// Prints the original class name, so logged output reads like the original exception.
		return getOriginalName() + ((msg != null) ? (": " + msg) : "");
	}

}
