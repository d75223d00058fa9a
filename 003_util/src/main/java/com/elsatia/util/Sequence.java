package com.elsatia.util;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Maintains state for a point in time set of Integer values
 * and reports on updates and containment of values within the set.
 */
public interface Sequence {
	// transaction methods
	public boolean beginTransaction() throws Exception;
	
	/**
	 * In SequenceImpl, the remaining methods work on state loaded by beginTransaction, and
	 * endTransaction writes that state back.
	 */
	public void endTransaction() throws Exception;
	
	// maintenance methods
	public boolean containsValue(Integer val) throws IOException;

	public void updateSequence(Collection<Integer> vals) throws IOException;

	public void updateSequence(Integer val) throws IOException;

	
	public void setWindowSize(int size);

	public Iterator<Integer> getCurrentSequence() throws IOException;

	public String getName();

	public void reset(int lastScannedValue);

	public void clear();
}
