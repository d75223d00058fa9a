package com.elsatia.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link BufferedInputStream} that passes mark and reset through to the underlying stream.
 */
public class PassthroughBufferedInputStream extends BufferedInputStream {

    /**
     * Buffered data at the position of the last mark, if any.
     */
    private byte[] _markBuf;

    public PassthroughBufferedInputStream(InputStream in) {
        super(in);
    }

    public PassthroughBufferedInputStream(InputStream in, int size) {
        super(in, size);
    }

    private InputStream getInIfOpen() throws IOException {
        InputStream input = in;
        if (input == null) {
            throw new IOException("Stream closed");
        }
        return input;
    }

    /**
     * Resets the underlying stream and restores the data that was buffered when the mark was set.
     */
    @Override
    public synchronized void reset() throws IOException {
        // The current buffer is dropped, and markpos -1 keeps BufferedInputStream's own mark
        // handling out of the way.
        pos = 0;
        count = 0;
        markpos = -1;
        // The wrapped stream rewinds to its mark, which sits after the bytes that were already
        // buffered then. resetBufferedData puts those bytes back at the start of buf.
        getInIfOpen().reset();
        resetBufferedData();
    }

    @Override
    public synchronized void mark(int readlimit) {
        InputStream input = in;
        if (input != null) {
            input.mark(readlimit);
        }
        markBufferedData();
    }

    @Override
    public boolean markSupported() {
        InputStream input = in;
        return (input != null ? input.markSupported() : false);
    }

    /**
     * Remembers any buffer data from the current position up to count
     */
    private void markBufferedData() {
        _markBuf = null;
        // These are bytes already taken from in but not yet returned to the caller.
        int rem = count - pos;
        if (rem > 0) {
            _markBuf = new byte[rem];
            System.arraycopy(buf, pos, _markBuf, 0, rem);
        }
    }

    private void resetBufferedData() {
        if (_markBuf != null) {
            int rem = _markBuf.length;
            System.arraycopy(_markBuf, 0, buf, 0, rem);
            count = rem;
        }
    }
}
