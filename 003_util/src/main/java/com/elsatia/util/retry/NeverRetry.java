/*
 * Retry strategy that turns down every retry; Retryable falls back to INSTANCE when it is given a
 * null strategy.
 */
package com.elsatia.util.retry;

public final class NeverRetry extends RetryStrategy
{

  public static final RetryStrategy INSTANCE = new NeverRetry();

  @Override
  public boolean shouldRetry(int retryNumber, Object status)
  {
    return false;
  }

  @Override
  public void backoff(int retryNumber)
  {
    throw new UnsupportedOperationException();
  }

}
