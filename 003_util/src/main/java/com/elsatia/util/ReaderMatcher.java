package com.elsatia.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper around a {@link Matcher} for regex matching on a {@link Reader} object.
 * Stores only a (small) part of the read text to be printed to the target writer at a time.
 * This may be preferable over processing large string buffers which cannot fit into memory.
 * 
 *
 */
public class ReaderMatcher implements Closeable {

	
	/** Minimum buffer size for matching in char (16kb). */
	static final int MIN_BUF_SIZE = 1024 * 8;
	
	/** The regex. */
	private final Pattern _regex; 
	
	/** The underlying reader. */
	private final Reader _reader;
	
	/** Length of each internal buffer. */
	private final int _bufLen;
	
	/** Max. length of the match region within both buffers. */
	private final int _maxMatchBufLen;
	
	/** The read char buffers. They are swapped when {@link #_bufStart} exceeds {@link #_bufLen}. */
	private final char[][] _bufs;
	
	/** The buffer that preceded the first one, kept for look-behind; null before the first swap. */
	private char[] _prevBuf;
	
	/** Start index of the buffer chars to match against the regex. */
	private int _bufStart;
	
	/** End index (exclusive) of the buffer chars to match against the regex. */
	private int _bufEnd;
	
	/** <code>true</code> when end of stream has been reached. */
	private boolean _eof;
	
	/**
	 * Creates a buffered matcher for the given reader. 
	 * The minimum required buffer size has to be specified to guarantee matching if a regex
	 * tries to find a match for a string of a given size.
	 *  
	 * @param regex the regex to match (cannot be null)
	 * @param reader the reader to read from (cannot be null).
	 * @param maxMatchLen the max. length of string which can be matched; the buffer size used for
	 * match is the larger of {@link #MIN_BUF_SIZE} and this value, plus this value (negative values are treated as 0)
	 */
	public ReaderMatcher( Pattern regex, Reader reader, int maxMatchLen ) {
		_regex = regex;
		_reader = reader;
		
		// precompute buffer size
		maxMatchLen = Math.max(maxMatchLen, 0);
		_bufLen = Math.max(maxMatchLen, MIN_BUF_SIZE);
		// Example: maxMatchLen 100 gives _bufLen 8192 and _maxMatchBufLen 8292; maxMatchLen 20000
		// gives 20000 and 40000. A match may start anywhere in buffer 0 and run up to maxMatchLen
		// chars into buffer 1.
		_maxMatchBufLen = _bufLen + maxMatchLen;
		_bufs = new char[][] { new char[_bufLen], new char[_bufLen] };
	}
	
	/**
	 * Applies a replacement string to the whole stream (using regex backreferences) and writes the result into a destination writer.
	 * @param replacement regex replacement
	 * @param writer the destination writer
	 * @return destination writer
	 * @throws IOException in case the underlying reader or destination throws an exception
	 */
	public <W extends Writer> W replaceAll( String replacement, W writer ) throws IOException {
		// allocate internal output buffer 50% bigger
		StringBuffer tmpOut = new StringBuffer(_bufLen + (int) (.5 * _bufLen));
		while (fillBuffers()) {
			replaceAllCurrentBuf(replacement, writer, tmpOut);
		}
		return writer;
	}

	/**
	 * Applies the replacement to the current match buffer and writes it to the output. 
	 * Will stop when the current match buffer contains at least one full match
	 * where the match can start at any valid buffer position and the full matched string
	 * fits into the buffer.
	 * Any data (non-matching) from the match buffer is guaranteed to be written to the output
	 * as soon as these are not further needed.
	 * 
	 * @param replacement regex replacement
	 * @param writer destination writer
	 * @param tmpOut temporary internal output buffer
	 * @throws IOException when the destination throws an exception
	 */
	private void replaceAllCurrentBuf( String replacement, Writer writer, StringBuffer tmpOut ) throws IOException {
		//restrict valid matches to the MIN_BUF_SIZE smallest match buffer region (where the match starts)
		int matchBufEnd = !_eof ? Math.min(_bufEnd, _maxMatchBufLen) : _bufEnd;
		// The sequence starts with the text already written, so boundaries, anchors and
		// look-behind see what precedes _bufStart; matches start at _bufStart or later.
		int seqStart = _prevBuf != null ? -_bufLen : 0;
		BufCharSequence seq = new BufCharSequence(seqStart, matchBufEnd);
		Matcher m = _regex.matcher(seq);
		m.region(_bufStart - seqStart, seq.length()).useTransparentBounds(true).useAnchoringBounds(false);
		// appendReplacement copies from the sequence start; the part before _bufStart is dropped
		int written = _bufStart - seqStart;
		tmpOut.setLength(0);
		while (m.find()) {
			// match starts in the second buffer
			int matchBufStart = seq.toBufOffset(m.start());
			// A match starting in buffer 1 is left for the next round, after the swap, when it
			// gets full lookahead; here the sequence end could have cut it short.
			if (!_eof && matchBufStart >= _bufLen) {
				flushPendingData(writer, tmpOut);
				return;
			}
			// appendReplacement has copied the text up to this match plus the replacement into
			// tmpOut. Moving _bufStart to the match end keeps flushPendingData from writing those
			// chars again.
			_bufStart = seq.toBufOffset(m.end());
			m.appendReplacement(tmpOut, replacement);
			tmpOut.delete(0, written);
			written = 0;
			// full match but need more data
			if (!_eof && _bufStart >= _bufLen) {
				flushPendingData(writer, tmpOut);
				return;
			}
		}
		flushPendingData(writer, tmpOut);
		
		// process trailing data
		if (_eof && _bufStart < _bufEnd) {
			writer.write(_bufs[1], _bufStart - _bufLen, _bufEnd - _bufStart);
			_bufStart = _bufEnd;
		}
	}
	
