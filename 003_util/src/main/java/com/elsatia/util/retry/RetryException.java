/*
 * Wraps the first failure recorded by a retry loop in a checked exception, thrown once the
 * strategy permits no further attempt, so callers learn why retrying stopped.
 */
package com.elsatia.util.retry;

/**
 * Thrown by {@link Retryable#call()} once the strategy allows no further attempt. The cause is the first failure
 * recorded; any later, different failures have been logged by the retryable.
 */
public class RetryException extends Exception
{

  private static final long serialVersionUID = 1L;

  /**
   * @param cause
   *          The first failure recorded, may be null if none was.
   */
  public RetryException(Throwable cause)
  {
    super(cause);
  }
}
