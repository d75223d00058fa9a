package com.elsatia.util.concurrent;

/**
 * A task that can be cancelled with a reason, for example a {@link java.util.concurrent.Future} that records why it
 * was stopped.
 */
public interface Cancellable {

	/**
	 * Attempts to cancel the task.
	 * 
	 * @param mayInterruptIfRunning
	 *            true if the thread running the task should be interrupted; otherwise a running task is allowed to
	 *            complete
	 * @param reason
	 *            why the task is cancelled, may be null
	 * @return false if the task could not be cancelled, typically because it has already completed; true otherwise
	 */
	boolean cancel(boolean mayInterruptIfRunning, String reason);
}
