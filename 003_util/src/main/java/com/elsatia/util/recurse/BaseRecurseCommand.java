/*
 * Base for steps run by a driver loop that executes whatever command each step returns.
 * executeImpl picks the next command: result hands a value to the attached result command and
 * continues with it, and executeAgain repeats this step.
 */
package com.elsatia.util.recurse;

/**
 * A RecurseCommand that allows for data to be passed in response to its {@link #execute()} method.
 *
 */
public abstract class BaseRecurseCommand<T> implements RecurseCommand
{

  private ExecuteWithResultCommand<? super T> _resultCmd;
  private boolean _initialized;

  protected BaseRecurseCommand()
  {
    this(null);
  }

  protected BaseRecurseCommand(ExecuteWithResultCommand<? super T> resultCmd)
  {
    _resultCmd = resultCmd;
  }

  public BaseRecurseCommand<T> onResult(ExecuteWithResultCommand<? super T> resultCmd)
  {
    _resultCmd = resultCmd;
    return this;
  }

  @Override
  public RecurseCommand execute()
  {

    // initialize runs only on the first execute, not again on repeats from executeAgain.
    if (!_initialized)
    {
      initialize();
      _initialized = true;
    }

    return executeImpl();

  }

  protected void initialize()
  {
  }

  protected final RecurseCommand result(T result)
  {
    if (_resultCmd != null)
    {
      _resultCmd.setResult(result);
    }

    // With no result command attached this returns null, which ends the driver loop.
    return _resultCmd;
  }

  protected final RecurseCommand noResult()
  {
    return result(null);
  }

  protected final RecurseCommand executeAgain()
  {
    return this;
  }
  
  protected final ExecuteWithResultCommand<? super T> returnCommandResult()
  {
    return _resultCmd;
  }
  
  protected final ExecuteWithResultCommand<Object> returnFixedResult(T result)
  {
    if (_resultCmd != null)
    {
      _resultCmd.setResult(result);
    }
    
    // The wrapper ignores any value set on it and continues to the result command, so it can be
    // given to a child's onResult to swap the child's value for this fixed one.
    return new FixedExecuteWithResultCommand(_resultCmd);
  }
  
  private static final class FixedExecuteWithResultCommand extends ExecuteWithResultCommand<Object>
  {
    
    private final RecurseCommand _nextCmd;
    
    private FixedExecuteWithResultCommand(RecurseCommand nextCmd)
    {
      _nextCmd = nextCmd;
    }

    @Override
    protected RecurseCommand execute(Object result)
    {
      return _nextCmd;
    }
    
  }

  protected abstract RecurseCommand executeImpl();

}
