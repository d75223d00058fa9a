/*
 * Commands run as a loop rather than by recursion: each execute returns the next command, and the
 * loop stops at null.
 */
package com.elsatia.util.recurse;

public interface RecurseCommand
{

  RecurseCommand execute();

  public static final class Util
  {

    private Util()
    {
    }

    public static <T> T executeCommand(BaseRecurseCommand<? extends T> cmd)
    {
      if (cmd == null)
      {
        return null;
      }
      
      // This last command keeps the final value and returns null to end the loop; onResult
      // replaces any result command already attached.
      ExecuteWithResultCommand<T> resultCmd = new ExecuteWithResultCommand<T>()
      {

        @Override
        protected RecurseCommand execute(T result)
        {
          return null;
        }

      };

      cmd.onResult(resultCmd);
      executeCommand((RecurseCommand) cmd);

      return resultCmd.getResult();
    }

    public static void executeCommand(RecurseCommand cmd)
    {
      while (cmd != null)
      {
        cmd = cmd.execute();
      }
    }

  }

}
