/*
 * Hands out the characters of a string from a position that only moves forward, with no locking.
 */
package com.elsatia.util.io;

import java.io.Reader;

/**
 * Unsynchronized {@link java.io.StringReader}. Closing has no effect.
 */
public class FastStringReader extends Reader {
	private final String _str;
	private int _pos;

	public FastStringReader(String str) {
		_str = str;
	}

	@Override
	public int read() {
		return _pos < _str.length() ? _str.charAt(_pos++) : -1;
	}

	@Override
	public int read(char[] cbuf, int off, int len) {
		if (off < 0 || len < 0 || len > cbuf.length - off) throw new IndexOutOfBoundsException();
		// A zero-length request returns 0 before the end check, so it never reports end of stream.
		if (len == 0) return 0;
		if (_pos >= _str.length()) return -1;
		int n = Math.min(len, _str.length() - _pos);
		_str.getChars(_pos, _pos + n, cbuf, off);
		_pos += n;
		return n;
	}

	@Override
	public void close() {
	}
}
