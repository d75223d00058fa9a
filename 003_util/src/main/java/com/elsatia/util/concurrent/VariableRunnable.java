package com.elsatia.util.concurrent;

/**
 * A task that chooses the delay before its own next run, as used by
 * {@link com.elsatia.util.ExecutorUtil#scheduleWithVariableDelay}.
 */
public interface VariableRunnable {

	/**
	 * Runs the task once.
	 * 
	 * @return the delay in milliseconds before the next run; zero or a negative value ends the task
	 */
	long run();
}
