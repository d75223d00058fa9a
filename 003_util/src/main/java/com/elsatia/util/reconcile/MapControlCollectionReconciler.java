/*
 * Backs the control side with the keys of a map and hands each control's map value to a
 * three-argument reconcileDetails. Controls come from a private copy of the key set, so matching
 * removes keys from that copy and never from the map.
 */
package com.elsatia.util.reconcile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * MapControlCollectionReconciler is a {@link CollectionReconciler} that provides a base implementation of a
 * reconciler that uses a {@link Map} as the backing for control data.
 *
 */
public abstract class MapControlCollectionReconciler<ControlType,AncillaryType,ResultType>
    extends CollectionReconciler<ControlType,ResultType>
{

  private final Map<ControlType,AncillaryType> _backingMap;
  private final Collection<ResultType> _resultCollection;
  private final Set<ControlType> _keySet = new HashSet<ControlType>();

  public MapControlCollectionReconciler(Map<ControlType,AncillaryType> backingMap,Collection<ResultType> resultCollection)
  {
    _backingMap = backingMap;
    _resultCollection = resultCollection;
    // The copy is taken once here, so keys added to the map later are not seen, and because
    // reconcile drains the set, a second reconcile finds no controls and drops every result.
    _keySet.addAll(_backingMap.keySet());
  }

  @Override
  protected Iterator<ResultType> getResultIterator()
  {
    return _resultCollection.iterator();
  }

  @Override
  protected Collection<ControlType> getControlCollection()
  {
    return _keySet;
  }

  @Override
  protected void addResult(ResultType result)
  {
    _resultCollection.add(result);
  }

  @Override
  protected void reconcileDetails(ControlType control,ResultType result)
  {
    // The control came out of the key set, so details are null only when its key maps to null.
    reconcileDetails(control,_backingMap.get(control),result);
  }

  protected abstract void reconcileDetails(ControlType control,AncillaryType details,ResultType result);

}
