/*
 * Makes a result collection agree with a control collection: a result whose control is found is
 * kept and passed to reconcileDetails, a result with no control is dropped, and each control left
 * over gets a new result built and added.
 */
package com.elsatia.util.reconcile;

import java.util.Collection;
import java.util.Iterator;

public abstract class CollectionReconciler<ControlType,ResultType>
{
  public void reconcile()
  {
    for(Iterator<ResultType> iterator = getResultIterator();iterator.hasNext();)
    {
      ResultType result = iterator.next();

      // Matching removes the control from the control collection, so after this loop only
      // unmatched controls remain, and a later result that maps to an already removed control is
      // dropped.
      ControlType control = findAndRemove(result);

      if (control != null)
      {
        reconcileDetails(control,result);
      }
      else
      {
        iterator.remove();
      }
    }

    for(ControlType control : getControlCollection())
    {
      ResultType result = buildResult(control);
      reconcileDetails(control,result);
      addResult(result);
    }
  }

  protected ControlType findAndRemove(ResultType result)
  {
    ControlType control = findOrBuildControl(result);

    return (getControlCollection().remove(control)) ? control : null;
  }

  protected void reconcileDetails(ControlType control,ResultType result)
  {
  }

  protected abstract Iterator<ResultType> getResultIterator();

  protected abstract ControlType findOrBuildControl(ResultType result);

  protected abstract Collection<ControlType> getControlCollection();

  protected abstract ResultType buildResult(ControlType control);

  protected abstract void addResult(ResultType result);
}
