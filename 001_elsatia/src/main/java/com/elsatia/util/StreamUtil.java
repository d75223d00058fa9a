package com.elsatia.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Checksum;

/**
 * Utility class for operations on Streams.
 */

public final class StreamUtil {

    /**
     * Shared by every copy loop here: 8 * 1024 = 8192 bytes or chars per read.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /** OutputStream which ignores all writes. */
    public static final OutputStream DEV_NULL = new OutputStream(){

        public void write (byte[] b) {
        }

        public void write (byte[] b, int off, int len) {
        }

        public void write (int b) {
        }
    };

    /**
     * Copy an InputStream to an OutputStream.
     *
     * @param input the InputStream to read from
     * @param output the OutputStream to write to
     */
    public static void copy ( InputStream input, OutputStream output ) throws IOException
    {
        // Neither stream is flushed or closed here; the caller owns both. Only -1 ends the loop,
        // so a read that returns 0 just loops again.
        final byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ( ( len = input.read( buf ) ) != -1 )
        {
            // Only the first len entries are from this read; the rest of buf may still hold data
            // from an earlier one.
            output.write( buf, 0, len );
        }
    }

    /**
     * Copy all the bytes from an InputStream to a temp file which can be re-read as an InputStream
     *
     * @param input the InputStream to read from
     *
     * @return a new InputStream which can be re-read multiple times
     */
    public static InputStream tempCopy( InputStream input ) throws IOException
    {
        // Declared outside the try so that the finally block can reach it.
        TempOutputStream tmpOut = null;
        try
        {
            tmpOut = new TempOutputStream();
            copy( input, tmpOut );
            // The InputStream is taken before the finally block closes tmpOut. The input stream is
            // left open.
            return tmpOut.toInputStream();
        }
        finally
        {
            IOUtil.closeQuietly( tmpOut );
        }
    }

    /**
     * Copy a Reader to a Writer.
     *
     * @param input the Reader to read from
     * @param output the Writer to write to
     */
    public static void copy ( Reader input, Writer output ) throws IOException
    {
        // Same rules as the byte copy: neither side is flushed or closed, and only -1 ends the
        // loop.
        final char[] buf = new char[BUFFER_SIZE];
        int len;
        while ( ( len = input.read( buf ) ) != -1 )
        {
            output.write( buf, 0, len );
        }
    }

