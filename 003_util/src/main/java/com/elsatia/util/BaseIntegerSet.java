package com.elsatia.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * A homogeneous Set&lt;T&gt; compatible implementation that integrates related bit set driven implementations for
 * docIds, row numbers, etc.
 * 
 * @param <T> the set element type.
 */
public abstract class BaseIntegerSet<T>
	extends AbstractSet<T>
	implements Serializable, Cloneable {
	/** Serial version */
	private static final long serialVersionUID = 20101110L;

	/** A size threshold below which shifting via cloning is discouraged. */
	protected static final int EXECUTE_SHIFT_THRESHOLD = 100;

	/** docId bias offset */
	private int _offset;
	/** bit set */
	private BitSet _values;

	/**
	 * Canned operations with different short-cut conditions.
	 */
	private static enum SetOp {
		/**
		 * Each op works on the raw bits when both sets share an offset or can be brought to one
		 * cheaply, and goes element by element otherwise.
		 */
		EQUALS {
			@Override
			public boolean executeDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				return equalsDiffOffset(set1, set2);
			}
			@Override
			public boolean executeSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable) {
				return equalsSameOffset(set1, set2);
			}
		},
		CONTAINS_ALL {
			@Override
			public boolean executeDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				return containsAllDiffOffset(set1, set2);
			}
			@Override
			public boolean executeSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable) {
				return containsAllSameOffset(set1, set2, set1Mutable);
			}
		},
		CONTAINS_ANY {
			@Override
			public boolean executeDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				return containsAnyDiffOffset(set1, set2);
			}
			@Override
			public boolean executeSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable) {
				return containsAnySameOffset(set1, set2);
			}
		},
		REMOVE_ALL {
			@Override
			public boolean executeDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				return removeAllDiffOffset(set1, set2);
			}
			@Override
			public boolean executeSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable) {
				return removeAllSameOffset(set1, set2);
			}
			@Override
			public boolean noShift(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				// Only set2 is iterated by the element-wise path, so only its size decides; set1
				// may be any size.
				return set2.size() < BaseIntegerSet.EXECUTE_SHIFT_THRESHOLD;
			}
			@Override
			public boolean isMutatingOperation() {
				return true;
			}
		},
		ADD_ALL {
			@Override
			public boolean executeDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				return addAllDiffOffset(set1, set2);
			}
			@Override
			public boolean executeSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable) {
				return addAllSameOffset(set1, set2);
			}
			@Override
			public boolean skip(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				// Sets with disjoint ranges still add members, so the range short-cut used by the
				// other ops must not apply here.
				return false;
			}
			@Override
			public boolean noShift(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
				return set2.size() < BaseIntegerSet.EXECUTE_SHIFT_THRESHOLD;
			}
			@Override
			public boolean isMutatingOperation() {
				return true;
			}
		};

		/**
		 * Execute an operation between two sets with different offsets.
		 * 
		 * @param set1 the left set
		 * @param set2 the right set
		 * 
		 * @return the result
		 */
		public abstract boolean executeDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2);

		/**
		 * Execute an operation between two sets with the same offsets.
		 * 
		 * @param set1 the left set
		 * @param set2 the right set
		 * @param set1Mutable whether the first set is mutable or not.
		 * 
		 * @return the result
		 */
		public abstract boolean executeSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable);

		/**
		 * Skip the operation based on the result of some properties.
		 * 
		 * @param set1 the left set
		 * @param set2 the right set
		 * 
		 * @return true if we can skip the operation
		 */
		public boolean skip(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
			// For every non-adding op, false is the right answer when the ranges are disjoint: not
			// equal, not contained, no common member, nothing removed.
			return BaseIntegerSet.noOverlap(set1, set2);
		}

		/**
		 * Skip offset adjustment if appropriate, e.g. if one set is relatively small.
		 * 
		 * @param set1 the left set
		 * @param set2 the right set
		 * 
		 * @return true if we can do the operation without adjusting the sets to the same offset
		 */
		public boolean noShift(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
			// Below 100 members in either set, element-wise work is preferred over cloning or
			// shifting a bit set.
			return set1.size() < BaseIntegerSet.EXECUTE_SHIFT_THRESHOLD
					|| set2.size() < BaseIntegerSet.EXECUTE_SHIFT_THRESHOLD;
		}

		/**
		 * Check if this is a mutating operation.
		 * 
		 * @return true if it is
		 */
		public boolean isMutatingOperation() {
			return false;
		}
	}

	/**
	 * Default constructor.
	 */
	protected BaseIntegerSet() {
		this(0, new BitSet());
	}

	/**
	 * Normal constructor.
	 * 
	 * @param offset the initial offset
	 * @param values the initial bit set
	 */
	protected BaseIntegerSet(int offset, BitSet values) {
		_offset = offset;
		_values = values;
	}

	/**
	 * Get the current offset.
	 * 
	 * @return the offset
	 */
	protected int getOffset() {
		return _offset;
	}

	/**
	 * Get the size of the bit storage.
	 * 
	 * @return the length
	 */
	protected int getStorageSize() {
		// Counts allocated bits, not members.
		return _values.size();
	}

	/**
	 * Ensure that the internal capacity is available at least lastIntVal.
	 * 
	 * @param lastIntVal a needed size
	 */
	public void ensureCapacity(final int lastIntVal) {
		final int offset = lastIntVal - _offset;
		if (offset <= _values.size()) {
			return;
		}
		// Setting and then clearing the same bit grows the backing storage to cover the index
		// without changing the members.
		_values.flip(offset);
		_values.flip(offset);
	}

	// methods implementing AbstractSet

	@Override
	public boolean isEmpty() {
		return _values.isEmpty();
	}

	@Override
	public int size() {
		return _values.cardinality();
	}

	/**
	 * Get the first integer. Throws a NoSuchElementException if the set is empty.
	 * 
	 * @return the first integer.
	 */
	public int getFirstInt() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return getFirstIntNoCheck();
	}

	/**
	 * Get the first integer. Returns the offset minus one if the set is empty.
	 * 
	 * @return the first integer.
	 */
	private int getFirstIntNoCheck() {
		// On an empty set nextSetBit gives -1, so this yields the offset minus one; callers check
		// emptiness first.
		return _values.nextSetBit(0) + _offset;
	}

	/**
	 * Get the last integer. Throws a NoSuchElementException if the set is empty.
	 * 
	 * @return the last integer.
	 */
	public int getLastInt() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return getLastIntNoCheck();
	}

	/**
	 * Get the last integer. Returns the offset minus one if the set is empty.
	 * 
	 * @return the last integer.
	 */
	private int getLastIntNoCheck() {
		// length() is 0 on an empty set, which again gives the offset minus one.
		return _values.length() - 1 + _offset;
	}

	/**
	 * Check if the set contains the given integer.
	 * 
	 * @param intVal the integer
	 * 
	 * @return true if it contains the integer
	 */
	public boolean containsInt(final int intVal) {
		// Values below the offset have no bit, and this check keeps the index passed to get
		// non-negative.
		if (intVal < _offset) {
			return false;
		}
		return _values.get(intVal - _offset);
	}

	public boolean containsAny(Collection<?> docIdSet) {
		if (isEmpty() || docIdSet.isEmpty()) {
			return false;
		}
		// Only the same concrete class takes the bit-set path; other collections go element by
		// element.
		if (getClass() == docIdSet.getClass()) {
			return execute(this, (BaseIntegerSet<?>) docIdSet, SetOp.CONTAINS_ANY);
		}
		for (Object docId : docIdSet) {
			if (contains(docId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> docIdSet) {
		if (isEmpty()) {
			// An empty set contains only an empty collection.
			return docIdSet.isEmpty();
		}
		if (docIdSet.isEmpty()) {
			return true;
		}
		if (getClass() == docIdSet.getClass()) {
			return execute(this, (BaseIntegerSet<?>) docIdSet, SetOp.CONTAINS_ALL);
		}
		return super.containsAll(docIdSet);
	}

	@Override
	public boolean removeAll(Collection<?> docIdSet) {
		if (isEmpty() || docIdSet.isEmpty()) {
			return false;
		}
		if (getClass() == docIdSet.getClass()) {
			return execute(this, (BaseIntegerSet<?>) docIdSet, SetOp.REMOVE_ALL);
		}
		return super.removeAll(docIdSet);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean addAll(Collection<? extends T> docIdSet) {
		if (docIdSet.isEmpty()) {
			return false;
		}
		if (getClass() == docIdSet.getClass()) {
			BaseIntegerSet<T> other = (BaseIntegerSet<T>) docIdSet;
			if (this.isEmpty()) {
				// The other set's bits are taken and then replaced by a copy or a shifted new
				// BitSet, so the two sets never share storage.
				_offset = other._offset;
				_values = other._values;
				cloneBits(computeOffset(other.getFirstIntNoCheck()));
				return true;
			}
			return execute(this, other, SetOp.ADD_ALL);
		}
		return super.addAll(docIdSet);
	}

	@Override
	public void clear() {
		// The offset is kept; addInt picks a fresh one on the next insert into an empty set.
		_values.clear();
	}

	public IntIterator intIterator() {
		return new IntIterator();
	}

	/**
	 * Add an integer to the set.
	 * 
	 * @param intVal the integer to add
	 */
	public boolean addInt(final int intVal) {
		// Values already present return early and are never passed to validateInt.
		if (containsInt(intVal)) {
			return false;
		}
		// This may be overridden
		validateInt(intVal);

		if (_values.isEmpty()) {
			// An empty set re-bases on the new value so its bits start near index 0.
			_offset = computeOffset(intVal);
		} else if (intVal < _offset) {
			// A value below the offset first moves all bits up to a lower offset so the index
			// stays non-negative.
			shift(computeOffset(intVal));
		}

		_values.set(intVal - _offset);

		return true;
	}

	/**
	 * Remove an integer from the set.
	 * 
	 * @param intVal the integer to remove
	 */
	public boolean removeInt(final int intVal) {
		if (!containsInt(intVal)) {
			return false;
		}
		_values.clear(intVal - _offset);
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			// Other Set types are compared element by element through AbstractSet.
			return super.equals(o);
		}
		BaseIntegerSet<T> other = (BaseIntegerSet<T>) o;
		// Empty sets are handled here because the range test in execute needs real first and last
		// members.
		if (this.isEmpty()) {
			return other.isEmpty();
		}
		if (other.isEmpty()) {
			return false;
		}
		return execute(this, other, SetOp.EQUALS);
	}

	@Override
	public BaseIntegerSet<?> clone() {
		int offset = _offset;
		if (!isEmpty()) {
			// The copy is re-based on its first member; with a threshold of 1000, a set at offset
			// 0 holding only 2500 is copied at offset 2000.
			offset = computeOffset(getFirstIntNoCheck());
		}
		return clone(offset);
	}

	protected BaseIntegerSet<?> clone(final int newOffset) {
		try {
			// super.clone leaves _values shared with this set; cloneBits gives the copy its own
			// BitSet.
			final BaseIntegerSet<?> copy = (BaseIntegerSet<?>) super.clone();
			copy.cloneBits(newOffset);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get int array values.
	 * 
	 * @return the values as an int array
	 */
	public int[] toIntArray() {
		return toIntArrayImpl(new int[size()]);
	}

	/**
	 * Get int array values.
	 * 
	 * @param values an existing array
	 * 
	 * @return the values as an int array
	 */
	public int[] toIntArray(int[] values) {
		final int size = size();
		// An array that is large enough is reused, and slots past size() keep their old contents.
		if (values.length < size) {
			values = new int[size];
		}
		return toIntArrayImpl(values);
	}

	/**
	 * Get int array values impl.
	 * 
	 * @param values an existing array
	 * 
	 * @return the values as an int array
	 */
	private int[] toIntArrayImpl(int[] values) {
		int i = 0;
		for (IntIterator iter = intIterator(); iter.hasNext();) {
			values[i++] = iter.next();
		}
		return values;
	}

	// Protected methods

	/**
	 * Validation of the int that can be overridden.
	 * 
	 * @param intVal the int to add
	 */
	protected void validateInt(final int intVal) {
		// For overriding
	}

	/**
	 * Get the threshold for a positive offset.
	 * 
	 * @return the threshold
	 */
	protected abstract int getPositiveOffsetThreshold();

	/**
	 * Get the threshold for a negative offset.
	 * 
	 * @return the threshold
	 */
	protected abstract int getNegativeOffsetThreshold();

	/**
	 * Compute the offsets.
	 * 
	 * @param intVal the integer
	 * 
	 * @return the corresponding offset.
	 */
	private int computeOffset(final int intVal) {
		if (intVal >= 0) {
			int offThresh = getPositiveOffsetThreshold();
			// Rounds down to a multiple of the threshold; with 1000, 2500 gives 2000.
			return (intVal / offThresh) * offThresh;
		}
		int offThresh = getNegativeOffsetThreshold();
		// Integer division truncates toward zero, so one more block is subtracted to land at or
		// below intVal; with 1000, both -2500 and -2000 give -3000.
		int newOffset = ((intVal / offThresh) - 1) * offThresh;
		// If the product wraps past Integer.MIN_VALUE it lands above intVal, so MIN_VALUE is used;
		// with 1000, Integer.MIN_VALUE would otherwise give 2147483296.
		return newOffset > intVal ? Integer.MIN_VALUE : newOffset;
	}

	/**
	 * Clone the bits with a new offset. If the offset is unchanged, then the bit set is cloned as is.
	 * 
	 * @param newOffset the new offset
	 */
	private void cloneBits(int newOffset) {
		// Both branches leave _values as a BitSet shared with no other set.
		if (_offset == newOffset) {
			_values = (BitSet) _values.clone();
		} else {
			shift(newOffset);
		}
	}

	/**
	 * Shift to a new offset.
	 * 
	 * @param newOffset the new offset
	 */
	private void shift(int newOffset) {
		// Positive when moving to a lower offset, in which case every bit moves up by that amount.
		final int offsetDiff = _offset - newOffset;
		_values = shiftBits(_values, offsetDiff);
		_offset = newOffset;
	}

	/**
	 * Shift bits.
	 * 
	 * @param values values to shift.
	 * @param offset offset diff from base offset
	 * 
	 * @return the result of the operation
	 */
	private static BitSet shiftBits(BitSet values, int offset) {
		// The purpose of the following is to lazily add more capacity the furthest bit
		if (offset > 0) {
			BitSet newValues = new BitSet();
			// The highest member is set first so the new BitSet grows only once; for a non-empty
			// set it is a member anyway, so no extra value results.
			newValues.set(values.length() - 1 + offset);
			for (int val = values.nextSetBit(0); val >= 0; val = values.nextSetBit(val + 1)) {
				newValues.set(val + offset);
			}
			return newValues;
		}
		// A zero or negative diff moves to a higher offset and drops bits below -offset, so the
		// new offset must not exceed the first member.
		return values.get(-offset, values.length());
	}

	/**
	 * Check whether the value ranges of two sets do not overlap.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return true if the ranges do not overlap
	 */
	private static boolean noOverlap(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		return set1.getFirstIntNoCheck() > set2.getLastIntNoCheck()
				|| set2.getFirstIntNoCheck() > set1.getLastIntNoCheck();
	}

	/**
	 * Execute an operation.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean execute(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, SetOp setOp) {
		// Callers rule out empty sets before this point, since the range test needs real first and
		// last members.
		if (setOp.skip(set1, set2)) {
			return false;
		}

		boolean set1Mutable = false;

		if (set1._offset != set2._offset) {
			if (setOp.noShift(set1, set2)) {
				return setOp.executeDiffOffset(set1, set2);
			}
			// Adjust offsets to the smaller offset to minimize enlargements
			if (set1._offset < set2._offset) {
				// set2 is never changed, so it is shifted on a copy.
				set2 = set2.clone(set1._offset);
			} else {
				// Mutating ops shift set1 in place so the result lands in it; other ops work on a
				// copy.
				if (!setOp.isMutatingOperation()) {
					set1 = set1.clone(set2._offset);
				} else {
					set1.shift(set2._offset);
				}
				// set1 is now a private copy or is already being changed, so containsAllSameOffset
				// may overwrite its bits.
				set1Mutable = true;
			}
		}

		return setOp.executeSameOffset(set1, set2, set1Mutable);
	}

	/**
	 * Contains any operation for different offsets.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean containsAnyDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		// Iterate the smaller set
		if (set2.size() < set1.size()) {
			BaseIntegerSet<?> tmp = set1;
			set1 = set2;
			set2 = tmp;
		}
		for (BaseIntegerSet<?>.IntIterator iter = set1.intIterator(); iter.hasNext();) {
			if (set2.containsInt(iter.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Contains any operation for the same offset.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean containsAnySameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		return set1._values.intersects(set2._values);
	}

	/**
	 * Contains all operation for different offsets.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean containsAllDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		for (BaseIntegerSet<?>.IntIterator iter = set2.intIterator(); iter.hasNext();) {
			if (!set1.containsInt(iter.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Contains all operation for the same offset.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean containsAllSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2, boolean set1Mutable) {
		final BitSet set1Values = set1._values;
		final BitSet set2Values = set2._values;
		final int firstOff = set2Values.nextSetBit(0);
		final int len = set2Values.length();

		// To be contained by definition has to be the right size.
		if (firstOff < set1Values.nextSetBit(0) || len > set1Values.length()) {
			return false;
		}
		// Works on a copy of set1's bits up to len unless set1 is a throwaway clone.
		BitSet working = set1Mutable ? set1Values : set1Values.get(0, len);
		// Within set2's range, set bits now mark values missing from set1. For example, set1
		// {1,3,5} and set2 {1,2}: flipping [1,3) gives {2,3,5}, which meets set2 at 2, so the
		// result is false.
		working.flip(firstOff, len);

		return !working.intersects(set2Values);
	}

	/**
	 * Remove all operation for different offsets.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean removeAllDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		boolean removed = false;
		for (BaseIntegerSet<?>.IntIterator iter = set2.intIterator(); iter.hasNext();) {
			removed |= set1.removeInt(iter.next());
		}
		return removed;
	}

	/**
	 * Remove all operation for the same offset.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean removeAllSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		final int oldSize = set1.size();
		set1._values.andNot(set2._values);
		// Membership changed if and only if the count changed.
		return oldSize != set1.size();
	}

	/**
	 * Add all operation for different offsets.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean addAllDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		boolean added = false;
		for (BaseIntegerSet<?>.IntIterator iter = set2.intIterator(); iter.hasNext();) {
			added |= set1.addInt(iter.next());
		}
		return added;
	}

	/**
	 * Add all operation for the same offset.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean addAllSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		final int oldSize = set1.size();
		set1._values.or(set2._values);
		return oldSize != set1.size();
	}

	/**
	 * Equals operation for different offsets.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean equalsDiffOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		// Equal sizes plus containment in one direction imply equality.
		if (set1.size() != set2.size()) {
			return false;
		}
		return containsAllDiffOffset(set1, set2);
	}

	/**
	 * Equals operation for the same offset.
	 * 
	 * @param set1 the left set
	 * @param set2 the right set
	 * 
	 * @return the result of the operation
	 */
	private static boolean equalsSameOffset(BaseIntegerSet<?> set1, BaseIntegerSet<?> set2) {
		// BitSet.equals compares set bits only, so different capacities do not matter.
		return set1._values.equals(set2._values);
	}

	/**
	 * Special int iterator.
	 */
	public final class IntIterator {
		private int _prevVal;
		private int _nextVal;
		private boolean _finished;
		private boolean _removable;

		private IntIterator() {
			// Starting just below the offset makes the first search begin at bit 0.
			findNext(BaseIntegerSet.this._offset - 1);
		}

		/**
		 * Find the next item in the sequence after a given index
		 * 
		 * @param prevVal the index to check after.
		 */
		private void findNext(final int prevVal) {
			// Searches from the previous value rather than a bit index, so it stays correct if the
			// offset changes mid-iteration; a negative index is clamped to 0.
			int searchOffVal = prevVal + 1 - BaseIntegerSet.this._offset;
			if (searchOffVal < 0) {
				searchOffVal = 0;
			}
			int nextOffVal = BaseIntegerSet.this._values.nextSetBit(searchOffVal);
			if (nextOffVal < 0) {
				_finished = true;
				return;
			}
			_nextVal = nextOffVal + BaseIntegerSet.this._offset;
		}

		public boolean hasNext() {
			return !_finished;
		}

		public int next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			_prevVal = _nextVal;
			_removable = true;
			findNext(_prevVal);
			return _prevVal;
		}

		public void remove() {
			if (!_removable) {
				throw new IllegalStateException("Next not called or remove already called");
			}
			// The next value was already found, so clearing this bit does not disturb iteration.
			BaseIntegerSet.this.removeInt(_prevVal);
			_removable = false;
		}
	}
}
