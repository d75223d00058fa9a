package com.elsatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Base64 implementation that delegates to the "internal" sun.misc.* classes.
 */
public class Base64UtilImpl extends Base64Util {

	/**
	 * Base64 text comes in groups of four characters.
	 */
	private static final int ENC_SEQ_LEN = 4;

	Base64UtilImpl(){}

	@Override
	protected void encodeStreamImpl(InputStream in, OutputStream out) throws IOException {
		createEncoder().encode(in, out);
	}

	@Override
	protected String encodeToStringImpl(byte[] source) {
		return createEncoder().encode(source);
	}

	@Override
	protected String encodeToUnformattedStringImpl(InputStream in) throws IOException {
		// Encodes fully in formatted form first, then strips the line breaks.
		return unformatString(encodeToString(in));
	}

	@Override
	protected String encodeToUnformattedStringImpl(byte[] source) {
		return unformatString(encodeToStringImpl(source));
	}

	@Override
	protected String encodeToUrlSafeStringImpl(byte[] source) {
		// Built on the unformatted form so no line breaks end up in the URL-safe string.
		return urlSafeEncode(encodeToUnformattedStringImpl(source));
	}

	@Override
	protected void decodeStreamImpl(InputStream in, OutputStream out) throws IOException {
		createDecoder().decodeBuffer(in, out);
	}

	@Override
	protected byte[] decodeStreamImpl(InputStream in) throws IOException {
		return createDecoder().decodeBuffer(in);
	}

	@Override
	protected byte[] decodeToBytesImpl(String source) {
		try {
			return createDecoder().decodeBuffer(source);
		} catch (IOException e) {
			throw new IllegalStateException(e); // shouldn't happen.
		}
	}

	@Override
	protected byte[] urlSafeDecodeToBytesImpl(String source) {
		return decodeToBytesImpl(urlSafeDecode(source));
	}


	private static String urlSafeEncode(String b64Str) {
		// There's no functionality to encode custom characters in Base64Encoder,
		// so this is a naive implementation.
		return StringUtil.fastReplace(b64Str, "=", "").replace('+', '-').replace('/', '_');
	}

	/**
	 * Reverses urlSafeEncode by restoring '+' and '/' and re-adding the '=' padding the decoder
	 * expects.
	 */
	private static String urlSafeDecode(String b64Str) {
		b64Str = b64Str.replace('-', '+').replace('_', '/');

		// add padding
		final int rem = ENC_SEQ_LEN - (b64Str.length() % ENC_SEQ_LEN);
		// rem equals 4 when the length is already a multiple of four, and then nothing is added.
		// For a 6-character input, rem is 2 and "==" is appended, giving 8.
		if(rem < ENC_SEQ_LEN) {
			StringBuilder sb = new StringBuilder(b64Str.length() + rem).append(b64Str);
			for(int i=0; i<rem; i++) {
				sb.append('=');
			}
			b64Str = sb.toString();
		}

		return b64Str;
	}

	private static String unformatString(String str) {
		// Strings no longer than one 76-character line skip the whitespace scan.
		return (str.length() <= LINE_WRAP_LENGTH)
				? str
				: StringUtil.removeWhitespace(str);
	}

	/*
	 * Get new encoders as needed instead of storing in singleton fields because the implementations
	 * use internal buffers that appear mutable and leave potential for concurrency problems.
	 */
	private static BASE64Decoder createDecoder() {
		// Creation runs in a privileged block so that permission checks use this class's
		// protection domain rather than the callers'.
		return AccessController.doPrivileged(new PrivilegedAction<BASE64Decoder>() {
			@Override
			public BASE64Decoder run() {
				return new BASE64Decoder();
			}
		});
	}

	/*
	 * Get new encoders as needed instead of storing in singleton fields because the implementations
	 * use internal buffers that appear mutable and leave potential for concurrency problems.
	 */
	private static BASE64Encoder createEncoder() {
		return AccessController.doPrivileged(new PrivilegedAction<BASE64Encoder>() {
			@Override
			public BASE64Encoder run() {
				return new BASE64Encoder();
			}
		});
	}

}