    /**
     * Copy the source InputStream to an OutputStream and return the MD5 checksum
     *
     * @param inStream input stream to read data from
     * @param outStream output stream to copy data to
     *
     * @return the MD5 checksum (in raw bytes) of the data written to the output stream
     *
     * @throws IOException If the first byte cannot be read for any reason other than end of file, or if the input stream
     *             has been closed, or if some other I/O error occurs.
     */
    public static byte[] copyWithMD5 ( InputStream inStream, OutputStream outStream ) throws IOException
    {
        MessageDigest complete = null;
        try
        {
            complete = MessageDigest.getInstance( "MD5" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            // Wrapped so the method only ever throws IOException.
            throw new IOException ( "Unable to create MD5 digest, algorithm does not exist.", e);
        }
        final byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ( ( len = inStream.read( buf ) ) != -1 )
        {
            outStream.write( buf, 0, len );
            // Updated after the write, so the digest covers exactly the bytes passed to outStream,
            // in the same order.
            complete.update( buf, 0, len );
        }

        // MD5 gives 16 raw bytes. Empty input still returns the digest of zero bytes.
        return complete.digest();
    }

    /**
     * Reads bytes from the input stream until the given array is completely filled.
     *
     * <p>
     *
     * If the input stream is closed or if some other I/O error occurs, the method is aborted and an IOException is
     * thrown.
     *
     * <p>
     * This differs from <code>InputStream.read(byte[]);</code> in that
     * that method may return after only some of the requested bytes have been read.
     * </p>
     *
     * @param input the input stream to readFully from
     * @param bytes array to hold the bytes read
     *
     * @return the given array
     * @throws EOFException if the end of the stream is reached before the array is filled
     */
    public static byte[] readFully(InputStream input, byte[] bytes) throws IOException
    {
        return readFully( input, bytes, 0, bytes.length );
    }


    /**
     * This functions like {@link #readFully(InputStream, byte[])}, but allows for controlling the offset and length
     * within the given byte array.
     * @see #readFully(java.io.InputStream, byte[]). The offset and length specify starting offset in the
     * <code>bytes</code> array and the exact number of bytes to read into the given array.
     * @return the given array
     */
    public static byte[] readFully( final InputStream input, final byte[] bytes, final int offset, final int length )
            throws IOException
    {
        // read may return fewer bytes than asked, so this keeps reading. For example, offset 4 and
        // length 10 with a first read of 6 makes the next read fill indexes 10 to 13.
        int bytesRead = 0;
        while ( bytesRead < length )
        {
            final int result = input.read( bytes, offset + bytesRead, length - bytesRead );
            if ( result < 0 )
            {
                // Bytes read before the end of the stream are already in the array, from offset up
                // to offset + bytesRead.
                throw new EOFException( "got " + bytesRead + " bytes, but expected " + length );
            }
            bytesRead += result;
        }
        return bytes;
    }


    /**
     * Repeatedly calls {@link InputStream#skip(long)} until desired number of bytes have been skipped.
     *
     * @param input InputStream to skip bytes from
     * @param skipLen number of bytes to skip
     *
     * @return the requested number of bytes to skip
     * @throws EOFException if the end of file was reached before the requested number of bytes were skipped.
     */
    public static long skipFully( final InputStream input, long skipLen ) throws IOException
    {
        // A skipLen of zero or less skips nothing and is returned unchanged.
        long origSkipLen = skipLen;
        while ( skipLen > 0 )
        {
            //InputStream.skip does not guarantee that it will skip requested number of bytes (see javadoc).
            final long skipped = input.skip( skipLen );
            if ( skipped == 0L
                    /* skip does not reliably signal the end of the stream, so nothing skipped and nothing
                     available is treated as the end */
                    && input.available() == 0 )
            {
                throw new EOFException();
            }
            // Partial skips are subtracted until the full count is reached.
            skipLen -= skipped;
        }
        return origSkipLen;
    }


    /**
     * Return the contents of an InputStream as a String.  This helper method does not close the stream.
     *
     * @param in the InputStream to read.
     * @param charsetName the name of the character set to use.
     *
     * @return the string representing the contents of the stream.
     *
     * @throws UnsupportedEncodingException If an unsupported encoding is passed in
     * @throws IOException              If the stream cannot be read
     */
    public static String toString( final InputStream in, final String charsetName ) throws IOException
    {
        // The whole stream is held in memory before decoding, so multibyte sequences are never
        // split. The stream is not closed.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        StreamUtil.copy( in, bout );
        return bout.toString( charsetName );
    }


    /**
     * Updates the given Checksum with the bytes from the given <code>in</code>. Note:
     * the stream is not closed here.
     * @param in stream to read
     * @param sum the checksum to update with the bytes read
     * @return the updated checksum value
     * @throws IOException if the stream cannot be read
     */
    public static long computeChecksum( final InputStream in, final Checksum sum ) throws IOException
    {
        final byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ( ( len = in.read( buf ) ) != -1 )
        {
            sum.update( buf, 0, len );
        }
        // sum is not reset first, so any earlier state of sum is part of the result.
        return sum.getValue();
    }


    /**
     * Compares two streams byte by byte; neither stream is closed. 003_util's FileUtil.fileContentsEqual
     * calls this, and in this module it finds this class.
     * @return whether both streams hold the same bytes
     */
    public static boolean streamsEqual( final InputStream in1, final InputStream in2 ) throws IOException
    {
        int c1;
        do
        {
            c1 = in1.read();
            if ( c1 != in2.read() )
            {
                return false;
            }
        }
        while ( c1 >= 0 );
        return true;
    }

}
