package com.elsatia.util.reconcile;

import java.util.Collection;
import java.util.Iterator;

/**
 * SimpleCollectionReconciler is a {@link CollectionReconciler} that takes two {@link Collection}s as the source
 * of control information and collector of results.
 *
 */
public abstract class SimpleCollectionReconciler<ControlType,ResultType> extends CollectionReconciler<ControlType,ResultType>
{

  private final Collection<ControlType> _controlCollection;
  private final Collection<ResultType> _resultCollection;

  public SimpleCollectionReconciler(Collection<ControlType> controls,Collection<ResultType> results)
  {
    // The collection is used in place: after reconcile it holds only the controls that no result
    // matched.
    _controlCollection = controls;
    // This collection must support iterator removal and add, because reconcile drops results from
    // it and appends new ones.
    _resultCollection = results;
  }

  @Override
  protected Iterator<ResultType> getResultIterator()
  {
    return _resultCollection.iterator();
  }

  @Override
  protected Collection<ControlType> getControlCollection()
  {
    return _controlCollection;
  }

  @Override
  protected void addResult(ResultType result)
  {
    _resultCollection.add(result);
  }

}
