package com.elsatia.util.retry;

import com.elsatia.util.CollectionUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs execute until it succeeds or the strategy stops it, then throws RetryException with the
 * first recorded failure. The attempt count and the exceptions are fields shared by any concurrent
 * calls.
 */
public abstract class Retryable<V> implements Callable<V>
{

  private static final Logger LOG = LogUtil.getLogger(Retryable.class);
  public static final int MAX_EXCEPTIONS_SIZE = 10;
  private final RetryStrategy _strategy;
  /**
   * Null until the first failure. Each call clears it first, so it holds only that call's
   * failures.
   */
  private List<Throwable> _exceptions;
  private int _count;

  public Retryable(RetryStrategy strategy)
  {
    _strategy = strategy != null ? strategy : NeverRetry.INSTANCE;
  }

  public Retryable()
  {
    this(null);
  }

  public RetryStrategy getStrategy()
  {
    return _strategy;
  }

  /**
   * @return True if this retryable is running an automated retry attempt.
   */
  protected boolean isRetry()
  {
    return _count > 1;
  }

  /**
   * @return The current retry number. 1 indicates this is the first execution attempt.
   */
  protected int getRetryCount()
  {
    return _count;
  }

  /**
   * Called after a failure but after {@link RetryStrategy#backoff(int)}. By default does nothing, but serves as a
   * method to reset the state of this retryable for the next attempt.
   */
  public void reset()
  {
    // Base implementation does nothing.
  }

  @Override
  public V call() throws RetryException
  {
    try
    {
      // Taken once, so a duration limit spans every attempt and backoff.
      long startTime = System.currentTimeMillis();
      // Each call reports only its own failures.
      _exceptions = null;

      Throwable prevFailure = null;
      Level prevLevel = null;

      for (_count = 0;;)
      {
        _count++;

        try
        {
          return execute();
        }
        catch (Throwable t)
        {
          // Recorded before the retry decision, so the final report includes the last failure too.
          addException(t);

          RetryStrategy strategy = getStrategy();

          if (strategy.shouldRetry(_count, startTime, t))
          {
            
            Level failureLevel = strategy.getFailureLogLevel(_count);

            if (failureLevel != null && LOG.isLoggable(failureLevel))
            {
              
              // The stack trace is logged only above FINE, and only when class, message or level
              // differ from the previously logged failure. A repeated identical failure logs one
              // line.
              if (logRetryFailureStackTrace(failureLevel, t) && (!isSameException(prevFailure, t) || prevLevel != failureLevel))
              {
                LOG.log(failureLevel, this + " failed, will retry after backoff", t);
              }
              else
              {
                LOG.log(failureLevel, this + " failed, will retry after backoff: " + t);
              }

              // Updated only when something was logged, so comparisons are against the last logged
              // failure.
              prevFailure = t;
              prevLevel = failureLevel;
            }

            // Passed the number of the attempt that just failed.
            strategy.backoff(_count);
            reset();
          }
          else
          {
            break;
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Anything thrown by the strategy, logging, backoff or reset also ends up here and is
      // reported like a failure.
      addException(t);
    }

    // This is more complicated than it appears. If we've tripped an exception, it's possible that we tried
    // to retry the attempt and the same (or similar) exceptions occurred. We need to tell the consumers
    // about all of the similar exceptions but avoid reporting duplicates. This is only possible because all
    // similar exceptions are kept sequentially in the exception list due to the nature in which they are caught.

    Throwable firstFailure = null;

    if (_exceptions != null)
    {
      Throwable previousFailure = null;

      // Only a change from the previous entry is logged. For example, A, A, B, A makes A the cause
      // and logs B and the last A.
      for (Throwable e : _exceptions)
      {
        if (firstFailure == null)
        {
          firstFailure = e;
          previousFailure = e;
        }
        else if (!isSameException(previousFailure, e))
        {
          LOG.log(Level.SEVERE, this + " encountered additional exception executing task.", e);
          previousFailure = e;
        }
      }
    }

    throw new RetryException(firstFailure);
  }

  protected abstract V execute() throws Exception;

  /**
   * Saves the specified exception to the exception chain. The order of the chain is first to last, thus if you wish to
   * replace the exception chain with the specified one, invoke {@link #addFirstExceptionOnly(Throwable)}.
   * 
   * @param t
   *          The exception to save. Null is ignored.
   */
  protected void addException(Throwable t)
  {
    // No exception to save
    
    if (t == null)
    {
      return;
    }

    // Init the exception chain if not initialized

    if (_exceptions == null)
    {
      _exceptions = new ArrayList<>();
    }

    // Save the exception but ensure that we don't add too many exceptions. We'll prefer to keep the first exception
    // encountered (which is at position 0 in the _exceptions chain -- see comment in call() for explanation).
    
    while (_exceptions.size() >= MAX_EXCEPTIONS_SIZE)
    {
      // Drops entries from the end so the first failures survive; when ten are held, the newest
      // stored one is replaced.
      _exceptions.remove(_exceptions.size() - 1);
    }

    _exceptions.add(t);
  }

  /**
   * Saves the specified exception to the beginning of the exception chain if the chain is empty. The order of the chain
   * is first to last. If the chain is not empty, the exception is ignored.
   * 
   * @param t
   *          The exception to save.
   */
  protected void addFirstExceptionOnly(Throwable t)
  {
    // The exception is null or we've already encountered one.
    
    if (t == null || !CollectionUtil.isEmpty(_exceptions))
    {
      return;
    }

    // Save the exception since it is the first

    _exceptions = new ArrayList<>(Collections.singletonList(t));
  }

  /**
   * Returns whether the full stack trace of an exception should be logged when a failure occurs.  This decision
   * is left to the retryable rather than the strategy since other components may require this information to
   * persist.
   *
   * @param failureLevel The level of the failure.
   * @param t The exception that caused the throwable.
   * @return True if the exception stack trace should be logged, false if not.
   */
  protected boolean logRetryFailureStackTrace(Level failureLevel, Throwable t)
  {
    // True for CONFIG, INFO, WARNING and SEVERE; never true for PhasedRetry's FINER first failure.
    return failureLevel.intValue() > Level.FINE.intValue();
  }

  /**
   * Returns the exceptions list.
   * 
   * @return An unmodifiable Collection of exceptions with the order being first occurred to last occurred. If no
   *         exceptions exist, returns an empty collection.
   */
  public Collection<Throwable> getExceptions()
  {
    if (_exceptions == null)
    {
      return Collections.emptyList();
    }

    // A read-only view, so later failures show through it.
    return Collections.unmodifiableCollection(_exceptions);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  /**
   * Compares if both specified throwables are the same class and have the same message. Thus if two different
   * RemoteServerExceptions (the class) both have a message of "Client has timed out" they are assumed to be the same
   * exception.
   * 
   * @param t1
   *          An abstract throwable.
   * @param t2
   *          Another abstract throwable.
   * @return True if both throwables are of the same class and have the same message, false otherwise.
   */
  private static boolean isSameException(Throwable t1, Throwable t2)
  {
    // Null messages match each other, but a null throwable never matches. As a result, the first
    // logged failure always carries its stack trace.
    return (t1 != null && t2 != null && t1.getClass().equals(t2.getClass()) && ObjectUtil.equals(t1.getMessage(), t2.getMessage()));
  }
}
