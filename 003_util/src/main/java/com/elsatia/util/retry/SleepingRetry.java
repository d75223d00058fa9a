/*
 * Supplies a retry strategy whose backoff blocks the calling thread: backoff asks the subclass for
 * a delay and sleeps for it, while shouldRetry refuses a thread whose interrupt flag is set before
 * it asks the subclass at all. The two halves meet through the interrupt flag, which backoff sets
 * again when a sleep is cut short.
 */
package com.elsatia.util.retry;

/**
 * A RetryStrategy that backs off by sleeping the current thread for the time given by {@link #getBackoff(int)}. An
 * interrupted thread is never retried: an interrupt during the sleep ends the backoff early and keeps the thread's
 * interrupt flag set, so the next {@link #shouldRetry(int, Object)} returns false.
 */
public abstract class SleepingRetry extends RetryStrategy
{

  @Override
  public boolean shouldRetry(int retryNumber, Object status)
  {
    // isInterrupted is checked first and short-circuits, so shouldRetryImpl never runs for an
    // interrupted thread.
    return !isInterrupted() && shouldRetryImpl(retryNumber, status);
  }

  /**
   * Decides on a retry for a thread that has not been interrupted.
   * 
   * @param retryNumber
   *          The execution number of this attempt. 1 indicates this is the first execution attempt.
   * @param status
   *          An optional object associated with the status of the last execution.
   * @return True if the execution should be reattempted, false if not.
   */
  protected abstract boolean shouldRetryImpl(int retryNumber, Object status);

  /**
   * Returns the time to sleep before the next attempt.
   * 
   * @param retryNumber
   *          The number passed to {@link #backoff(int)}.
   * @return The backoff in milliseconds; zero or less does not sleep.
   */
  public abstract long getBackoff(int retryNumber);

  @Override
  public void backoff(int retryNumber)
  {
    long backoff = getBackoff(retryNumber);
    // Thread.sleep rejects a negative time with IllegalArgumentException, so zero and negative
    // backoffs return here without waiting.
    if (backoff <= 0L)
    {
      return;
    }
    try
    {
      Thread.sleep(backoff);
    }
    catch (InterruptedException e)
    {
      // Restored so that shouldRetry refuses the next attempt and the caller can see the interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