	/**
	 * Flushes all guaranteed pending data from the temporary output buffer and the current match buffer.
	 */
	private void flushPendingData( Writer writer, StringBuffer tmpOut ) throws IOException {
		if (tmpOut.length() > 0) {
			writer.append(tmpOut);
		}
		// Only buffer 0 is written raw; chars in buffer 1 may still begin a match and wait for the
		// next round.
		int flushEnd = Math.min(_bufEnd, _bufLen);
		if (_bufStart < flushEnd) {
			writer.write(_bufs[0], _bufStart, flushEnd - _bufStart);
			_bufStart = flushEnd;
		}
	}
	
	/**
	 * Fills the buffers from the reader. In addition to fetching data, this method
	 * swaps the buffers when {@link #_bufStart} has left the first buffer.
	 * 
	 * @return false when the end of the reader has been reached and there is no data left to process,
	 * true otherwise
	 * @throws IOException when the reader throws an exception
	 */
	private boolean fillBuffers() throws IOException {
		if (_eof) {
			// After end of stream, rounds continue only while unprocessed chars remain.
			return _bufStart < _bufEnd;
		}
		
		// swap buffers
		if (_bufStart >= _bufLen) {
			char[] buf0 = _bufs[0];
			char[] buf1 = _bufs[1];
			_bufs[0] = buf1;
			_bufs[1] = _prevBuf != null ? _prevBuf : new char[_bufLen];
			_prevBuf = buf0;
			_bufStart -= _bufLen;
			_bufEnd -= _bufLen;
		}
		
		// fill buffer
		for (int maxBufLen = _bufLen * 2; _bufEnd < maxBufLen;) {
			char[] curBuf = null;
			int curOff = 0, curLen = 0;
			if (_bufEnd < _bufLen) {
				curBuf = _bufs[0];
				curOff = _bufEnd;
				curLen = _bufLen - _bufEnd;
			} else {
				curBuf = _bufs[1];
				curOff = _bufEnd - _bufLen;
				curLen = maxBufLen - _bufEnd;
			}
			int numChars = _reader.read(curBuf, curOff, curLen);
			if (numChars < 0) {
				_eof = true;
				return _bufStart < _bufEnd;
			}
			_bufEnd += numChars;
		}
		
		return true;
	}
	
	@Override
	public void close() throws IOException {
		if (_reader != null) {
			_reader.close();
		}
	}

	/**
	 * CharSequence implementation wrapping the two input buffers.
	 */
	private final class BufCharSequence implements CharSequence {

		private final int _start, _end;
		
		/**
		 * start and end are absolute offsets across the buffers, negative ones in the previous buffer;
		 * the idx arguments below are relative to start.
		 */
		private BufCharSequence( int start, int end ) {
			_start = start;
			_end = end;
		}
		
		@Override
		public char charAt( int idx ) {
			int bufIdx = toBufOffset(idx);
			return bufIdx < 0 ? _prevBuf[bufIdx + _bufLen] : bufIdx < _bufLen ? _bufs[0][bufIdx] : _bufs[1][bufIdx - _bufLen];
		}

		@Override
		public int length() {
			return _end - _start;
		}

		@Override
		public CharSequence subSequence( int start, int end ) {
			return new BufCharSequence(toBufOffset(start), toBufOffset(end));
		}
		
		private int toBufOffset( int idx ) {
			return _start + idx;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(length());
			int start = _start;
			if (start < 0) { // previous buffer
				int end = Math.min(_end, 0);
				sb.append(_prevBuf, start + _bufLen, end - start);
				start = end;
			}
			if (start < _bufLen) { // buffer 0
				int end = Math.min(_end, _bufLen);
				sb.append(_bufs[0], start, end - start);
				start = end;
			}
			if (start < _end) { // buffer 1
				sb.append(_bufs[1], start - _bufLen, _end - start);
			}
			return sb.toString();
		}
	}
}
