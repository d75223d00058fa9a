package com.elsatia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Length limited input stream.
 */
public class LengthLimitedInputStream extends FilterInputStream
{
    /** Special value for limit to indicate no limit */
    public static final long NO_LIMIT = Long.MAX_VALUE;

    /** Maximum permitted length */
    private final long _limit;

    /** Current length at time of mark */
    private long _mark;

    /** Current length read from the stream */
    private long _current;

    /** Flag indicating whether to close stream */
    private final boolean _closeStream;

    /** Creates a length limited input stream with no maximum limit. Stream will be closed. */
    public LengthLimitedInputStream(InputStream in)
    {
        this(in, NO_LIMIT);
    }

    /** Creates a length limited input stream with the given maximum length. Stream will be closed. */
    public LengthLimitedInputStream(InputStream in, long limit)
    {
        this(in, limit, true);
    }

    /**
     * Creates a length limited input stream with the given maximum length.
     *
     * @param   in
     *          Input stream to wrap
     * @param   limit
     *          Maximum length. -1 for no limit.
     * @param   initialOffset
     *          Number of bytes to skip in the wrapped stream before the first read.
     *
     * @throws  IOException if input stream could not be advanced to offset
     */
    public LengthLimitedInputStream(InputStream in, long limit, long initialOffset) throws IOException
    {
        this(in, limit, true, initialOffset);
    }

    /** Creates a length limited input stream with the given maximum length */
    public LengthLimitedInputStream(InputStream in, long limit, boolean closeStream)
    {
        super(in);
        // Any negative limit means no limit. A limit of 0 yields an immediately empty stream.
        _limit = (limit >= 0) ? limit : NO_LIMIT;
        _closeStream = closeStream;
    }

    /**
     * Creates a length limited input stream with the given maximum length. The initial byte offset of the input stream
     * can be explicitly set. Set closeStream to false to avoid closing the stream when this class is closed.
     *
     * @param   in
     *          Input stream to wrap
     * @param   limit
     *          Maximum length
     * @param   closeStream
     *          true to close input stream on close of this stream; false otherwise
     * @param   initialOffset
     *          Number of bytes to skip in the wrapped stream before the first read.
     *
     * @throws  IOException if input stream could not be advanced to offset
     */
    public LengthLimitedInputStream(InputStream in, long limit, boolean closeStream, long initialOffset)
        throws IOException
    {
        this(in, limit, closeStream);
        // Skipped bytes are not counted in _current, so the limit applies from the offset onward.
        StreamUtil.skipFully(in, initialOffset);
    }

    @Override
    public synchronized int read() throws IOException
    {
        if (atEof()) {
            return -1;
        }

        // note: this does not invoke read(byte[]) to avoid an unnecessary byte array creation
        int c = super.read();
        if (c >= 0) {
            // Only bytes actually returned are counted. End of stream leaves the count unchanged.
            ++_current;
        }
        return c;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (atEof()) {
            return -1;
        }

        // trim len to maximum allowed
        int bytesRead = super.read(b, off, (int)restrictLength(len));
        if (bytesRead > 0) {
            _current += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public synchronized long skip(long n) throws IOException
    {
        // The skip is capped the same way, so it never moves past the limit.
        long bytesSkipped = super.skip(restrictLength(n));
        _current += bytesSkipped;
        return bytesSkipped;
    }

    @Override
    public synchronized int available() throws IOException
    {
        // Reports at most the bytes left before the limit.
        return (int)restrictLength(super.available());
    }

    @Override
    public void close() throws IOException
    {
        // When _closeStream is false, the wrapped stream stays open for the caller.
        if (_closeStream) {
            super.close();
        }
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        // Recording the count lets reset rewind it, so bytes that are read again are not charged
        // against the limit twice.
        _mark = _current;
        super.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException
    {
        // The count is restored only after the wrapped reset succeeds, so a failed reset leaves it
        // unchanged.
        super.reset();
        _current = _mark;
    }

    /** Returns true if the stream has reached the maximum length */
    private boolean atEof()
    {
        return _current >= _limit;
    }

    /** Returns min(len, _limit - _current) */
    private long restrictLength(long len)
    {
        return Math.min(len, _limit - _current);
    }

    /** Returns the amount of data read */
    long getLength()
    {
        return _current;
    }
}
