/*
 * Caps the bytes written through an output stream: preWrite adds the pending count to getLength
 * and throws StreamLimitExceededException if the sum would pass the fixed maximum.
 */
package com.elsatia.util;

import java.io.IOException;
import java.io.OutputStream;

public class LengthLimitedOutputStream extends MeteredOutputStream
{
    /** Maximum permitted length */
    private final long _maxLength;

    /** Constructs a limited output stream with maximum length */
    public LengthLimitedOutputStream(OutputStream out, long maxLength)
    {
        super(out);
        _maxLength = maxLength;
    }

    @Override
    protected void preWrite(int numBytes) throws IOException
    {
        // Reaching the maximum exactly is allowed: with a maximum of 10 and 8 already counted, 2
        // more bytes pass but 3 throw.
        if ((getLength() + numBytes) > _maxLength) {
            throw new StreamLimitExceededException("Maximum output length " + _maxLength + " exceeded");
        }
    }
}
