package com.elsatia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Tracks the total bytes written to the data source.
 */
public class MeteredOutputStream extends
        FilterOutputStream {

    private long _length;

    /**
     * Create a new <code>MeteredOutputStream</code> instance around the data
     * source <code>out</code>.
     * 
     * @param out
     *            the data destination.
     */
    public MeteredOutputStream(OutputStream out) {
        super(out);
    }

    // //////////////////////////////////////////////////////////
    // properties
    // //////////////////////////////////////////////////////////

    /**
     * Get the length of the data written so far.
     * <p>
     * Subclasses should not override this method.
     * 
     * @return the total number of bytes successfully written (since
     *         construction).
     */
    public long getLength() {
        return _length;
    }

    // //////////////////////////////////////////////////////////
    // methods
    // //////////////////////////////////////////////////////////

    /**
     * Called just before performing a write.
     * <p>
     * This version does nothing.
     * 
     * @param numBytes
     *            the number of bytes that will be written.
     * @throws IOException
     *             if anything.
     */
    protected void preWrite(int numBytes) throws IOException {
    }

    /**
     * Called just after performing a write.
     * <p>
     * This version will simply increment the count of <code>numBytes</code>.
     * Subclasses should call this version.
     * 
     * @param numBytes
     *            the number of bytes successfully written.
     * @throws IOException
     *             if anything.
     */
    protected void postWrite(int numBytes) throws IOException {
        _length += numBytes;
    }

    // //////////////////////////////////////////////////////////
    // FilterOutputStream
    // //////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        // postWrite runs only after out.write returns, so a failed write is never counted.
        preWrite(1);
        out.write(b);
        postWrite(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b) throws IOException {
        // This delegates to the three-argument write so preWrite and postWrite run once for the
        // whole array.
        write(b, 0, b.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // preWrite sees len before any byte is written, and throwing from it aborts the write.
        preWrite(len);
        // The whole range goes to out in one call instead of FilterOutputStream's byte-by-byte
        // default.
        out.write(b, off, len);
        postWrite(len);
    }
}
