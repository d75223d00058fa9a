package com.elsatia.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@code OutputStream} whose contents goes into an underlying temporary
 * file if the number of bytes reach a specified threshold. Otherwise, the
 * number of bytes written goes into an internal buffer.
 * <p>
 * This is likely only useful when you need to buffer the stream in an
 * intermediate location where this location defaults to a temporary file.
 * Once the stream writing is complete, the {@link #toInputStream()} method
 * can be called to obtain an {@link InputStream} that reflects the data
 * written to this output stream.
 * </p>
 */
public class TempOutputStream extends OutputStream {
	
	/** A default initial size to use when reserving memory for writing to buffer. */
	public static final int DEFAULT_INITIAL_SIZE = 8192; // 8 KiB
	
	/** A default maximum size for writing all data in memory buffer. */
	public static final int DEFAULT_MAX_BUFFER_SIZE = 1048576; // 1 MiB

	// Temporary file name values
	private static final String TEMP_FILE_PREFIX = "tmpout_";
	private static final String TEMP_FILE_SUFFIX = ".dat";

	/**
	 * Set to null once the stream is closed or handed to an input stream. throwIfClosed treats
	 * null as the closed state.
	 */
	private TempData _data;  // data and temp buffer
	/**
	 * Created lazily, on the first byte that does not fit in the buffer. A stream that stays under
	 * the limit never touches the file system.
	 */
	private OutputStream _fos; // file output stream used when writing to temp file

	private final int _maxBufferSize; // upper limit for stream buffer size
	
	/**
	 * Creates a new <code>TempOutputStream</code> using all default values for
	 * initial size and maximum size for writing to buffer. That is, use a default 
	 * initial buffer that can grow until the buffer grows to {@link #DEFAULT_MAX_BUFFER_SIZE} bytes.
	 */
	public TempOutputStream() {
		this(DEFAULT_INITIAL_SIZE);
	}
	
	/**
	 * Creates a new <code>TempOutputStream</code> with the specified initial size
	 * and and a default maximum size for writing to buffer. That is, use 
	 * <i>initialSize</i> for the initial buffer size and allow the buffer to grow 
	 * until the buffer grows to {@link #DEFAULT_MAX_BUFFER_SIZE} bytes.
	 * 
	 * @param initialSize an initial size to use when reserving memory for writing to buffer. 
	 * @throws IllegalArgumentException if <i>initialSize</i> is negative.
	 */
	public TempOutputStream(int initialSize) {
		this(initialSize, DEFAULT_MAX_BUFFER_SIZE);
	}
	
	/**
	 * Creates a new <code>TempOutputStream</code> with the specified initial size
	 * and maximum size to use when writing to buffer. That is, use 
	 * <i>initialSize</i> for the initial buffer size and allow the buffer to grow 
	 * until it reaches <i>maxBufferSize</i>.
	 * 
	 * @param initialSize an initial size to use when reserving memory for writing to buffer. 
	 * @param maxBufferSize an maximum size to use when writing to buffer before writing to
	 *        a temporary file.  
	 * @throws IllegalArgumentException if <i>initialSize</i> or
	 *         <i>maxBufferSize</i> is negative.
	 */
	public TempOutputStream(int initialSize, int maxBufferSize) {
		if (initialSize < 0) {
			throw new IllegalArgumentException("invalid initialSize");
		}
		if (maxBufferSize < 0) {
			throw new IllegalArgumentException("invalid maxBufferSize");
		}
		_maxBufferSize = maxBufferSize;
		_data = new TempData();
		// Capped at the maximum so the buffer never starts larger than it may grow. With a maximum
		// of zero the buffer is empty and every byte goes to the temp file.
		_data._bytes = new byte[Math.min(initialSize, _maxBufferSize)];
	}

	/**
	 * Writes all the bytes from <i>in</i> to this stream.
	 * 
	 * @param in an input stream to read bytes from.
	 * @return a reference to this stream.
	 * @throws IOException if an I/O error occurs reading from <i>in</i> or writing
	 *         to the underlying temp file.
	 */
	public TempOutputStream write(InputStream in) throws IOException {
		StreamUtil.copy(in, this);
		return this;
	}
	
	
	//
	// java.io.OutputStream interface
	//
	
	/**
	 * Writes the specified byte to this stream. If the bytes written has not exceeded
	 * the specified threshold, then it is written to the underlying buffer. Otherwise, 
	 * a temporary file is used to write the number of bytes.
	 *
	 * @param b the byte.
     * @throws IOException if an I/O error occurs. In particular, an 
     *         <code>IOException</code> is thrown if the output stream has been closed.
	 */
	@Override
	public void write(int b) throws IOException {
		throwIfClosed();
		if (canWriteToBuffer()) {
			// The array reference is fetched before the index expression runs, so getBuffer(1)
			// sees the count before it is incremented. canWriteToBuffer guarantees count + 1 <=
			// maximum, so growth never passes the limit.
			getBuffer(1)[_data._numBytes++] = (byte)b;
		} else {
			getFileOutputStream().write(b);
		}
	}

	/**
	 * Writes <code>b.length</code> bytes to this stream.
	 * 
	 * @param b the data.
	 * @throws IOException if an I/O error occurs. In particular, an 
     *         <code>IOException</code> is thrown if the output stream has been closed.
	 * @throws NullPointerException if <code>b</code> is <code>null</code>.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at offset
	 * <code>off</code> to this stream.
	 * <p>
	 * A temporary file is used to write any remaining byte that exceeds the buffer
	 * size.
	 * </p>
	 * @param b the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 * @throws IOException if an I/O error occurs. In particular, an 
     *         <code>IOException</code> is thrown if the output stream has been closed.
	 * @throws NullPointerException if <code>b</code> is <code>null</code>.
     * @throws IndexOutOfBoundsException if <code>off</code> is negative, or <code>len</code> is
     *         negative, or <code>off+len</code> is greater than the length of the array
     *         <code>b</code>.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throwIfClosed();
		int bufBytes = 0;
		if (canWriteToBuffer()) {
			// Only the room left below the threshold goes to memory. Example: with a maximum of
			// 1024 and 1000 bytes buffered, len 100 puts 24 bytes here and 76 in the file,
			// starting at off + 24.
			bufBytes = Math.min(_maxBufferSize - _data._numBytes, len);
			System.arraycopy(b, off, getBuffer(bufBytes), _data._numBytes, bufBytes);
			_data._numBytes += bufBytes;
		}
		// The file is only written once the buffer is full, so all buffered bytes come before all
		// file bytes. Readers rely on that order. A zero-length write never creates the file.
		if (bufBytes < len) {
			getFileOutputStream().write(b, off + bufBytes, len - bufBytes);
		}
	}
	
	/**
	 * Flushes any bytes written to the temporary file, if one was created.
	 * 
	 * @throws IOException if an I/O error occurs.
	 * @see OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
		if (_fos != null) {
			_fos.flush();
		}
	}

	/**
	 * Closes this stream and releases any system resources associated with this stream.
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public void close() throws IOException {
		// The finally block releases the shared data even if closing the file fails. Calling close
		// again is harmless because both steps check for null.
		try {
			closeFileOutputStream();
		} finally {
			releaseSharedData();
		}
	}
	
	/**
	 * Creates a new <code>InputStream</code> from the data written to this stream.
	 * <p>
	 * An efficient implementation is provided for the number of bytes written to
	 * the underlying buffer. This means that a call to this method will <em>not</em>
	 * require an internal temporary file read when the number of bytes written
	 * does not exceed <code>maxBufferSize</code> specified in the ctor.
	 * </p> 	 
	 * @return the new input stream.
	 * @throws IOException if an I/O error occurs during the creation of the new
	 *         input stream.
	 * @throws IOException if this instance has been closed.
	 */
	public InputStream toInputStream() throws IOException {
		throwIfClosed();
		try {
			// Closing first flushes the buffered file stream, so the reader sees every byte
			// written.
			closeFileOutputStream();
			// takes ownership of temp file and buffer data
			return new TempInputStream(_data);
		} finally {
			// The new input stream has already taken its own reference, so this release leaves it
			// as the sole owner. Afterwards this stream behaves as closed, and further writes or a
			// second call throw. If closing the file failed, this release drops the count to zero
			// and the temp file is deleted.
			releaseSharedData();
		}
	}

	/**
	 * Decrements the reference count of the temp data, which can delete the 
	 * temporary file depending if it was used. 
	 */
	private void releaseSharedData() {
		// Closing TempData only decrements the count. The temp file is deleted once no input
		// stream still holds a reference.
		if (_data != null) {
			IOUtil.closeQuietly(_data);
			_data = null;
		}
	}

	/**
	 * Creates a new <code>TempInputStream</code> from the data written to this stream.
	 * <p>
	 * An efficient implementation is provided for the number of bytes written to
	 * the underlying buffer. This means that a call to this method will <em>not</em>
	 * require an internal temporary file read when the number of bytes written
	 * does not exceed <code>maxBufferSize</code> specified in the ctor.
	 * </p> 	 
	 * @return the new input stream.
	 * @throws IOException if an I/O error occurs during the creation of the new
	 *         input stream.
	 * @throws IOException if this instance has been closed.
	 */
	public final TempInputStream toTempInputStream() throws IOException {
		return (TempInputStream) toInputStream();
	}

	/**
	 * Returns <code>true</code> if the number of bytes written to this stream
	 * has not yet reached the specified buffer size. When <code>false</code> is returned,
	 * a temporary file is used to write any remaining bytes. When <code>true</code> is returned,
	 * then bytes will be written to the buffer.
	 * @return <code>true</code> if the number of bytes written to this stream
	 * has not yet reached the specified buffer size.
	 */
	private boolean canWriteToBuffer() {
		// False also means the buffer holds exactly _maxBufferSize bytes, since the count never
		// passes the maximum.
		return _data._numBytes < _maxBufferSize;
	}
	
	/**
	 * Gets the output stream to the underlying temp file. The temp file will be
	 * created if this method was not called yet in this instance.
	 *  
	 * @return the output stream to the underlying temp file.
	 * @throws IOException if a temp file cannot be created or 
	 *         cannot obtain a valid output stream from the temp file.
	 */
	private OutputStream getFileOutputStream() throws IOException {
		if (_fos == null) {
			// Stored in the shared data before the file is opened, so the final release can still
			// delete it if opening fails.
			_data._tempFile = FileUtil.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
			_fos = new BufferedOutputStream(new FileOutputStream(_data._tempFile));
		}
		return _fos;
	}
	
	/**
	 * Closes the output stream to the underlying temp file. If no output stream was created then
	 * this method has no effect.
	 *   
	 * @throws IOException if the output stream cannot be closed.
	 */
	private void closeFileOutputStream() throws IOException {
		if (_fos != null) {
			// Cleared after closing so that close and toInputStream can both call this without
			// closing twice.
			_fos.close();
			_fos = null;
		}
	}

	
    /**
     * Returns the buffer, expanded if necessary to accommodate writing <code>numBytes</code> more bytes.
	 * The buffer grows to at least the required size, doubling its length if that is larger,
	 * but never beyond <code>_maxBufferSize</code>.
     */
	private byte[] getBuffer(int numBytes) {
		// create bigger buffer on overflow
		int count = _data._numBytes + numBytes;
		// Callers never ask past _maxBufferSize, so the cap below never cuts off needed space.
		// Example: with length 8192, 8000 used and 500 more needed, max(8500, 16384) gives 16384,
		// which is then capped at the maximum. If doubling overflows an int, the product goes
		// negative and count is used instead. With an initial size of zero, doubling gives zero
		// and the buffer grows to exactly count.
		if (count > _data._bytes.length) {
			_data._bytes = Arrays.copyOf(_data._bytes, 
					Math.min(Math.max(count, 2 * _data._bytes.length), _maxBufferSize));
		}
		return _data._bytes;
	}
	
	/**
	 * Tests if this <code>TempOutputStream</code> is closed.
	 * 
 	 * @throws IOException if this instance has been closed.
	 */
	private void throwIfClosed() throws IOException {
		if (_data == null) {
			throw new IOException("already closed");
		}
	}
	
	
	/**
	 * Gets the temp file used by the underlying output stream. This will be
	 * <code>null</code> if the underlying temp file was not created.
	 * 
	 * @return the temp file if it was created; <code>null</code> otherwise.
	 */
	File getTempFile() {
		return _data._tempFile;
	}
	
	
	
	// Represents data obtained from the output stream and shared between
	// TempOutputStream and TempInputStream objects.
	// A reference count is used to track the state of the temp file and this object
	// should only be closed when the reference count reaches zero.
	// Once reference count is zero, no further operations can be performed on this 
	// object.
	// The methods are NOT synchronized.
	private static final class TempData implements Closeable {
		public byte[] _bytes;
		public int _numBytes;
		public File _tempFile;
		/**
		 * Starts at one for the owning output stream. Each TempInputStream adds one.
		 */
		public final AtomicInteger _refCount = new AtomicInteger(1);
		
		/**
		 * Reduces the reference count and deletes the temp file associated with this stream data
		 * object when the reference count reaches zero.
		 */
		@Override
		public void close() {
			// we don't track dependent streams, so we only close
			// when the ref count is zero
			if (0 == _refCount.decrementAndGet()) {
				FileUtil.deleteQuietly(_tempFile);
			}
		}
	}
	
	
	/**
	 * An <code>InputStream</code> whose contents exist in memory and/or in a temporary file. Such a 
	 * TempInputStream will only exist if an {@link TempOutputStream} was previously used to store data. 
	 * A TempInputStream can be created by calling {@link TempOutputStream#toInputStream()}.
	 * <p>
	 * The backing temp file is <em>only</em> removed when this stream is 
	 * closed via {@link #close()}.
	 * </p> 
	 *
	 */
	public static final class TempInputStream extends InputStream {
		
		/**
		 * Shared with every stream made by share(). Only the read positions and the file stream
		 * are per stream.
		 */
		private final TempData _data;
		private InputStream _fis; 
		/**
		 * Counts bytes read from the buffer only and stops at _data._numBytes. Progress past that
		 * point is tracked by _fis.
		 */
		private int _curPos; // current read position
		private int _markPos; // marked position
		private boolean _closed = false;  // prevent multiple closing of the shared data
		
		/**
		 * Taking a reference here keeps the temp file alive until this stream is closed, even
		 * after the output stream releases its own.
		 */
		private TempInputStream(TempData data) {
			_data = data;
			_data._refCount.incrementAndGet();
		}

		/**
		 * Create a new stream sharing the same underlying data as this stream.
		 * The temp file and buffer remain until all streams are closed locally 
		 * and from the owning {@link TempOutputStream}. An individual stream 
		 * can be safely closed without effecting other streams.
		 * @return a new stream sharing the same underlying data as this stream.
		 */
		public TempInputStream share() {
			// The new stream starts reading at the beginning, independent of this stream's
			// position.
			return new TempInputStream(_data);
		}
		
		/**
		 * Gets the length of the data in this <code>TempInputStream</code>.
		 * 
		 * @return the length of the data in this <code>TempInputStream</code>.
		 */
		public long getLength() {
			// This is the total size of the data, not the amount left to read. The file part comes
			// from the file's current length.
			long len = _data._numBytes;
			if (canReadFromFile()) {
				len += _data._tempFile.length();
			}
			return len;
		}
		
		File getTempFile() {
			return _data._tempFile;
		}
		
		/**
		 * Writes the remaining contents of this stream to <em>out</em>.
		 * <p>
		 * The bytes held in the underlying buffer are written in a single call,
		 * followed by any bytes in the temp file.
		 * </p>
		 * @param out an output stream to write to.
		 * @throws IOException if an I/O error occurs during writing to <em>out</em>.
		 */
		public void writeTo(OutputStream out) throws IOException {
			if (canReadFromBuffer()) {
				// The array length is only an upper bound. numBufferBytes returns _numBytes -
				// _curPos, so every remaining buffered byte is written.
				int numBytes = numBufferBytes(_data._bytes.length);
				out.write(_data._bytes, _curPos, numBytes);
				_curPos += numBytes;
			}
			if (canReadFromFile()) {
				// Copies from the file stream's current offset, so bytes already read from the
				// file are not written again.
				StreamUtil.copy(getFileInputStream(), out);
			}
		}

		
		//
		// java.io.InputStream interface
		// 
		
		/**
		 * Reads and returns the next byte of data from the input stream as a value
		 * between 0 and 255 inclusive. Returns -1 if the end of the stream has been
		 * reached.
		 * 
		 * @return next byte of data or -1 if the end of the stream has been reached.
		 * @throws IOException if an I/O error occurs.
		 */
		@Override
		public int read() throws IOException {
			if (canReadFromBuffer()) {
				// Masked so a stored byte of -1 comes back as 255 and is not mistaken for end of
				// stream.
				return _data._bytes[_curPos++] & 0xFF;
			} else if (canReadFromFile()) {
				return getFileInputStream().read();
			}
			return -1;
		}

		/**
		 * Reads <code>b.length</code> bytes into the data <i>b</i> from the input 
		 * stream.
		 * 
		 * @param b the data to read to.
		 * @return The total number of bytes read into the buffer, 
		 *         or -1 if there is no more data because the end of the stream has been reached.
		 * @throws IOException if an I/O error occurs.
		 */
		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		/**
		 * Reads <code>len</code> bytes into the specified data <i>b</i> starting at
		 * offset <i>off</i> from the input stream.
		 * <p>
		 * The len bytes from the underlying buffer are tried to be read first.
		 * An underlying temp file is only used of the remaining number of bytes
		 * are requested.
		 * </p>
		 * If the underlying buffer and temp file is unexpectedly modified between
		 * calls to this method, the behavior is unspecified as it was a modification
		 * to the filesystem outside of the Java process.
		 * 
		 * @param b the data to read to.
		 * @param off the start offset of data to place the bytes read from this <code>InputStream</code>.
		 * @param len the number of bytes to be read.
		 * @return the number of bytes read, or -1 if the end of the stream has been reached.
		 * @throws IOException if there is an I/O error
		 *         (for example, the underlying temp file was removed outside this instance). 
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Zero is returned even at end of stream, as the InputStream contract requires for len
			// 0.
			if (len == 0) {
				return 0;
			}
			int n = 0;
			boolean hasBufBytes = false;
			if (canReadFromBuffer()) {
				n = numBufferBytes(len);
				System.arraycopy(_data._bytes, _curPos, b, off, n);
				_curPos += n;
				hasBufBytes = true;
			}
			boolean hasFileBytes = false;
			// The file is read only for what the buffer could not supply, and at most once per
			// call, so fewer than len bytes may come back. Example: with 10 buffered bytes left
			// and len 50, the file supplies up to 40 more.
			if (n < len && canReadFromFile()) {
				int fn = getFileInputStream().read(b, off + n, len - n);
				if (fn >= 0) { // temp file has bytes left to read
					n += fn;
					hasFileBytes = true;
				}
			}
			// -1 only when neither source produced a byte. Buffered bytes followed by an exhausted
			// file still return their count.
			return (hasBufBytes || hasFileBytes) ? n : -1;
		}

		/**
		 * Skips over and discards <code>n</code> bytes of data from this
		 * input stream. The <code>skip</code> method may, for a variety of reasons,
		 * end up skipping over some smaller number of bytes, possibly <code>0</code>.
		 * <p>
		 * The bytes from the underlying buffer are skipped first.
		 * An underlying temp file is only used if more bytes remain to be skipped.
		 * </p>
		 * @param n the number of bytes to be skipped.
		 * @return the actual number of bytes skipped.
		 * @throws IOException if an I/O error occurs while skipping in the temp file. 
		 */
		@Override
		public long skip(long n) throws IOException {
			long numSkipped = 0;
			// Zero or negative n skips nothing and returns 0. Otherwise the buffer is skipped
			// first, then the file.
			if (n > 0) {
				/* Advance the buffer pointer by the buffered */
				numSkipped = numBufferBytes(n);
				_curPos += numSkipped;
				if (numSkipped < n && canReadFromFile()) {
					/* Advance the temp file offset by the remaining */
					numSkipped += getFileInputStream().skip(n - numSkipped);
				}
			}
			return numSkipped;
		}

		/**
		 * Returns an estimate of the number of bytes that can be read (or skipped over)
		 * from this input stream without blocking. While bytes remain in the buffer, this is
		 * the number of remaining buffer bytes (<code>_data._numBytes - _curPos</code>);
		 * otherwise it is the estimate given by the temp file stream, or 0 if there is no temp file.
		 * @return an estimate of the number of bytes that can be read (or skipped over).
		 * @throws IOException if an I/O error occurs.
		 */
		@Override
		public int available() throws IOException {
			if (canReadFromBuffer()) {
				return _data._numBytes - _curPos;
			} else if (canReadFromFile()) {
				return getFileInputStream().available();
			} else {
				return 0;
			} 
		}

		/**
		 * Marks the current position in this input stream. A subsequent
		 * call to the <code>reset</code> method repositions this stream at the
		 * last marked position so that subsequent reads re-read the same bytes.
		 * <p>
		 * The <code>readlimit</code> arguments tells this input stream to
		 * allow that many bytes to be read before the mark position gets
		 * invalidated.
		 * </p>
		 * @param readlimit the maximum limit of bytes that can be read before
		 *          the mark position becomes invalid.
		 */
		@Override
		public void mark(int readlimit) {
			// Both positions are recorded because the data spans the buffer and the file. The file
			// mark is only set if the file stream is already open.
			_markPos = _curPos;
			if (_fis != null) {
				_fis.mark(readlimit);
			}
		}

		/**
		 * Repositions this stream to the position at the time the 
		 * <code>mark</code> method was last called on this input stream.
		 * <p>
		 * Resets the buffer position and, if the temp file stream is open, the temp file 
		 * position to the positions at the time that the <code>mark</code> method was 
		 * last called on this input stream.
		 * </p>
		 * 
		 * @throws IOException if an I/O error occurs. 
		 */
		@Override
		public void reset() throws IOException {
			// The file is reset before _curPos, so a failing reset leaves this stream's position
			// unchanged.
			if (_fis != null) {
				_fis.reset();
			}
			_curPos = _markPos;
		}

		/**
		 * Tests if this input stream supports the mark and reset methods. 
		 * This implementation always returns <code>true</code>.
		 * 
		 * @return <code>true</code> if this stream type supports the mark and reset methods;
		 *         <code>false</code> otherwise.
		 */
		@Override
		public boolean markSupported() {
			return true;
		}

		/**
		 * Closes this input stream and releases any system resources associated 
		 * with the stream. Closing a previously closed stream has no further effect
		 * on the shared data.
		 * 
		 * @throws IOException if an I/O error occurs.
		 */
		@Override
		public void close() throws IOException {
			try {
				// The finally block releases the shared data even if closing the file stream
				// fails.
				if (_fis != null) {
					_fis.close();
					_fis = null; 
				}
			} finally {
				// _closed makes repeated close calls release the shared data only once, so this
				// stream cannot drop a reference held by another.
				if (!_closed) {
					IOUtil.closeQuietly(_data);
					_closed = true;
				}
			}
		}

		private InputStream getFileInputStream() throws IOException {
			if (_fis == null) {
				// Opened lazily at the start of the file. The file holds only bytes that follow
				// the buffer, so its offset needs no adjustment against _curPos.
				_fis = new PassthroughBufferedInputStream(new MarkableFileInputStream(_data._tempFile));
			}
			return _fis;
		}
		
		/**
		 * Gets the number of bytes that can be taken from the buffer starting at
		 * <code>_curPos</code>, limited to <code>numBytes</code>.
		 * @param numBytes the number of bytes to check for.
		 * @return the max number of bytes the buffer has available.
		 */
		private int numBufferBytes(long numBytes) {
			if (_curPos < _data._numBytes) {
				// Example: with 100 bytes buffered, _curPos 90 and 50 requested, this gives 10.
				// The result is never above the int remainder, so the cast is lossless.
				return (int)Math.min(_data._numBytes - _curPos, numBytes);
			}
			return 0;
		}
		
		/**
		 * Returns <code>true</code> if the read position (<code>_curPos</code>)
		 * has not yet reach the number of bytes written (<code>_data._numBytes</code>) 
		 * to the underlying memory buffer; <code>false</code> otherwise.
		 * @return <code>true</code> if the read position has not yet reach the 
		 * number of bytes written to the underlying memory buffer.
		 */
		private boolean canReadFromBuffer() {
			return _curPos < _data._numBytes;
		}

		/**
		 * Returns <code>true</code> if there is an underlying temp file contain
		 * bytes for reading; <code>false</code> when no temp file exists, which 
		 * implies that all data is located in the in-memory buffer.
		 * @return <code>true</code> if there is an underlying temp file contain
		 * bytes for reading; <code>false</code> when no temp file exists.
		 */
		private boolean canReadFromFile() {
			// True whenever a temp file exists, even after it has been read to the end. Callers
			// rely on the file stream itself to report end of data.
			return _data._tempFile != null;
		}
	}
	
}
