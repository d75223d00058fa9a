package com.elsatia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A small {@link Map Map} implementation to be used in order to save memory over {@link HashMap}.
 *
 * If this map has 1 entry, then the entry will be stored directly; otherwise, it delegates to a
 * {@link java.util.HashMap}.
 *
 * @see Map
 * @see HashMap
 */
public class SmallMap<K, V> implements Map<K, V>, Serializable, Cloneable {
	private static final long serialVersionUID = 20120313L;

	/** The initial capacity to use if a new delegate map is created. */
	protected static final int HM_INIT_CAPACITY = 3;

	/**
	 * These sentinels sit in _key and are compared by identity. EMPTY_KEY means no entries.
	 * DELEGATE_KEY means _value holds a HashMap with every entry. Any other key means _key and
	 * _value are the single entry. Being private, neither sentinel can be passed in as a real key.
	 */
	private static final Object EMPTY_KEY = new Object();
	private static final Object DELEGATE_KEY = new Object();
	/**
	 * Both fields are transient because writeObjectImpl writes the entries itself.
	 */
	private transient Object _key = EMPTY_KEY;
	private transient Object _value;

    /** Creates an empty map. */
	public SmallMap() {
	}

    /**
     * Creates a map with the entry's key and value.
     * @param key the key of the first entry
     * @param val the value of the first entry
     */
	public SmallMap(final K key, final V val) {
		set(key, val);
	}

    /**
     * Creates a map that contains the specified map's entries.
     * @param m the map of entries to populate this map with
     */
	public SmallMap(final Map<? extends K, ? extends V> m) {
		// One entry is stored directly. Two or more go into a copied delegate.
		if (!m.isEmpty()) {
			if (m.size() == 1) {
				final Map.Entry<? extends K, ? extends V> e = m.entrySet().iterator().next();
				set(e.getKey(), e.getValue());
			}
			else {
				set(DELEGATE_KEY, newDelegate(m));
			}
		}
	}

    /**
     * Creates a new {@linkplain SmallMap small map} for potentially a single entry.
     * @param <K> the map's {@linkplain Map#keySet() key} type
     * @param <V> the map's {@linkplain Map#values() value} type
     * @return a new {@linkplain SmallMap small map} instance
     */
    public static <K, V> SmallMap<K, V> create() {
        return new SmallMap<K, V>();
    }

    /**
     * Creates a new {@linkplain SmallMap small map} or a {@linkplain HashMap hash map} based on expected size.
     * @param <K> the map's {@linkplain Map#keySet() key} type
     * @param <V> the map's {@linkplain Map#values() value} type
     * @param expectedSize the expected number of entries in the map
     * @return a new {@linkplain SmallMap small map} instance if the expected size is small; otherwise a new
     * {@linkplain HashMap hash map} instance
     * @see HashMap#HashMap()
     * @see HashMap#HashMap(int)
     */
	public static <K, V> Map<K, V> create(final int expectedSize) {
		// An expected size of up to 1 gives a SmallMap, 2 or 3 give a HashMap sized 3, and
		// anything larger gives a HashMap with default capacity.
		if (expectedSize <= 1) {
			return new SmallMap<K, V>();
		}
		else if (expectedSize <= HM_INIT_CAPACITY) {
			return new HashMap<K, V>(HM_INIT_CAPACITY);
		}

		return new HashMap<K, V>();
	}

    /**
     * Creates a new {@linkplain SmallMap smallmap} or a {@linkplain HashMap hash map} instance based on the size of the
     * specified map argument.
     * @param <K> the map's {@linkplain Map#keySet() key} type
     * @param <V> the map's {@linkplain Map#values() value} type
     * @param m the entries to use as the contents for the new map
     * @return a new {@linkplain SmallMap small map} instance if the map argument provided at most 1 entry; otherwise a
     * new {@linkplain HashMap hash map} instance
     */
	public static <K, V> Map<K, V> create(final Map<? extends K, ? extends V> m) {
		if (CollectionUtil.isEmpty(m)) {
			return new SmallMap<K, V>();
		}
		final int size = m.size();
		if (size == 1) {
			final Map.Entry<? extends K, ? extends V> e = m.entrySet().iterator().next();
			return new SmallMap<K, V>(e.getKey(), e.getValue());
		}
		else if (size <= HM_INIT_CAPACITY) {
			final Map<K, V> map = new HashMap<K, V>(HM_INIT_CAPACITY);
			map.putAll(m);
			return map;
		}

		return new HashMap<K, V>(m);
	}

