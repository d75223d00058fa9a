package com.elsatia.util.recurse;

/**
 * A RecurseCommand that allows for data to be {@link #setResult(Object) set} on it.
 *
 */
public abstract class ExecuteWithResultCommand<T> implements RecurseCommand
{

  private T _result;

  /**
   * Package-private, so only commands in this package can hand over a result.
   */
  void setResult(T result)
  {
    _result = result;
  }
  
  public T getResult()
  {
    return _result;
  }

  @Override
  public final RecurseCommand execute()
  {
    return execute(getResult());
  }

  public void reset()
  {
    setResult(null);
  }

  protected abstract RecurseCommand execute(T result);

}
