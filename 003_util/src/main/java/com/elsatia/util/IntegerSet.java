package com.elsatia.util;

import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set of integers, optimized for density.
 */
public class IntegerSet extends BaseIntegerSet<Integer>
{
    private static final long serialVersionUID = 20101110L;

    /** Offset threshold used in both the positive and the negative direction */
    protected static final int OFFSET_THRESHOLD = 1024 * 4;

    /** Creates an empty IntegerSet */
    public IntegerSet()
    {
    }

    /** Creates an IntegerSet with the given offset and values. */
    public IntegerSet(int offset, BitSet values)
    {
        super(offset, values);
    }

    /** Creates an IntegerSet containing the given initial values */
    public IntegerSet(Collection<Integer> initValues)
    {
        addAll(initValues);
    }

    @Override
    public boolean contains(Object o)
    {
        // Null and other Number types return false instead of throwing. For example, contains(5L)
        // is false even when 5 is present.
        if (!(o instanceof Integer)) {
            return false;
        }
        return containsInt((Integer)o);
    }

    @Override
    public Iterator<Integer> iterator()
    {
        return new IntegerIter(intIterator());
    }

    /** Adds the given value to the set. Returns true if the value was not already in the set. */
    @Override
    public boolean add(Integer docId)
    {
        // A null value fails on unboxing with NullPointerException.
        return addInt(docId);
    }

    @Override
    public boolean remove(Object o)
    {
        if (!(o instanceof Integer)) {
            return false;
        }
        return removeInt((Integer)o);
    }

    @Override
    public IntegerSet clone()
    {
        return (IntegerSet)super.clone();
    }

    @Override
    protected int getPositiveOffsetThreshold()
    {
        // The same 4096 is used in both directions.
        return OFFSET_THRESHOLD;
    }

    @Override
    protected int getNegativeOffsetThreshold()
    {
        return OFFSET_THRESHOLD;
    }

    /** Iterator adapting IntegerSet.intIterator() to an Iterator<Integer> */
    private static final class IntegerIter implements Iterator<Integer>
    {
        private final IntIterator _intIter;

        private IntegerIter(IntIterator intIter)
        {
            _intIter = intIter;
        }

        public boolean hasNext()
        {
            return _intIter.hasNext();
        }

        public Integer next()
        {
            return _intIter.next();
        }

        public void remove()
        {
            // Removal is delegated, so support for it depends on the underlying IntIterator.
            _intIter.remove();
        }
    }
}