    /** {@inheritDoc} */
    @Override
    public V put(final K key, final V val) {
		// if we have any entries and it's a new key
		if (!isEmpty() && !ObjectUtil.equals(_key, key)) {
			// make sure we are a delegate
			if (!isDelegate()) {
				// A second distinct key moves the existing entry into a new delegate. From then on
				// _key is DELEGATE_KEY, so every key is routed here.
				switchToDelegate();
			}
			return getDelegate().put(key, val);
		}

		// This is reached when the map is empty or the key equals the single key. The empty state
		// holds a null value, so the first put returns null.
		final V oldVal = getTypedValue();
		set(key, val);
		return oldVal;
	}

    /** {@inheritDoc} */
    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
		for (final Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

    /** {@inheritDoc} */
    @Override
    public V get(final Object key) {
		// EMPTY_KEY and DELEGATE_KEY never equal a caller's key, so this only matches the single
		// stored entry.
		if (ObjectUtil.equals(_key, key)) {
			return getTypedValue();
		}
		return isDelegate() ? getDelegate().get(key) : null;
	}

    /** {@inheritDoc} */
    @Override
    public boolean containsKey(final Object key) {
		if (ObjectUtil.equals(_key, key)) {
			return true;
		}
		return isDelegate() ? getDelegate().containsKey(key) : false;
	}

    /** {@inheritDoc} */
    @Override
    public boolean containsValue(final Object value) {
		// Both checks are needed. When empty, _value is null and would match a null value; in
		// delegate mode, _value is the delegate map itself.
		if (!isEmpty() && !isDelegate() && ObjectUtil.equals(_value, value)) {
			return true;
		}
		return isDelegate() ? getDelegate().containsValue(value) : false;
	}

    /** {@inheritDoc} */
    @Override
    public V remove(final Object key) {
		if (ObjectUtil.equals(_key, key)) {
			final V oldVal = getTypedValue();
			clear();
			return oldVal;
		}

		V oldVal = null;

		if (isDelegate()) {
			oldVal = getDelegate().remove(key);
			// An emptied delegate returns to the empty state. A delegate left with one entry stays
			// a delegate.
			if (getDelegate().isEmpty()) {
				clear();
			}
		}

		return oldVal;
	}

    /** {@inheritDoc} */
    @Override
	public void clear() {
		set(EMPTY_KEY, null);
	}

    /** {@inheritDoc} */
    @Override
	public int size() {
		return isEmpty() ? 0 : (isDelegate() ? getDelegate().size() : 1);
	}

    /** {@inheritDoc} */
    @Override
	public boolean isEmpty() {
		return _key == EMPTY_KEY;
	}

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
    	// A single entry hashes as key hash XOR value hash, as Map.hashCode requires, so it
    	// matches any other map holding the same entry.
    	return isEmpty() ? 0 : (isDelegate() ? getDelegate().hashCode() :
    			ObjectUtil.hashCode(_key) ^ ObjectUtil.hashCode(_value));
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
    	// Equality goes through a standard map for the current state, so this equals any Map with
    	// the same entries.
    	return this == o || (o != null && getAsAnyMap().equals(o));
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
    	return getAsAnyMap().toString();
    }

