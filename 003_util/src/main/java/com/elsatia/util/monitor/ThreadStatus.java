package com.elsatia.util.monitor;

import com.elsatia.util.CollectionUtil;
import com.elsatia.util.LogUtil;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link ThreadStatus} is the status for a specific thread depending on what it's up to, when
 * {@link ThreadMonitor#publishStatus(String, String) a status publish request is made}. Generally each thread will
 * have an instance of {@link ThreadStatus} for each task where the status messages are being recorded during execution.
 *
 * @see ThreadMonitor#publishStatus(String, String)
 */
class ThreadStatus
{
	/**
	 * Constructs a {@link ThreadStatus} object given a timestamp for when the status is occurring, the threadId that the
	 * status is occurring under and the status message. This constructor assumes there are no parameterizable values in
	 * the status message
	 * 
	 * @param timestamp
	 *            The (non- <code>null</code>) timestamp for when this status was reported. By convention, a new
	 *            {@link Date} is constructed, and no modifications are made to it in between.
	 * 
	 * @param threadId
	 *            The non-negative thread id of the thread for which the status is being reported.
	 * 
	 * @param statusMessage
	 *            The (non-<code>null</code>) status message. Parameters should be specified using the same format as
	 *            {@link String#format(String, Object...)} and {@link MessageFormat}, using <code>{n}</code> (where
	 *            <code>n</code> is a zero-based integer indicating the nth parameter. e.g., <code>{0}</code> represents
	 *            the first parameter).
	 */
	public ThreadStatus(Date timestamp, long threadId, String statusMessage)
	{
		// Null parameters make getStatus return the message as given.
		this(timestamp, threadId, statusMessage, null);
	}
	
	/**
	 * Constructs a {@link ThreadStatus} object given a timestamp for when the status is occurring, the threadId that the
	 * status is occurring under and the status message.
	 * 
	 * @param timestamp
	 *            The (non- <code>null</code>) timestamp for when this status was reported. By convention, a new
	 *            {@link Date} is constructed, and no modifications are made to it in between.
	 * 
	 * @param threadId
	 *            The non-negative thread id of the thread for which the status is being reported.
	 * 
	 * @param statusMessage
	 *            The (non-<code>null</code>) status message. Parameters should be specified using the same format as
	 *            {@link String#format(String, Object...)} and {@link MessageFormat}, using <code>{n}</code> (where
	 *            <code>n</code> is a zero-based integer indicating the nth parameter. e.g., <code>{0}</code> represents
	 *            the first parameter).
	 * 
	 * @param parameters
	 *            All parameters correlating to all message parameters in the status message (if any), used by the report
	 *            implementations to "render" the final message. The length of this array must be greater than
	 *            the maximum positional index inside <code>statusMessage</code>. e.g., if the statusMessage is
	 *            <code>"First Param: {0} Third Param: {2} First Param Repeated: {0}"</code> than <code>parameters</code>
	 *            must have a length of at least 3.
	 */
	public ThreadStatus(Date timestamp, long threadId, String statusMessage, Object[] parameters)
	{
		// The references are kept as given, with no copies, and parameters are rendered only when
		// getStatus runs, so later changes to the array or its elements appear in reports. The
		// status holds on to those objects until it is cleared.
		_timestamp = timestamp;
		_threadId = threadId;
		_statusMessage = statusMessage;
		_parameters = parameters;
	}
	
	/**
	 * Returns the (non- <code>null</code>) timestamp for this status.
	 * 
	 * @return the timestamp.
	 */
	public Date getTimestamp()
	{
		return _timestamp;
	}
	
	/**
	 * Returns the non-negative thread ID for the thread that this status applies to.
	 * 
	 * @return the thread ID.
	 */
	public long getThreadId()
	{
		return _threadId;
	}
	
	/**
	 * Formats and returns the (non- <code>null</code>) status string.
	 * 
	 * @return the status.
	 */
	public String getStatus()
	{
		try
		{
			// Without parameters, MessageFormat is skipped, so apostrophes and braces in the
			// message appear literally.
			if (CollectionUtil.isEmpty(_parameters))
			{
				return _statusMessage;
			}
			
			// With parameters, MessageFormat rules apply: a single quote starts a quoted section,
			// and numbers use locale grouping. For example, "Processed {0} of {1}" with 5 and
			// 12000 gives "Processed 5 of 12,000" in an English locale.
			return MessageFormat.format(_statusMessage, _parameters);
		} catch (Exception e)
		{
			/* we dont want incomplete statuses to impact the execution of the code */
			StringBuilder buf = new StringBuilder("Error formatting message: ");
			// A malformed pattern such as "{x}" throws IllegalArgumentException. This returns a
			// readable error string, so getStatus never throws and a report never fails on a bad
			// status.
			buf.append(_statusMessage).append("; error: ").append(e.getMessage());
			
			/* the full trace is only logged at FINER */
			if (LOG.isLoggable(Level.FINER))
			{
				// The full stack trace is logged only at FINER.
				LOG.log(Level.FINER, buf.toString(), e);
			}
			
			return buf.toString();
		}
	}
	
	/** the (non- <code>null</code>) timestamp of this status */
	private final Date _timestamp;
	
	/** the non-negative thread ID for this status */
	private final long _threadId;
	
	/** the (non- <code>null</code>) status message. */
	private final String _statusMessage;
	
	/** the parameters of the status message */
	private final Object[] _parameters;
	
	/** logger used for any messages */
	private static final Logger LOG = LogUtil.getLogger(ThreadStatus.class);
}
