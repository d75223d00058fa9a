package com.elsatia.util.retry;

import java.util.Random;
import java.util.logging.Level;

public class PhasedRetry extends SleepingRetry
{

  /**
   * Delays are in seconds, one per phase; the last value repeats for later retries.
   */
  public static final int[] DEFAULT_DELAYS = { 0, 10, 30, 60, 120, 300 };
  public static final int DEFAULT_MAX_RETRIES = DEFAULT_DELAYS.length;
  public static final int DEFAULT_SEVERE_LEVEL_COUNT = 3;

  private static final Random RANDOM = new Random();
  /**
   * Adds up to 400 ms of jitter per second of delay: a 30 s phase waits 30000 to 42000 ms.
   */
  private final static long VARIABLE_DELAY_COEFFICIENT = 400;

  public static final RetryStrategy INSTANCE = new PhasedRetry();

  private final int _maxRetries;
  private final int[] _delays;

  public PhasedRetry()
  {
    this(DEFAULT_MAX_RETRIES);
  }

  public PhasedRetry(int maxRetries)
  {
    this(maxRetries, DEFAULT_DELAYS);
  }

  /**
   * Creates a new PhasedRetry strategy with the specified maximum number of attempts and specified delay phases.
   * 
   * @param maxRetries
   *          The maximum number of retries, must be positive non-trivial.
   * @param delays
   *          a series of delays in seconds that will be used in semi-sequence "phases", which means the last delay time
   *          indicated will be reused after it if the maximum number of retries is higher than the list of delays
   *          specified.
   */
  public PhasedRetry(int maxRetries, int... delays)
  {
    if (maxRetries <= 0)
    {
      throw new IllegalArgumentException("Phased retry requires a positive, non-trivial integer for maximum retry attempts.  Attempted to use: " + maxRetries);
    }

    if (delays == null || delays.length <= 0)
    {
      throw new IllegalArgumentException("Phased retry requires a non-empty sequential series of delays.");
    }

    _maxRetries = maxRetries;
    _delays = delays;
  }

  @Override
  public Level getFailureLogLevel(int retryNumber)
  {
    // Attempt 1 logs at FINER, attempt 2 at WARNING, and attempt 3 or later at SEVERE.
    return retryNumber <= 1 ? Level.FINER : (retryNumber < (DEFAULT_SEVERE_LEVEL_COUNT) ? Level.WARNING : Level.SEVERE);
  }

  @Override
  protected boolean shouldRetryImpl(int retryNumber, Object status)
  {
    // Retry numbers count executions, so a maximum of 6 allows a seventh execution and stops after
    // that one fails.
    return retryNumber <= _maxRetries;
  }

  @Override
  public long getBackoff(int retryNumber)
  {

    // A stairwise function is used to search across the delay values containing one value per phase
    // Phases are 1 based [0...phases]
    int index = Math.max(Math.min(retryNumber, _delays.length) - 1, 0);
    return (_delays[index] * 1000L + (long) (RANDOM.nextDouble() * VARIABLE_DELAY_COEFFICIENT * _delays[index]));
  }

}
