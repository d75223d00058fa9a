/*
 * Gathers static helpers that treat null collections, maps, arrays and iterables as empty, plus
 * Iterable wrappers built on anonymous iterators. The views from filter, apply and reverseIterable
 * hold no copy: each iterator() call opens a fresh iterator on the source and works only as
 * elements are pulled, so changes to the source show through and the source iterator's remove
 * rules still apply. The class-typed filter builds on the Filter-based one, and toString drains an
 * iterable into a list to reuse List's formatting.
 */
package com.elsatia.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Null-safe helpers for collections, arrays and iterables, and lazy filtered and converted views
 * of iterables.
 */
public class CollectionUtil {

	/**
	 * Decides which elements a filtered view keeps.
	 *
	 * @param <T> the element type
	 */
	public interface Filter<T> {
		/** @return true to keep <code>t</code>. */
		boolean accept(T t);
	}

	/**
	 * Converts one value into another.
	 *
	 * @param <A> the argument type
	 * @param <R> the result type
	 */
	public interface Function<A, R> {
		/**
		 * Called once per element each time the apply view's next() is called, so going through a
		 * view twice calls it twice per element.
		 */
		R apply(A a);
	}

	private CollectionUtil() {
		// for utils class
	}

	/** @return true if <code>c</code> is null or has no elements. */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** @return true if <code>m</code> is null or has no entries. */
	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	/** @return true if <code>array</code> is null or has no elements. */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/** @return the length of <code>array</code>, 0 if it is null. */
	public static int length(Object[] array) {
		return array == null ? 0 : array.length;
	}

	/** @return <code>array[index]</code>, or null if the array is null or has no such index. */
	public static <T> T get(T[] array, int index) {
		// An index out of range yields null rather than an exception, the same result as a stored
		// null; for a length-3 array, get(a, 3) and get(a, -1) are both null.
		return array != null && index >= 0 && index < array.length ? array[index] : null;
	}

	/** @return the first element of <code>iterable</code>, or null if it is null or empty. */
	public static <T> T getFirst(Iterable<T> iterable) {
		if (iterable == null) return null;
		Iterator<T> iter = iterable.iterator();
		// Only one element is pulled, so a filtered view runs its filter just until the first
		// accepted element.
		return iter.hasNext() ? iter.next() : null;
	}

	/** @return a fixed-size list view of <code>array</code>; an empty list if it is null. */
	@SafeVarargs
	public static <T> List<T> asList(T... array) {
		if (array == null) return Collections.emptyList();
		// Arrays.asList writes through to the array, so set on the list changes the caller's
		// array, while add and remove throw.
		return Arrays.asList(array);
	}

	/** @return a new modifiable set holding the elements of <code>c</code>; empty if it is null. */
	public static <T> Set<T> asSet(Collection<? extends T> c) {
		return c == null ? new HashSet<T>() : new HashSet<T>(c);
	}

	/** @return <code>iterable</code>, or an empty one if it is null. */
	public static <T> Iterable<T> nullSafe(Iterable<T> iterable) {
		if (iterable == null) return Collections.emptyList();
		return iterable;
	}

	/**
	 * Stores <code>value</code> unless the map holds one for <code>key</code> already.
	 *
	 * @return the value that the map holds for <code>key</code> afterwards: the one already there, else <code>value</code>.
	 */
	public static <K, V> V putIfAbsent(ConcurrentMap<K, V> map, K key, V value) {
		// ConcurrentMap.putIfAbsent returns null when it stored the value, so falling back to
		// value gives the map's value in both cases without a second lookup, even when another
		// thread stores at the same time.
		V old = map.putIfAbsent(key, value);
		return old != null ? old : value;
	}

	/** @return an entry whose setValue throws UnsupportedOperationException. */
	public static <K, V> Map.Entry<K, V> newImmutableEntry(K key, V value) {
		return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
	}

