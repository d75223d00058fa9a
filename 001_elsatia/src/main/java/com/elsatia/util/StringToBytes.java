package com.elsatia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public class StringToBytes {
     @Deprecated
     public static byte[] convertToBytes(String value) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes in slices of 8,000,000 chars with the platform default charset. For example,
        // 20,000,000 chars is written as slices 0-8M, 8M-16M and 16M-20M.
        int BUFFER = 8000000;
        // total counts the chars left to write, and count is the index of the current slice.
        int total = value.length();
        int count = 0;
        while (total > 0) {
            if (total > BUFFER) {
                stream.write(value.substring(count * BUFFER, count * BUFFER + BUFFER).getBytes());
                total -= BUFFER;
            } else {
                stream.write(value.substring(count * BUFFER, count * BUFFER + total).getBytes());
                total = 0;
            }
            count++;
        }

        return stream.toByteArray();

    }

    /**
     Replacement for deprecated convertToBytes method.
     Does not use internal byte array buffer.
     @param value string to convert
     @param charset charset for proper coding the string
     @return bytes
     */
    public static byte[] convertToBytes(String value, Charset charset){
       // Encodes in one call with the given charset rather than the platform default.
       return value.getBytes(charset);
    }
    @Deprecated
	public static String convertToString(byte[] bytes) throws IOException {

			// Decoded with the platform default charset in chunks of up to 4096 chars; the reader
			// keeps a character whose bytes span two chunks whole.
			char [] buffer = new char[4096];
			StringWriter writer = new StringWriter();
			Reader in = new InputStreamReader(new ByteArrayInputStream(bytes));
			int result = in.read(buffer);
            while (result > -1) {
            writer.write(buffer,0,result);
            result = in.read(buffer);
            }
            return writer.toString();
	}
    /**
     * Replacement for deprecated convertToString method.
     * Does not use internal byte array buffer.
     * @param bytes source byte array
     * @param charset charset for the correct string constructing.
     * @return produced string
     */
    public static String convertToString(byte[] bytes, Charset charset){
        return new String(bytes, charset);
    }
}
