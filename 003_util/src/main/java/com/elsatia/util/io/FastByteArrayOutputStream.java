/*
 * Collects written bytes in an array that is replaced by a larger copy when full, with _count
 * marking how much of it holds data.
 */
package com.elsatia.util.io;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Unsynchronized {@link java.io.ByteArrayOutputStream}: an in-memory byte buffer that grows as
 * needed. Closing has no effect.
 */
public class FastByteArrayOutputStream extends OutputStream {
	private byte[] _buf;
	private int _count;

	public FastByteArrayOutputStream() {
		this(32);
	}

	/**
	 * @param size initial capacity in bytes; the buffer grows beyond it as needed.
	 */
	public FastByteArrayOutputStream(int size) {
		if (size < 0) throw new IllegalArgumentException("Negative initial size: " + size);
		_buf = new byte[size];
	}

	private void ensureCapacity(int minCapacity) {
		// A negative minimum means _count + len overflowed int, so the request cannot be met.
		if (minCapacity < 0) throw new OutOfMemoryError("Buffer larger than Integer.MAX_VALUE");
		if (minCapacity > _buf.length) {
			// Doubling keeps growth amortized: a 32-byte buffer asked for 33 grows to 64, and
			// asked for 100 it grows to 100; if doubling overflows, the size is capped at
			// Integer.MAX_VALUE.
			int newCapacity = Math.max(_buf.length << 1, minCapacity);
			if (newCapacity < 0) newCapacity = Integer.MAX_VALUE;
			_buf = Arrays.copyOf(_buf, newCapacity);
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(_count + 1);
		_buf[_count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
		ensureCapacity(_count + len);
		System.arraycopy(b, off, _buf, _count, len);
		_count += len;
	}

	/** @return a copy of the bytes written so far. */
	public byte[] toByteArray() {
		return Arrays.copyOf(_buf, _count);
	}

	/** @return the bytes written so far, decoded with <code>charset</code>. */
	public String toString(Charset charset) {
		// Decodes straight from the live buffer, without copying it first.
		return new String(_buf, 0, _count, charset);
	}
}
