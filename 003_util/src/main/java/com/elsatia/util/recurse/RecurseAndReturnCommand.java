/*
 * executeAndReturnResult hooks a result command onto a child that passes the child's value to
 * handleResult, and returns the child so the driver runs it next; by default this command then
 * repeats.
 */
package com.elsatia.util.recurse;

public abstract class RecurseAndReturnCommand<T,R> extends BaseRecurseCommand<T>
{

  protected RecurseAndReturnCommand()
  {
    this(null);
  }

  protected RecurseAndReturnCommand(ExecuteWithResultCommand<? super T> resultCmd)
  {
    super(resultCmd);
  }

  protected RecurseCommand executeAndReturnResult(BaseRecurseCommand<? extends R> cmd)
  {
    return cmd.onResult(new ExecuteWithResultCommand<R>()
    {

      @Override
      protected RecurseCommand execute(R result)
      {
        return handleResult(result);
      }

    });
  }

  protected RecurseCommand handleResult(R result)
  {
    return executeAgain();
  }

}