    /** {@inheritDoc} */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
    	// In the empty and single-entry states, the views come from Collections.emptyMap or
    	// singletonMap and cannot be modified. Only in delegate mode are they live views of the
    	// delegate.
    	return getAsAnyMap().entrySet();
    }

    /** {@inheritDoc} */
    @Override
    public Set<K> keySet() {
    	return getAsAnyMap().keySet();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<V> values() {
    	return getAsAnyMap().values();
    }

	private boolean isDelegate() {
		return _key == DELEGATE_KEY;
	}

	private void switchToDelegate() {
		final Map<K, V> delegate = newDelegate(HM_INIT_CAPACITY);
		// The existing entry is copied out before set overwrites _key and _value.
		delegate.put(getTypedKey(), getTypedValue());
		set(DELEGATE_KEY, delegate);
	}

	private Map<K, V> getAsAnyMap() {
    	return isEmpty() ? Collections.<K, V>emptyMap() : (
    			isDelegate() ? getDelegate() : Collections.singletonMap(getTypedKey(), getTypedValue()));
    }

	@SuppressWarnings("unchecked")
	private Map<K, V> getDelegate() {
		// Valid only while isDelegate() is true; otherwise _value is a plain value.
		return (Map<K, V>) _value;
	}

	@SuppressWarnings("unchecked")
	private K getTypedKey() {
		return (K) _key;
	}

	@SuppressWarnings("unchecked")
	private V getTypedValue() {
		return (V) _value;
	}

	private void set(final Object key, final Object val) {
		_key = key;
		_value = val;
	}

	@SuppressWarnings("unchecked")
	@Override
    public SmallMap<K, V> clone() {
		SmallMap<K, V> cl = null;
		try {
			// super.clone copies the fields shallowly. A delegate is cloned so the two maps don't
			// share it, while a single key and value are shared.
			cl = (SmallMap<K, V>) super.clone();
		}
		catch (final CloneNotSupportedException e) {
			throw new UnsupportedOperationException(e);
		}
		if (cl.isDelegate()) {
			cl._value = cloneDelegate((Map<K, V>) cl._value);
		}
		return cl;
	}

    protected <DK, DV> Map<DK, DV> newDelegate(final int initialCapacity) {
    	return new HashMap<DK, DV>(initialCapacity);
    }

    protected <DK, DV> Map<DK, DV> newDelegate(final Map<DK, DV> map) {
    	return new HashMap<DK, DV>(map);
    }

    /**
     * This assumes the delegate is a HashMap. A subclass that overrides newDelegate with another
     * map type must override this too.
     */
    protected Object cloneDelegate(final Map<K, V> delegate) {
		return ((HashMap<K, V>) delegate).clone();
	}

     private void writeObject(final ObjectOutputStream out) throws IOException {
		 writeObjectImpl(out);
	 }

	 /**
	  * The format is an int entry count followed by key and value objects in pairs. No default
	  * fields are written, since both fields are transient.
	  */
	 protected void writeObjectImpl(final ObjectOutputStream out) throws IOException {
		if (isEmpty()) {
			out.writeInt(0);
		}
		else if (isDelegate()) {
			final Map<K, V> delegate = getDelegate();
			out.writeInt(delegate.size());
			for (final Map.Entry<K, V> e : delegate.entrySet()) {
				out.writeObject(e.getKey());
				out.writeObject(e.getValue());
			}
		}
		else {
			out.writeInt(1);
			out.writeObject(_key);
			out.writeObject(_value);
		}
	 }

     private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    	 readObjectImpl(in);
     }

     protected void readObjectImpl(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		 final int size = in.readInt();
		 if (size == 0) {
			 // Field initializers don't run on deserialization, so _key starts as null here.
			 // clear() sets EMPTY_KEY; without it, the map would look like a single entry keyed by
			 // null.
			 clear();
		 }
		 else if (size == 1) {
			 set(in.readObject(), in.readObject());
		 }
		 else if (size > 1) {
			 final Map<Object, Object> delegate = newDelegate(HM_INIT_CAPACITY);
			 // have to put manually
			 for (int i = 0; i < size; ++i) {
				 final Object key = in.readObject();
				 final Object value = in.readObject();
				 delegate.put(key, value);
			 }
			 set(DELEGATE_KEY, delegate);
		 }
	 }
}
