package com.elsatia.util.monitor;

/**
 * {@link ThreadMonitor} is an interface that allows establishment of per-thread messages to help identify what a
 * specific thread is up to.  Those messages are maintained until cleared, and are maintained within a specific
 * {@link ThreadMonitor} instance only.
 *
 */
public interface ThreadMonitor
{
	/**
	 * Publishes a static status message for the current thread under the specified task.
	 *
	 * @param task
	 *            The (non-<code>null</code>/non-empty) task name with which the status should be associated.
	 *
	 * @param statusMessage
	 *            The (non-<code>null</code>) status message. Parameters should be specified using the same format as
	 *            {@link String#format(String, Object...)} and {@link java.text.MessageFormat}, using <code>{n}</code> (where
	 *            <code>n</code> is a zero-based integer indicating the nth parameter. e.g., <code>{0}</code> represents
	 *            the first parameter. Parameters passed in for this method are used directly.
	 */
	void publishStatus(String task, String statusMessage);

	/**
	 * Publishes a status message for the current thread under the specified task which may include positional
	 * parameters, e.g. <code>{0}</code>, that will be evaluated at the time a thread status report is generated.
	 * 
	 * @param task
	 *            The (non-<code>null</code>/non-empty) task name with which the status should be associated.
	 * 
	 * @param statusMessage
	 *            The (non-<code>null</code>) status message. Parameters should be specified using the same format as
	 *            {@link String#format(String, Object...)} and {@link java.text.MessageFormat}, using <code>{n}</code> (where
	 *            <code>n</code> is a zero-based integer indicating the nth parameter. e.g., <code>{0}</code> represents
	 *            the first parameter).
	 * 
	 * @param parameters
	 *            The values substituted for the positional parameters in the status message.
	 */
	void publishStatus(String task, String statusMessage, Object... parameters);

	/**
	 * Clears the status message, if any, for the specified task in the current thread.
	 *
	 * @param task
	 *            The (non-<code>null</code>/non-empty) task name to clear.
	 */
	void clearStatus(String task);

	/**
	 * Clears all statuses for the current thread.
	 */
	void clearAllStatus();
}
