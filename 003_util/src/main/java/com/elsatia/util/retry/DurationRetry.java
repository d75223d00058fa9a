package com.elsatia.util.retry;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A DurationRetry is a RetryStrategy based on a {@link PhasedRetry} implementation, but that honors an additional time
 * boundary by stopping the attempts after the specified window of time has passed. Though this does limit the number of
 * attempts that are executed in an absolute sense, the actual number attempts will vary based on the actual time it
 * takes to execute the attempts and their backoff.
 */
public class DurationRetry extends PhasedRetry
{

  private final long _durationInMillis;
  private final Logger _logger;

  public DurationRetry(long durationInMillis, int... delays)
  {
    // Integer.MAX_VALUE retries leaves the duration as the only practical limit.
    this(null, Integer.MAX_VALUE, durationInMillis, delays);
  }

  public DurationRetry(int maxRetries, long durationInMillis, int... delays)
  {
    this(null, maxRetries, durationInMillis, delays);
  }

  public DurationRetry(Logger logger, int maxRetries, long durationInMillis, int... delays)
  {
    super(maxRetries, delays);
    _durationInMillis = durationInMillis;
    _logger = logger;
  }

  @Override
  public boolean shouldRetry(int retryNumber, Object status)
  {
    // Without a start time the duration cannot be checked, so only the three-argument form is
    // supported.
    throw new UnsupportedOperationException("This operation is not supported.");
  }

  @Override
  public boolean shouldRetry(int retryNumber, long startTime, Object status)
  {
    // Checked before the retry count. With 60000 ms and a start of 1000, no retry is granted once
    // the clock passes 61000.
    if (System.currentTimeMillis() > _durationInMillis + startTime)
    {
      if (_logger != null && _logger.isLoggable(Level.FINE))
      {
        _logger.fine("Maximum time exceeded for retries");
      }
      return false;
    }

    return super.shouldRetry(retryNumber, status);
  }
}
