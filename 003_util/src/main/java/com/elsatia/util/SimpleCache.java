package com.elsatia.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple {@link Map Map}-based cache backed by a {@link LinkedHashMap}. Once the cache grows beyond its maximum
 * size, the eldest entry is removed. The cache is not synchronized.
 *
 */
public class SimpleCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 20120627L;

    /** The maximum size of this cache. */
	private final int _maxCacheSize;

    /**
     * Creates a new cache of the specified maximum size.
     *
     * @param maxCacheSize the maximum size of the cache
     * @see LinkedHashMap#LinkedHashMap(int, float, boolean)
     */
	public SimpleCache(final int maxCacheSize) {
        // The initial capacity is the maximum size plus one, clamped to 1..16. A maximum of 5
        // gives 6, 100 gives 16, and a negative maximum gives 1.
        this(maxCacheSize, defaultInitialCapacity(maxCacheSize), 0.75f, false);
    }

    /**
     * Creates a new cache of the specified maximum size with the specified order.
     *
     * @param maxCacheSize the maximum size of the cache
     * @param accessOrder `true` for access-order, `false` for insertion-order
     * @see LinkedHashMap#LinkedHashMap(int, float, boolean)
     */
    public SimpleCache(final int maxCacheSize, final boolean accessOrder) {
        this(maxCacheSize, defaultInitialCapacity(maxCacheSize), 0.75f, accessOrder);
    }

    /**
     * Creates a new cache of the specified maximum size and the specified inital capacity with the default load factor.
     *
     * @param maxCacheSize the maximum size of the cache
     * @param initCap the non-negative sized initial capacity
     * @see LinkedHashMap#LinkedHashMap(int, float, boolean)
     */
    public SimpleCache(final int maxCacheSize, final int initCap) {
        this(maxCacheSize, initCap, 0.75f, false);
    }

    /**
     * Creates a new cache of the specified maximum size, the specified inital capacity and load factor.
     *
     * @param maxCacheSize the maximum size of the cache
     * @param initCap the non-negative sized initial capacity
     * @param loadFactor the load factor
     * @see LinkedHashMap#LinkedHashMap(int, float, boolean)
     */
    public SimpleCache(final int maxCacheSize, final int initCap, final float loadFactor) {
        this(maxCacheSize, initCap, loadFactor, false);
    }

    /**
     * Creates a new cache of the specified maximum size, the specified inital capacity, load factor, and access order.
     *
     * @param maxCacheSize the maximum size of the cache
     * @param initCap the non-negative sized initial capacity
     * @param loadFactor the load factor
     * @param accessOrder `true` for access-order, `false` for insertion-order
     * @see LinkedHashMap#LinkedHashMap(int, float, boolean)
     */
    public SimpleCache(final int maxCacheSize, final int initCap,
                             final float loadFactor, final boolean accessOrder) {
		// With access order, a get moves the entry to the end, so eviction drops the least
		// recently used entry. With insertion order, it drops the oldest inserted one.
		super(initCap, loadFactor, accessOrder);
		_maxCacheSize = maxCacheSize;
	}

    /**
     * Gets the maximum cache size defined in the constructor.
     *
     * @return the maximum size of the cache
     */
	public int getMaxCacheSize() {
		return _maxCacheSize;
	}

    /**
     * Returns a {@link Set Set} view backed by this {@link Map Map}. This map must be empty.
     *
     * @return a {@link Set Set} backed by the {@link Map Map} cache
     * @throws IllegalStateException if this map is not empty
     */
    public Set<K> asSet() {
        // Collections.newSetFromMap needs an empty map, and existing values would not be Boolean.
        // The returned set writes through to this cache, so the maximum size and eviction still
        // apply to it.
        if (! isEmpty()) {
            throw new IllegalStateException("this Map must be empty in order to convert to a Set");
        }

        return Collections.newSetFromMap((Map<K, Boolean>) this);
    }

    /** {@inheritDoc} */
    @Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> e) {
		// LinkedHashMap calls this after each insertion and removes at most one entry per call. A
		// maximum of 0 evicts each new entry right after it is added.
		final boolean remove = size() > _maxCacheSize;
        if (remove) {
            // The callback runs before LinkedHashMap removes the entry, so the entry is still in
            // the map at that point.
            removing(e);
        }
        return remove;
	}

    /**
     * Callback method invoked when the eldest entry is about to be removed because the cache exceeded its maximum
     * size. Does nothing by default.
     *
     * @param e the entry about to be removed
     */
    protected void removing(final Map.Entry<K, V> e) {}

    /**
     * Computes the default initial capacity: one more than the maximum cache size, but at least 1 and at most 16.
     *
     * @param maxCacheSize the maximum size of the cache
     * @return the initial capacity that should be used in an empty cache
     */
    private static int defaultInitialCapacity(final int maxCacheSize) {
        return Math.min(Math.max(maxCacheSize + 1, 1), 16);
    }
}
