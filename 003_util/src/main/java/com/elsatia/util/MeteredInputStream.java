package com.elsatia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks the total bytes read from the data source.
 */
public class MeteredInputStream extends
        FilterInputStream {

    protected static final int STOP_READ = -1;
    
    private long _length;
    /**
     * This holds the value of _length when mark was called, and reset restores it.
     */
    private long _mark;

    /**
     * Create a new <code>MeteredInputStream</code> instance around the data
     * source in.
     * 
     * @param in
     *            the data source.
     */
    public MeteredInputStream(InputStream in) {
        super(in);
    }

    // //////////////////////////////////////////////////////////
    // properties
    // //////////////////////////////////////////////////////////

    /**
     * Get the length of the data read so far.
     * <p>
     * Subclasses should not override this method.
     * 
     * @return the total number of bytes successfully read (since construction).
     */
    public long getLength() {
        return _length;
    }

    // //////////////////////////////////////////////////////////
    // methods
    // //////////////////////////////////////////////////////////

    /**
     * Called just before performing a read.
     * <p>
     * The default implementation will always simply return <code>reqBytes</code>. Subclasses may override this method
     * to coerce <code>reqBytes</code> to some other value, return {@link #STOP_READ} to pretend that EOF has been
     * reached or throw an exception to signal an error condition.
     * 
     * @param reqBytes
     *            the number of bytes requested to be read.
     * @return the number bytes that should be read.
     * @throws IOException
     *             indicating the read should be aborted.
     */
    protected int preRead(int reqBytes) throws IOException {
        return reqBytes;
    }

    /**
     * Called just after performing a read.
     * <p>
     * This version will simply increment the count of <code>numBytes</code>.
     * Subclasses should call this version.
     * 
     * @param numBytes
     *            the actual number of bytes successfully read.
     * @throws IOException
     *             if anything.
     */
    protected void postRead(int numBytes) throws IOException {
        _length += numBytes;
    }

    @Override
    public void mark(int readlimit) {
        super.mark(readlimit);
        // The count follows the stream position: after reset it drops back, so re-read bytes are
        // not counted twice.
        _mark = getLength();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // super.reset runs first, so if it throws, the count is left unchanged.
        _length = _mark;
    }
    
    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are counted directly, and preRead and postRead are not called for them.
        long bytesSkipped = super.skip(n);
        _length += bytesSkipped;
        return bytesSkipped;
    }

    // //////////////////////////////////////////////////////////
    // FilterInputStream
    // //////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        // Only STOP_READ from preRead matters here; any other return value still reads one byte.
        if (preRead(1) == (STOP_READ)) {
            return STOP_READ;
        }
        int ch = in.read();
        if (ch != STOP_READ) {
            postRead(1);
        }
        return ch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b) throws IOException {
        // This goes through the three-argument read so the hooks run once per call.
        return read(b, 0, b.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // preRead may shrink len. A result of 0 reads nothing and returns 0, not EOF.
        int readLength = preRead(len);
        if (readLength == STOP_READ) {
            return STOP_READ;
        }
        int result = in.read(b, off, readLength);

        // postRead is skipped at EOF but may be called with 0.
        if (result != STOP_READ) {
            postRead(result);
        }
        return result;
    }
}
