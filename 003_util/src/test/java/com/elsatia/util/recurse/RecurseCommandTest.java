/*
 * Tests of commands that run nested work as a loop rather than through the Java stack. executeImpl
 * returns either a result or a sub-command; the sub-command's result comes back through
 * handleResult, and executeAgain runs the same command once more. A child's result can also be
 * replaced with a fixed value or passed straight on to the caller.
 */
package com.elsatia.util.recurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RecurseCommandTest
{

  /** Sums 1..n by asking a command for n - 1, without using the Java stack. */
  private static final class Sum extends RecurseAndReturnCommand<Long,Long>
  {
    private final int _n;
    private Long _subTotal;
    /**
     * Counts initialize calls; the test expects one, although executeImpl runs twice.
     */
    private int _initialized;

    private Sum(int n)
    {
      _n = n;
    }

    @Override
    protected void initialize()
    {
      _initialized++;
    }

    @Override
    protected RecurseCommand executeImpl()
    {
      // Base case: the sum of 1 to 0 is 0.
      if (_n == 0)
      {
        return result(0L);
      }
      if (_subTotal == null)
      {
        // First pass: hand the work for n - 1 to a sub-command and wait for its result.
        return executeAndReturnResult(new Sum(_n - 1));
      }
      // Second pass, after handleResult has stored the sub-total, for example 10 + 5 = 15 when n
      // is 5.
      return result(_subTotal + _n);
    }

    @Override
    protected RecurseCommand handleResult(Long result)
    {
      _subTotal = result;
      return executeAgain();
    }
  }

  @Test
  public void testDeepRecursionRunsAsALoop()
  {
    Sum sum = new Sum(100000);
    // 100000 levels, each added to the sub-total, give 100000 × 100001 / 2 = 5000050000, beyond
    // int range, hence Long.
    assertEquals(Long.valueOf(5000050000L), RecurseCommand.Util.executeCommand(sum));
    // resumed once after its sub-command, but initialized only once
    assertEquals(1, sum._initialized);
    // A null command yields a null result.
    assertNull(RecurseCommand.Util.executeCommand((BaseRecurseCommand<Object>) null));
  }

  @Test
  public void testFixedAndForwardedResults()
  {
    // the child's own result is ignored in favour of the fixed one
    BaseRecurseCommand<String> fixed = new BaseRecurseCommand<String>()
    {
      @Override
      protected RecurseCommand executeImpl()
      {
        return new Constant("child").onResult(returnFixedResult("fixed"));
      }
    };
    assertEquals("fixed", RecurseCommand.Util.executeCommand(fixed));

    // the child's result goes straight to this command's caller
    BaseRecurseCommand<String> forwarded = new BaseRecurseCommand<String>()
    {
      @Override
      protected RecurseCommand executeImpl()
      {
        return new Constant("child").onResult(returnCommandResult());
      }
    };
    assertEquals("child", RecurseCommand.Util.executeCommand(forwarded));
  }

  private static final class Constant extends BaseRecurseCommand<String>
  {
    private final String _value;

    private Constant(String value)
    {
      _value = value;
    }

    @Override
    protected RecurseCommand executeImpl()
    {
      return result(_value);
    }
  }
}