	/**
	 * Wraps an iterator as an Iterable for use in a for-each loop. Every call to
	 * <code>iterator()</code> returns the same iterator, so it can be gone through once only.
	 */
	public static <T> Iterable<T> toIterable(final Iterator<T> iterator) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return iterator;
			}
		};
	}

	/** @return a view that goes through <code>list</code> from its last element to its first. */
	public static <T> Iterable<T> reverseIterable(final List<T> list) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				// Starting at size() places the list iterator after the last element, so
				// hasPrevious and previous walk backwards; a fresh one per iterator() call lets
				// the view be gone through again.
				final ListIterator<T> iter = list.listIterator(list.size());
				return new Iterator<T>() {
					@Override
					public boolean hasNext() {
						return iter.hasPrevious();
					}

					@Override
					public T next() {
						return iter.previous();
					}

					@Override
					public void remove() {
						iter.remove();
					}
				};
			}
		};
	}

	/**
	 * Lazy view of the elements of <code>iterable</code> that <code>filter</code> accepts; a null
	 * filter accepts all. <code>remove()</code> is passed on to the source iterator, and so is only
	 * allowed right after <code>next()</code>.
	 */
	public static <T> Iterable<T> filter(final Iterable<T> iterable, final Filter<? super T> filter) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				final Iterator<T> source = iterable.iterator();
				// Without a filter the source iterator is handed out unwrapped, so its own remove
				// rules hold unchanged.
				if (filter == null) return source;
				return new Iterator<T>() {
					private boolean _hasNext;
					private T _next;

					@Override
					public boolean hasNext() {
						// Skips rejected elements and stops at the first accepted one, caching it
						// so repeated hasNext calls don't advance the source; over [1, 2, 3]
						// keeping odd numbers, the first hasNext consumes 1, and the one after
						// next() consumes 2 and 3 before caching 3.
						while (!_hasNext && source.hasNext()) {
							T t = source.next();
							if (filter.accept(t)) {
								_next = t;
								_hasNext = true;
							}
						}
						return _hasNext;
					}

					@Override
					public T next() {
						if (!hasNext()) throw new NoSuchElementException();
						T t = _next;
						// Clearing the cache makes the next hasNext pull from the source again and
						// drops the reference to the returned element.
						_next = null;
						_hasNext = false;
						return t;
					}

					@Override
					public void remove() {
						// After hasNext() the source stands past the element that next() returned.
						if (_hasNext) throw new IllegalStateException("remove() after hasNext()");
						source.remove();
					}
				};
			}
		};
	}

	/** Lazy view of the elements of <code>iterable</code> that are instances of <code>type</code>, cast onto it. */
	@SuppressWarnings("unchecked")
	public static <T> Iterable<T> filter(Iterable<?> iterable, final Class<T> type) {
		return (Iterable<T>) filter((Iterable<Object>) iterable, new Filter<Object>() {
			@Override
			public boolean accept(Object o) {
				// A null element is never an instance, so nulls are always dropped.
				return type.isInstance(o);
			}
		});
	}

	/** Lazy view that applies <code>function</code> to each element of <code>iterable</code>. */
	public static <A, R> Iterable<R> apply(final Iterable<A> iterable, final Function<? super A, ? extends R> function) {
		return new Iterable<R>() {
			@Override
			public Iterator<R> iterator() {
				final Iterator<A> source = iterable.iterator();
				return new Iterator<R>() {
					@Override
					public boolean hasNext() {
						return source.hasNext();
					}

					@Override
					public R next() {
						// The view adds no end check of its own; what happens past the end is
						// decided by the source's next().
						return function.apply(source.next());
					}

					@Override
					public void remove() {
						source.remove();
					}
				};
			}
		};
	}

	/** @return the elements of <code>iterable</code> in the form "[a, b, c]"; "null" if it is null. */
	public static String toString(Iterable<?> iterable) {
		// The cast to Object selects String.valueOf(Object), which gives the text "null" instead
		// of calling the char[] overload.
		if (iterable == null) return String.valueOf((Object) null);
		List<Object> elements = new ArrayList<Object>();
		for (Object o : iterable) {
			elements.add(o);
		}
		return elements.toString();
	}
}
