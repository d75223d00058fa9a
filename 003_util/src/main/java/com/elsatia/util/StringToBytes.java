package com.elsatia.util;

import com.elsatia.util.io.FastByteArrayInputStream;
import com.elsatia.util.io.FastByteArrayOutputStream;
import com.elsatia.util.io.FastStringWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A utility for converting strings to and from bytes.
 *
 *
 * @see String#String
 */
public class StringToBytes {

    /**
     * This method is deprecated in favor of {@linkplain #convertToBytes(java.lang.String, java.nio.charset.Charset)
     * convertToBytes(value, charset)}.
     *
     * Converts a string to a byte array using the {@linkplain Charset#defaultCharset() default} system
     * {@linkplain Charset charset}.
     *
     * @param value the string to convert
     * @return a byte array of the converted string
     * @throws IOException if there's an issue writing the converted bytes to the stream
     */
    @Deprecated
    public static byte[] convertToBytes(final String value) throws IOException {
        final FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
        // The string is encoded with the default charset in chunks of 8,000,000 chars. For
        // example, 20,000,000 chars go as 8,000,000, 8,000,000 and 4,000,000.
        final int BUFFER = 8000000;
        int total = value.length();
        // loop through string in chunks
        int count = 0;
        // An empty string skips the loop and gives an empty array.
        while (total > 0) {
            if (total > BUFFER) {
                // more than one chunk remains - convert a full chunk
                stream.write(value.substring(count * BUFFER, count * BUFFER + BUFFER).getBytes());
                total -= BUFFER;
            } else {
                // this is the last chunk - convert the rest of the string
                stream.write(value.substring(count * BUFFER, count * BUFFER + total).getBytes());
                total = 0;
            }
            ++count;
        }
        return stream.toByteArray();
    }

    /**
     * Converts a string to a byte array using the specified {@linkplain Charset charset}.
     *
     * @param value the string to convert
     * @param charset the character encoding to use
     * @return a byte array of the converted string
     */
    public static byte[] convertToBytes(final String value, final Charset charset) {
        // Characters the charset cannot encode are replaced, not reported, per
        // String.getBytes(Charset).
        return value.getBytes(charset);
    }

    /**
     * This method is deprecated since there's no way to customize the charset.
     *
     * Converts a byte array to a string.
     *
     * @param bytes the byte array to convert
     * @return a string of the converted byte array
     * @throws IOException if there's an issue writing the converted bytes to the stream
     */
    @Deprecated
    public static String convertToString(final byte[] bytes) throws IOException {
        // Decodes with the default charset in 4096-char chunks; the reader keeps a character
        // whose bytes span two chunks whole.
        final char[] buffer = new char[4096];
        final FastStringWriter writer = new FastStringWriter();
        final Reader in = new InputStreamReader(new FastByteArrayInputStream(bytes));
        int result = in.read(buffer);
        while (result > -1) {
            writer.write(buffer, 0, result);
            result = in.read(buffer);
        }
        return writer.toString();
    }

    /**
     * Converts a byte array to a string.
     *
     * @param bytes the byte array to convert
     * @param charset the character set to use
     * @return a string of the converted byte array
     * @see #convertToString(byte[])
     */
    public static String convertToString(final byte[] bytes, final Charset charset) {
        // Malformed bytes decode to the charset's replacement character rather than throwing.
        return new String(bytes, charset);
    }
}
