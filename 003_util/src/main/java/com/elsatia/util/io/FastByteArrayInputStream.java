/*
 * Streams the bytes of a caller's array from a position that only moves forward; later changes to
 * the array show in what is read.
 */
package com.elsatia.util.io;

import java.io.InputStream;

/**
 * Unsynchronized {@link java.io.ByteArrayInputStream}: reads the bytes of an array, which is
 * used as is, not copied. Closing has no effect.
 */
public class FastByteArrayInputStream extends InputStream {
	private final byte[] _buf;
	private int _pos;

	public FastByteArrayInputStream(byte[] buf) {
		_buf = buf;
	}

	@Override
	public int read() {
		// Masking with 0xff gives values 0 to 255, so a byte holding -1 is not mistaken for end of
		// stream.
		return _pos < _buf.length ? (_buf[_pos++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
		if (_pos >= _buf.length) return -1;
		int n = Math.min(len, _buf.length - _pos);
		System.arraycopy(_buf, _pos, b, off, n);
		_pos += n;
		return n;
	}
}
