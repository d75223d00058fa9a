/*
 * Appends every write to one StringBuilder, which toString copies out and truncate shortens.
 */
package com.elsatia.util.io;

import java.io.Writer;

/**
 * Unsynchronized {@link java.io.StringWriter}, backed by a {@link StringBuilder}. Flushing and
 * closing have no effect; the text stays readable through {@link #toString()}.
 */
public class FastStringWriter extends Writer {
	private final StringBuilder _sb = new StringBuilder();

	@Override
	public void write(int c) {
		// The cast keeps the low 16 bits of c, as Writer.write(int) specifies.
		_sb.append((char) c);
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		_sb.append(cbuf, off, len);
	}

	@Override
	public void write(String str, int off, int len) {
		// StringBuilder.append takes an end index, so off + len turns the length into one.
		_sb.append(str, off, off + len);
	}

	/**
	 * Cuts the text written so far down to at most <code>length</code> characters.
	 */
	public void truncate(int length) {
		if (length < _sb.length()) _sb.setLength(length);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return _sb.toString();
	}
}
