package com.elsatia.util;

import com.elsatia.util.io.FastByteArrayOutputStream;
import com.elsatia.util.io.FastStringWriter;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Checksum;

/**
 * Simple reusable stream methods.
 *
 */
public final class StreamUtil {

    /** The size of the copy buffers. */
    static final int BUFFER_SIZE = 1024 << 3;

    /**
     * The dev/null output stream - at least a rough version of the Unix dev/null concept - that writes no bytes when
     * written to via {@link OutputStream#write(byte[])},
     * {@link OutputStream#write(byte[], int, int)}, or {@link OutputStream#write(int)}. Useful when an
     * {@link OutputStream} is required, but no data should be written to it.
     *
     * @see OutputStream
     * @see OutputStream#write(byte[])
     * @see OutputStream#write(byte[], int, int)
     * @see OutputStream#write(int)
     */
    public static final OutputStream DEV_NULL = new OutputStream() {
        // Every write variant is overridden, so no byte reaches any target. flush and close are
        // the inherited no-ops.
        @Override
        public void write(final byte[] b) { // Empty
        }

        @Override
        public void write(final byte[] b, final int off, final int len) { // Empty
        }

        @Override
        public void write(final int b) { // Empty
        }
    };

    /**
     * The empty input stream - at least a rough version of empty input stream concept - that reads no bytes when
     * read to via {@link InputStream#read()}. Useful when an
     * {@link InputStream} is required, but no data should be read from it.
     *
     */
    public static final InputStream EMPTY_STREAM = new InputStream() {
        @Override
        public int read() {
            // Always at end of stream. The inherited read(byte[]) methods then also return -1, or
            // 0 for a zero length.
            return -1;
        }

        @Override
        public boolean markSupported() {
            // Mark support can be claimed because the position never leaves 0: the inherited mark
            // does nothing, and reset has nothing to restore.
            return true;
        }

        // mark/reset are always on the 0 position, which means they aren't really explicitly implemented

        @Override
        public void reset() {
            // Empty
        }
    };

    /**
     * Parses the specified input stream.
     *
     * @param <T> the object type for the parsed result
     */
    public interface Parser<T> {

        /**
         * Parses the specified input stream and returns the result.
         *
         * @param input the stream to parse
         * @return the parsed object
         * @throws IOException if there is an issue reading from the stream
         */
        T parse(final InputStream input) throws IOException;
    }

