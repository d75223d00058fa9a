package com.elsatia.util;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Closeable iterator interface for forward only iterators that should be explicitly closed.
 *
 * @param <T> the type of elements returned by this iterator
 */
public interface CloseableIterator<T> extends Closeable, Iterator<T> {
}
