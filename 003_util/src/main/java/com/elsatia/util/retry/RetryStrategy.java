package com.elsatia.util.retry;

import java.util.logging.Level;

/**
 * A RetryStrategy is an object that defines logic for what is done in between retries. Different strategies should
 * implement alternative methods of operating, some with simply retrying immediately (good for low-latency outages),
 * some with configurable backoffs in between retries.
 *
 */
public abstract class RetryStrategy
{

  /**
   * Called immediately after an execution to determine if the process should be reattempted.
   * 
   * @param retryNumber
   *          The execution number of this attempt. 1 indicates this is the first execution attempt.
   * @param status
   *          An optional object associated with the status of the last execution. By default, exceptions are passed as
   *          the status.
   * @return True if the execution should be reattempted, false if not.
   */
  public abstract boolean shouldRetry(int retryNumber, Object status);

  /**
   * Called immediately after an execution to determine if the process should be reattempted.
   * 
   * @param retryNumber
   *          The execution number of this attempt. 1 indicates this is the first execution attempt.
   * @param startTime
   *          Start time of the retry attempt.
   * @param status
   *          An optional object associated with the status of the last execution. By default, exceptions are passed as
   *          the status.
   * @return True if the execution should be reattempted, false if not.
   */
  public boolean shouldRetry(int retryNumber, long startTime, Object status)
  {
    // The start time is ignored here, and strategies with a time limit override this form.
    // Retryable always calls this form, so overriding only the two-argument one still takes
    // effect.
    return shouldRetry(retryNumber, status);
  }

  /**
   * Invoked by the consumer when backoff is desired.
   * 
   * @param retryNumber
   *          The execution number of the <i>next</i> attempt. 2 would indicate this is the first <i>retry</i> attempt.
   */
  public abstract void backoff(int retryNumber);

  /**
   * Returns the log level (if any) for the specified failure. This is useful when you want to dynamically update the
   * log level of a failure even if the same {@link Retryable} is being used.
   * 
   * @param retryNumber
   *          The number of the failure. 1 indicates this is the first execution attempt.
   * @return Gets the log level used for the specified failure.
   */
  public Level getFailureLogLevel(int retryNumber)
  {
    // Every failure logs at WARNING by default; Retryable skips logging when a strategy returns
    // null.
    return Level.WARNING;
  }

  /**
   * Checks if this thread has been interrupted.
   * 
   * @return true if this thread has been interrupted; false otherwise.
   */
  protected boolean isInterrupted()
  {
    // Reads the flag without clearing it, unlike Thread.interrupted().
    return Thread.currentThread().isInterrupted();
  }
}
