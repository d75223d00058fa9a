/*
 * Tests of reconcilers that bring a result collection into line with a set of controls. Each
 * result is mapped to its control; results whose control is unknown, or already matched, are
 * dropped, and a result is built for every control still unmatched. Every kept pair goes to
 * reconcileDetails, and the map variant also hands over the value stored under the control's key.
 */
package com.elsatia.util.reconcile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionReconcilerTest
{

  @Test
  public void testResultsFollowTheControls()
  {
    // controls are lower-case names, results their upper-case forms
    List<String> controls = new ArrayList<String>(Arrays.asList("a", "b", "c"));
    // "X" maps to control "x", which is not in the list, and the second "A" repeats a control
    // already matched.
    List<String> results = new ArrayList<String>(Arrays.asList("B", "X", "A", "A"));
    final List<String> details = new ArrayList<String>();
    new SimpleCollectionReconciler<String,String>(controls, results)
    {
      @Override
      protected String findOrBuildControl(String result)
      {
        return result.toLowerCase();
      }

      @Override
      protected String buildResult(String control)
      {
        return control.toUpperCase();
      }

      @Override
      protected void reconcileDetails(String control, String result)
      {
        details.add(control + "=" + result);
      }
    }.reconcile();

    // the unknown and the duplicate result are dropped, the missing one is built
    assertEquals(Arrays.asList("B", "A", "C"), results);
    // Details come first for the matched results in result order, then for the built result.
    assertEquals(Arrays.asList("b=B", "a=A", "c=C"), details);
    // the control collection keeps only the controls no result matched
    assertEquals(Collections.singletonList("c"), controls);
  }

  @Test
  public void testMapReconcilerPassesDetailsAndKeepsTheMap()
  {
    Map<String,Integer> sizes = new LinkedHashMap<String,Integer>();
    sizes.put("small", 1);
    sizes.put("large", 9);
    // "gone" is not a key of the map, so "gone:5" is dropped, while "large:0" matches its key.
    List<String> results = new ArrayList<String>(Arrays.asList("large:0", "gone:5"));
    final List<String> details = new ArrayList<String>();
    new MapControlCollectionReconciler<String,Integer,String>(sizes, results)
    {
      @Override
      protected String findOrBuildControl(String result)
      {
        return result.substring(0, result.indexOf(':'));
      }

      @Override
      protected String buildResult(String control)
      {
        return control + ":0";
      }

      @Override
      protected void reconcileDetails(String control, Integer size, String result)
      {
        // The size is the map value stored under the control key.
        details.add(result + "->" + size);
      }
    }.reconcile();

    assertEquals(Arrays.asList("large:0", "small:0"), results);
    assertEquals(Arrays.asList("large:0->9", "small:0->1"), details);
    // Unlike the list of controls above, the map keeps both entries.
    assertEquals(2, sizes.size());
  }
}