    /**
     * Pipe all data from one <code>InputStream</code> into an <code>OutputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     */
    public static void copy(final InputStream input, final OutputStream output) throws IOException {
        // Neither stream is flushed or closed; the caller owns both.
        final byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
        }
    }

    /**
     * Pipes a stream to a tempstore and returns the tempstore stream. The input stream will remain open. The returned
     * stream (the tempstore stream) must be closed.
     *
     * @param input the stream to copy
     * @return the tempstore stream
     * @throws IOException if there is an issue copying the stream
     */
    public static InputStream tempCopy(final InputStream input) throws IOException {
        TempOutputStream tmpOut = null;
        try {
            tmpOut = new TempOutputStream();
            return tmpOut.write(input).toInputStream();
        } finally {
            // The temp output is closed on every path, including after the returned stream was
            // created. The input stays open.
            IOUtil.closeQuietly(tmpOut);
        }
    }

    /**
     * Pipe all data from one <code>Reader</code> into an <code>Writer</code>.
     *
     * @param input the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     */
    public static void copy(final Reader input, final Writer output) throws IOException {
        final char[] buf = new char[BUFFER_SIZE];
        int len;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
        }
    }

    /**
     * Pipe all data from one <code>InputStream</code> into an <code>OutputStream</code> while also computing a MD5
     * hash.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the md5 hash of the input stream
     */
    public static byte[] copyWithMD5(final InputStream input, final OutputStream output) throws IOException {
    	return copyWithDigest(input, output, "MD5");
    }

    /**
     * Pipe all data from one <code>InputStream</code> into an <code>OutputStream</code> while also computing the
     * requested digest.
     *
     * @param inputStream the <code>InputStream</code> to read from
     * @param outputStream the <code>OutputStream</code> to write to
     * @param algorithmName the digest algorithm to use
     * @return the digest of the input stream
     */
    public static byte[] copyWithDigest(final InputStream inputStream, final OutputStream outputStream, final String algorithmName) throws IOException {
    	MessageDigest complete = null;
    	try {
    		// An unknown algorithm name is rethrown as IOException, so callers deal with only one
    		// checked type.
    		complete = MessageDigest.getInstance(algorithmName);
    	} catch (final NoSuchAlgorithmException e) {
    		throw new IOException("Unable to create " + algorithmName + " digest, algorithm does not exist.", e);
    	}

        final byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
            // The digest is updated with exactly the bytes just written, so it covers what reached
            // the output.
            complete.update(buf, 0, len);
        }
        return complete.digest();
    }

    /**
     * Reads bytes from an input stream. This implementation guarantees that it will read the as many bytes as were
     * requested, but may block until that many bytes have been read.
     *
     * @param input the input stream to read from
     * @param bytes the array to read into
     * @return the array read into - i.e. the array passed into the method
     * @see #readFully(InputStream, byte[], int, int)
     */
    public static byte[] readFully(final InputStream input, final byte[] bytes) throws IOException {
    	return readFully(input, bytes, 0, bytes.length);
    }

    /**
     * Reads bytes from an input stream. This implementation guarantees that it will read the as many bytes as were
     * requested, but may block until that many bytes have been read.
     *
     * @param input the input stream to read from
     * @param bytes the array to read into
     * @param offset the offset to start reading into the byte array
     * @param length the length of the input stream to read
     * @return the array read into - i.e. the array passed into the method
     */
    public static byte[] readFully(final InputStream input, final byte[] bytes, final int offset, final int length) throws IOException {
    	int bytesRead = 0;
    	while (bytesRead < length) {
            // read may return fewer bytes than asked for, or 0, so the loop continues until length
            // bytes have arrived. A length of 0 returns at once.
            final int result = input.read(bytes, offset + bytesRead, length - bytesRead);
            if (result < 0) {
                // Reaching end of stream early throws, for example "got 3 bytes, but expected 10".
                // Bytes already read stay in the array.
                throw new EOFException("got " + bytesRead + " bytes, but expected " + length);
            }
            bytesRead += result;
        }
        return bytes;
    }

    /**
     * Skips bytes from an input stream. This implementation guarantees that it will read as many bytes as were
     * requested, but may block until that many bytes have been skipped.
     *
     * @param input the input stream to skip from
     * @param skipLen the number of bytes to skip
     * @return the number of bytes skipped -- should match skipLen param
     */
    public static long skipFully(final InputStream input, long skipLen) throws IOException {
        final long origSkipLen = skipLen;
        while (skipLen > 0) {
            final long actual = input.skip(skipLen);
            // skip can return 0 without being at the end, so 0 counts as end of stream only when
            // available() also reports 0.
            if (actual == 0 && input.available() == 0) {
                throw new EOFException();
            }
            skipLen -= actual;
        }
        // Returns the requested count, not a measured one. A zero or negative request skips
        // nothing and is returned unchanged.
        return origSkipLen;
    }

    /**
     * Reads all bytes from an input stream and returns them inside of a byte array. Note that the entire contents of the
     * input stream is read into the returned byte array; If the contents are very large, it may use too much memory.
     *
     * @param input the input stream to read all bytes from
     * @return a byte array initialized with the contents of the specified stream
     */
    public static byte[] toByteArray(final InputStream input) throws IOException {
        // The whole stream is held in memory, and the input is not closed.
        final FastByteArrayOutputStream output = new FastByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Reads all data from input stream and closes it afterwards. Rethrows {@code IOException} exceptions, if any
     * occured while reading.
     *
     * @param stream input stream to drain and close
     */
    public static void drainAndClose(final InputStream stream) throws IOException {
        try {
            // The stream is closed even if draining fails; a read error still propagates after the
            // close.
            drain(stream);
        } finally {
            IOUtil.closeQuietly(stream);
        }
    }

    /**
     * Reads all data from input stream and {@link IOUtil#closeQuietly closes it afterwards}. Suppresses any
     * {@code IOException} exceptions while reading / closing the stream.
     *
     * @param stream input stream to drain and close
     */
    public static void drainAndCloseQuietly(final InputStream stream) {
        try {
            // Only IOException is swallowed; runtime exceptions still propagate.
            drainAndClose(stream);
        } catch (final IOException ignored) {
        }
    }

    /**
     * Read bytes from and return length of input stream. Compute the number of bytes, then reset the stream to the
     * origin.
     *
     * @param input the input stream to meter and reset
     * @return an long value for the length of the stream from origin to end
     */
    public static long getLength(final InputStream input) throws IOException {
        final MeteredInputStream meter = new MeteredInputStream(input);
        // The stream must support mark/reset. The mark goes on the wrapped stream before any
        // reading, with the largest read limit, so reset still works after the whole stream has
        // been read. InputStream's default reset throws IOException.
        input.mark(Integer.MAX_VALUE);
        drain(meter);
        input.reset();

        return meter.getLength();
    }

    /**
     * Reads all bytes from the specified stream and discards them. A {@code null} stream is ignored.
     * <p>
     * This method doesn't close the stream.
     *
     * @param stream the stream to read all data from
     * @throws IOException if there's an issue reading from the stream
     */
    private static void drain(final InputStream stream) throws IOException {
        // Reading one byte first means a null or already empty stream never allocates the
        // 8192-byte buffer. A null stream is treated as empty.
        final boolean empty = stream == null || stream.read() == -1;

        if (!empty) {
            final byte[] buf = new byte[BUFFER_SIZE];
            // read until the end of the stream is reached
            while (stream.read(buf) != -1) {
                // The bytes are discarded; only reaching -1 matters.
                ;
            }
        }
    }

    /**
     * Creates a string from the specified input stream.
     *
     * @param in stream to read from
     * @param charsetName name of the charset to use
     * @return the string obtained from the input stream using specified charset
     * @throws IOException in case of io exception while reading from the stream
     */
    public static String toString(final InputStream in, final String charsetName) throws IOException {
        // Charset.forName throws an unchecked exception for an unknown or illegal name.
        return toString(in, Charset.forName(charsetName));
    }

    /**
     * Creates a string from the specified input stream.
     *
     * @param in stream to read from
     * @param charset the charset to use
     * @return the string obtained from the input stream using specified charset
     * @throws IOException in case of io exception while reading from the stream
     */
    public static String toString(final InputStream in, final Charset charset) throws IOException {
        final FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
        copy(in, bout);
        // All bytes are buffered before decoding, so multi-byte characters split across reads
        // still decode correctly.
        return bout.toString(charset);
    }

    /**
     * Creates a string from the specified {@link Reader}.
     *
     * @param reader The Reader from which to create a String.
     * @return A String whose content is the contents of the reader.
     * @throws IOException if problems are encountered reading from the stream.
     */
    public static String toString(final Reader reader) throws IOException {
        final FastStringWriter sw = new FastStringWriter();
        copy(reader, sw);
        return sw.toString();
    }

    /**
     * Computes a checksum from the specified input stream. Does NOT close the input stream.
     *
     * @param in the input stream to check sum
     * @param sum the checksum to use (CRC32, Adler32, etc.)
     * @return the numeric checksum for the specified stream according to the specific checksum type specified
     */
    public static long computeChecksum(final InputStream in, final Checksum sum) throws IOException {
        final byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) != -1) {
            // The checksum is not reset first, so any prior state carries into the result. The
            // stream is not closed.
            sum.update(buf, 0, len);
        }
        return sum.getValue();
    }

    /**
     * Determines whether two streams contain the same bytes, compared byte by byte.
     *
     * @param in1 the first stream to traverse
     * @param in2 the second stream to traverse
     * @return whether the streams contain equal data
     */
    public static boolean streamsEqual(final InputStream in1, final InputStream in2) throws IOException {
        int c1;
        do {
            c1 = in1.read();
            final int c2 = in2.read();
            // Streams of different lengths differ where one returns -1 and the other returns a
            // byte. The loop ends only when both return -1 together.
            if (c1 != c2) {
                return false;
            }
        } while (c1 >= 0);
        // Neither stream is closed, and both are read one byte at a time.
        return true;
    }

    /**
     * Creates an input stream wrapper that will automatically close when it has been fully used up (-1 is reached).
     *
     * Note: Always read the full stream. This wrapped stream will be left open if {@link InputStream#read() read} never
     * returns -1.
     *
     * @param in the input stream to wrap
     * @return an input stream that will automatically be closed when fully drained
     */
    public static InputStream autoClose(final InputStream in) {
        return new AutoCloseInputStream(in, false);
    }

    /**
     * Like {@linkplain StreamUtil#autoClose(InputStream)}, but quietly closes the stream.
     *
     * @param in the input stream to wrap
     * @return an input stream that will automatically be closed when fully drained
     */
    public static InputStream autoCloseQuietly(final InputStream in) {
        return new AutoCloseInputStream(in, true);
    }

    private static final class AutoCloseInputStream extends FilterInputStream {

        private final boolean _quietly;

        private AutoCloseInputStream(final InputStream in, final boolean quietly) {
            super(in);
            _quietly = quietly;
        }

        @Override
        public int read() throws IOException {
            return closeIfDone(in.read());
        }

        @Override
        public int read(final byte[] buf) throws IOException {
            return closeIfDone(in.read(buf));
        }

        @Override
        public int read(final byte[] buf, final int off, final int len) throws IOException {
            // Only a -1 result closes the stream. A zero-length read returns 0 and leaves it open.
            return closeIfDone(in.read(buf, off, len));
        }

        @Override
        public void close() throws IOException {
            // After the first close, in is EMPTY_STREAM, so a later close or read only touches
            // that no-op stream and never the original again.
            if (_quietly) {
                IOUtil.closeQuietly(in);
            }
            else {
                in.close();
            }

            in = EMPTY_STREAM; // further reads hit the empty stream and the closed stream can be collected
        }

        private int closeIfDone(final int result) throws IOException {
            if (result == -1) {
                close();
            }
            return result;
        }
    }

}
