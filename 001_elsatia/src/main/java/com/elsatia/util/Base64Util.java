/*
 * Wraps the sun.misc base64 encoder and decoder in static helpers for streams, byte arrays and
 * strings. Each call builds a fresh encoder or decoder inside a privileged block and delegates to
 * it. String overloads turn text into bytes through a charset, the platform default unless one is
 * given, before encoding or after decoding.
 */
package com.elsatia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * wrapper util for dealing with base64Encoding since that needs to be done in privileged execution block.
 *
 */
public class Base64Util {
	
	// use ASCII for encoded strings since it will have same value in UTF-8.
	// This avoids read/write errors when the system platform is set to another charset.
	private static final String ENCODED_CHARSET = StringUtil.ASCII_CHARSET.name();
	
	public static void encodeStream(InputStream in, OutputStream out) throws IOException {
		// A new encoder is created on every call, so no encoder state is shared between calls or
		// threads.
		createEncoder().encode(in, out);
	}
	
	public static String encodeToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encodeStream(in, out);
		// Encoded output holds only base64 characters, so ASCII maps each byte to one char.
		return out.toString(ENCODED_CHARSET);
	}
	
	public static String encodeToString(byte[] source) {
		return createEncoder().encode(source);
	}

	public static String encodeToString(String source) {
		// The platform default charset means the same string can give different base64 on machines
		// with different defaults; pass a charset to pin the bytes.
		return encodeToString(source, Charset.defaultCharset());
	}
	
	public static String encodeToString(String source, Charset sourceCharset) {
		return encodeToString(source.getBytes(sourceCharset));
	}
	
	public static void decodeStream(InputStream in, OutputStream out) throws IOException {
		createDecoder().decodeBuffer(in, out);
	}

	public static byte[] decodeStream(InputStream in) throws IOException {
		return createDecoder().decodeBuffer(in);
	}

    public static String decodeToString(String source) throws IOException {
		// The charset must match the one used when encoding, or non-ASCII text comes back garbled.
		return decodeToString(source, Charset.defaultCharset());
	}

    public static String decodeToString(String source, Charset destCharset) throws IOException {
		return new String(decodeToBytes(source), destCharset);
	}

    public static byte[] decodeToBytes(String source) throws IOException {
    	return createDecoder().decodeBuffer(source);
    }
    
    private static BASE64Decoder createDecoder() {
        // Under a security manager, doPrivileged makes creation use this class's permissions
        // rather than those of every caller on the stack.
        return AccessController.doPrivileged(new PrivilegedAction<BASE64Decoder>() {
            @Override
            public BASE64Decoder run() {
                return new BASE64Decoder();
            }
        });
    }
    
    private static BASE64Encoder createEncoder() {
        return AccessController.doPrivileged(new PrivilegedAction<BASE64Encoder>() {
            @Override
            public BASE64Encoder run() {
                return new BASE64Encoder();
            }
        });
    }

}
