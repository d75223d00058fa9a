package com.elsatia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link Map} that initially stores entries for up to one key-value pair, switching to a {@link LinkedHashMap} when
 * needed. The main implementation difference between {@link SmallMap} and this implementation is the way clones are
 * made.
 * @see SmallMap
 */
public class LinkedSmallMap<K, V> extends SmallMap<K, V> {

    /**
     * Used for serialization.
     */
    private static final long serialVersionUID = 20120505L;

    /**
     * Creates a new, empty map.
     */
    public LinkedSmallMap() {
        super();
    }

    /**
     * Creates a new map containing a single key-value pair.
     * 
     * @param k
     *            the key
     * @param v
     *            the value
     */
    public LinkedSmallMap(K k, V v) {
        super(k, v);
    }

    /**
     * Creates a new map containing the entries in the given {@link Map}.
     * 
     * @param m
     *            the entries to add
     */
    public LinkedSmallMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    /**
     * Roughly equivalent to <code>new LinkedSmallMap&lt;K, V&gt;()</code> but better type inference.
     * 
     * @return a new {@code LinkedSmallMap}.
     */
    public static <K, V> LinkedSmallMap<K, V> create() {
        return new LinkedSmallMap<K, V>();
    }

    /**
     * Creates a new {@link Map} optimized for small numbers of elements.
     * 
     * @param expectedSize
     *            the expected size of the new map.
     * @return a new map.
     */
    public static <K, V> Map<K, V> create(int expectedSize) {
        // Zero, negative and one all get the single-pair map. Two or three entries get a
        // LinkedHashMap sized 3, and anything larger gets the default capacity.
        if (expectedSize <= 1) {
            return new LinkedSmallMap<K, V>();
        }
        if (expectedSize <= HM_INIT_CAPACITY) {
            return new LinkedHashMap<K, V>(HM_INIT_CAPACITY);
        }
        return new LinkedHashMap<K, V>();
    }

    /**
     * Creates a new {@link Map}, initializing it from <code>source</code> and choosing an implementation optimized
     * for small numbers of elements.
     * 
     * @param source
     *            the source map of values.
     * @return a new map.
     */
    public static <K, V> Map<K, V> create(Map<? extends K, ? extends V> source) {
        // An empty source gives an empty single-pair map rather than a LinkedHashMap.
        if (CollectionUtil.isEmpty(source)) {
            return new LinkedSmallMap<K, V>();
        }

        int size = source.size();

        if (size == 1) {
            // Exactly one entry is copied into the single-pair form.
            Map.Entry<? extends K, ? extends V> next = source.entrySet().iterator().next();

            return new LinkedSmallMap<K, V>(next.getKey(), next.getValue());
        }

        if (size <= HM_INIT_CAPACITY) {
            // LinkedHashMap keeps the source's iteration order for the two or three copied
            // entries.
            Map<K, V> cur = new LinkedHashMap<K, V>(HM_INIT_CAPACITY);
            cur.putAll(source);
            return cur;
        }

        return new LinkedHashMap<K, V>(source);
    }

    /**
     * Creates a shallow copy of this {@link LinkedSmallMap}.
     */
    @Override
    public LinkedSmallMap<K, V> clone() {
        return (LinkedSmallMap<K, V>) super.clone();
    }

    /**
     * Creates a new empty {@link LinkedHashMap} delegate.
     */
    @Override
    protected <DK, DV> Map<DK, DV> newDelegate(int capacity) {
        // Delegates are always LinkedHashMap, so insertion order is kept once the map outgrows one
        // pair.
        return new LinkedHashMap<DK, DV>(capacity);
    }

    /**
     * Creates a new {@link LinkedHashMap} delegate, initialize from a given map.
     */
    @Override
    protected <DK, DV> Map<DK, DV> newDelegate(Map<DK, DV> m) {
        return new LinkedHashMap<DK, DV>(m);
    }

    /**
     * Creates a shallow copy of the given {@link LinkedHashMap}.
     */
    @Override
    protected Object cloneDelegate(Map<K, V> delegate) {
        // The cast holds because both newDelegate overrides here only create LinkedHashMap
        // instances. The copy is shallow, so keys and values are shared with the original.
        return ((LinkedHashMap<K, V>) delegate).clone();
    }

    /**
     * Serialization hook.
     * 
     * @param out
     *            the stream to serialize to.
     * @throws IOException
     *             if serialization fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Serialization goes through the superclass helpers, so the superclass decides the stream
        // layout for both classes.
        writeObjectImpl(out);
    }

    /**
     * Deserialization hook.
     * 
     * @param in
     *            the input stream to deserialize from.
     * @throws IOException
     *             if deserialization fails.
     * @throws ClassNotFoundException
     *             if any classes in the serialized byte stream aren't found.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readObjectImpl(in);
    }
}
