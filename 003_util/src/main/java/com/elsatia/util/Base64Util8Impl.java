/*
 * Implements the Base64Util operations on java.util.Base64. Encoders and decoders are built once
 * in static fields: wrapped MIME output, unwrapped output, URL-safe output without padding, and
 * MIME or URL decoding. Stream methods copy through the encoder's or decoder's wrapping stream
 * with StreamUtil.copy, while string and byte methods call encode or decode directly.
 */
package com.elsatia.util;

import com.elsatia.util.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 implementation that delegates to the Java 8 {@code java.util.Base64} class.
 */
public class Base64Util8Impl extends Base64Util {

	private static final Base64.Encoder UNFORMATTED_ENCODER = Base64.getEncoder();

	/**
	 * Lines wrap at LINE_WRAP_LENGTH characters and end with the platform line separator,
	 * converted to ASCII bytes.
	 */
	private static final Base64.Encoder ENCODER =
			Base64.getMimeEncoder(LINE_WRAP_LENGTH, StringUtil.LINE_SEPARATOR.getBytes(ENCODED_CHARSET));

	private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();

	/**
	 * The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, so
	 * ENCODER's wrapped output decodes back.
	 */
	private static final Base64.Decoder DECODER = Base64.getMimeDecoder();

	/**
	 * Padding is optional for this decoder, so unpadded URL_ENCODER output still decodes.
	 */
	private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();


	/**
	 * Package-private, so instances come from Base64Util's reflective lookup in the same package.
	 */
	Base64Util8Impl(){}


	@Override
	protected void encodeStreamImpl(InputStream in, OutputStream out) throws IOException {
		encodeStreamImpl(ENCODER, in, out);
	}

	@Override
	protected String encodeToStringImpl(byte[] source) {
		return ENCODER.encodeToString(source);
	}

	@Override
	protected String encodeToUnformattedStringImpl(InputStream in) throws IOException {
		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		encodeStreamImpl(UNFORMATTED_ENCODER, in, out);
		return out.toString(ENCODED_CHARSET);
	}

	@Override
	protected String encodeToUnformattedStringImpl(byte[] source) {
		return UNFORMATTED_ENCODER.encodeToString(source);
	}

	@Override
	protected String encodeToUrlSafeStringImpl(byte[] source) {
		return URL_ENCODER.encodeToString(source);
	}

	@Override
	protected void decodeStreamImpl(InputStream in, OutputStream out) throws IOException {
		StreamUtil.copy(DECODER.wrap(in), out);
	}

	@Override
	protected byte[] decodeStreamImpl(InputStream in) throws IOException {
		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		decodeStreamImpl(in, out);
		return out.toByteArray();
	}

	@Override
	protected byte[] decodeToBytesImpl(String source) {
		return DECODER.decode(source);
	}

	@Override
	protected byte[] urlSafeDecodeToBytesImpl(String source) {
		return URL_DECODER.decode(source);
	}


	/**
	 * Closing the wrapped stream writes the last partial group and its padding, so it must finish
	 * before the caller reads out.
	 */
	private static void encodeStreamImpl(Base64.Encoder encoder, InputStream in, OutputStream out) throws IOException {
		// Base64Encoder will attempt to close the output stream returned by wrap().

		// We need to prevent this default behavior because the caller should manage the lifecycle of its streams.
		// But it's not strictly necessary to guard the input because Base64Encoder doesn't attempt to close it.
		try (OutputStream gout = encoder.wrap(new GuardOutputStream(out))){
			StreamUtil.copy(in, gout);
		}
	}


	/**
	 * Overrides write and flush but not close, and OutputStream.close does nothing, so the
	 * caller's stream stays open.
	 */
	private static final class GuardOutputStream extends OutputStream {

		private final OutputStream _out;

		private GuardOutputStream(OutputStream out){
			_out = out;
		}

		@Override
		public void write(int b) throws IOException {
			_out.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			_out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			_out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			_out.flush();
		}
	}

}
