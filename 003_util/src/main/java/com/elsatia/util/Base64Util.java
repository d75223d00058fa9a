package com.elsatia.util;

import com.elsatia.util.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.Logger;

/**
 * Provides Base64 encoding and decoding.
 *
 * <p>This class is automatically optimized for the runtime JVM - if Java 8 or later is being used, the Java 8
 * {@code java.util.Base64} implementation is used under the hood. Otherwise, a performant implementation based on
 * {@code sun.misc.BASE64Encoder|Decoder} is used.
 *
 * <p>Every attempt is made to ensure uniform functionality across JVM versions, but there can be behavioral
 * differences due to implementation details. For example, if an invalid Base64 character or sequence is encountered
 * while decoding, the decode None-Java 8 {@code sun.*} implementation will skip and ignore them in its default mode of
 * operation; whereas an exception will be thrown by the Java 8 {@code java.util.*} implementation.
 *
 */
public abstract class Base64Util {

	/**
	 * {@link Charset} that base64-encoded data is encoded in.
	 */
	protected static final Charset ENCODED_CHARSET = StringUtil.ASCII_CHARSET;

	/**
	 * Formatted lines returned by {@link java.util.Base64#getMimeEncoder()} will have up to this many characters
	 * per line.
	 */
	protected static final int LINE_WRAP_LENGTH = 76; // fixed per Java 8 API

	/**
	 * LOG must be declared before INSTANCE, because getInstance() logs through it when the Java 8
	 * class cannot be loaded, and static fields are set in declaration order.
	 */
	private static final Logger LOG = LogUtil.getLogger(Base64Util.class);

	/**
	 * The implementation is chosen once, when the class is initialized, and is shared by every
	 * static method.
	 */
	private static final Base64Util INSTANCE = getInstance();


	//-----------------------------------------------------------------
	//---------- Internal field

	private static Base64Util getInstance() {
		// Loading the Java 8 class by name keeps it from being linked on older JVMs, where
		// java.util.Base64 does not exist. Any failure to load or instantiate it falls back to the
		// sun.misc implementation instead of failing class initialization.
		if (SystemUtil.JAVA_VERSION.isAtLeast(SystemUtil.JavaVersion.JAVA_8)) {
			try {
				// newInstance() can reach the package-private constructor because this caller is
				// in the same package.
				return (Base64Util)Class.forName("com.elsatia.util.Base64Util8Impl").newInstance();
			} catch (Exception e) {
				LogUtil.infoDebug(LOG, "Falling back to default Base64 implementation", e);
			}
		}

		return new Base64UtilImpl();
	}


	//-----------------------------------------------------------------
	//---------- Encoding methods

	/**
	 * Streaming encode of {@code in} to {@code out}.
	 * <p>Data is modified only if necessary to conform to Base64 guidelines; otherwise, data
	 * read from {@code in} will be written to {@code out} as-is.
	 *
	 * @param in input data stream
	 * @param out output data stream
	 * @throws IOException if there is an problem with input/output
	 * @throws NullPointerException if any param is null
	 * @throws IllegalArgumentException if {@code input} is too large to store in a byte[] array (i.e. value larger than
	 *  Integer.MAX_VALUE)
	 */
	public static void encodeStream(InputStream in, OutputStream out) throws IOException {
		// Every static method forwards to the single chosen implementation, so handling of
		// malformed input follows whichever one was picked at startup.
		INSTANCE.encodeStreamImpl(in, out);
	}
	protected abstract void encodeStreamImpl(InputStream in, OutputStream out) throws IOException;

	/**
	 * Streaming encode of {@code in}, which will be closed by this method.
	 * <p>Data is modified only if necessary to conform to Base64 guidelines; otherwise, data
	 * read from {@code in} will be written to output as-is.
	 *
	 * @param in input data stream
	 * @return String encoded data
	 * @throws IOException if there is an problem with input/output
	 * @throws NullPointerException if {@code in} is null
	 * @throws IllegalArgumentException if {@code input} is too large to store in a byte[] array (i.e. value larger than
	 *     Integer.MAX_VALUE)
	 */
	public static String encodeToString(InputStream in) throws IOException {
		// The whole encoded output is held in memory before it becomes a String.
		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		encodeStream(in, out);
		// Base64 output uses only ASCII characters, so reading the buffered bytes as ASCII loses
		// nothing.
		return out.toString(ENCODED_CHARSET);
	}

	/**
	 * <p>Data is modified only if necessary to conform to Base64 guidelines; otherwise, data
	 * from {@code source} will be written to output as-is.
	 *
	 * @param source raw data to encode
	 * @return String encoded data
	 * @throws NullPointerException if {@code source} is null
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String encodeToString(byte[] source) {
		// Formatted output may contain line breaks; use encodeToUnformattedString for a
		// single-line result.
		return INSTANCE.encodeToStringImpl(source);
	}
	protected abstract String encodeToStringImpl(byte[] source);

	/**
	 * Creates a base64 encoded version of {@code source} using the {@code Charset} default for conversion of
	 * {@code source} to bytes.
	 * <p>It is assumed that {@code source} is not line wrapped.
	 *
	 * @param source data to be converted to bytes
	 * @return base64 encoded {@code String} of {@code source}
	 */
	public static String encodeToString(String source) {
		// The platform default charset makes the result depend on the JVM's configuration, so the
		// same text can encode differently on another machine. Decode with the same charset.
		return encodeToString(source, Charset.defaultCharset());
	}

	/**
	 * Creates a base64 encoded version of {@code source}, using the toBytes() method of {@code source}
	 * to convert it to bytes.
	 * <p>It is assumed that {@code source} is not line wrapped.
	 *
	 * @param source data to be converted to bytes
	 * @param sourceCharset {@code Charset} to use when converting {@code source} to bytes.
	 * @return base64 encoded {@code String} of {@code source}
	 */
	public static String encodeToString(String source, Charset sourceCharset) {
		// A null source fails here with a NullPointerException before reaching the encoder.
		return encodeToString(source.getBytes(sourceCharset));
	}

	/**
	 * Streaming encode of {@code in}, which will be closed by this method.
	 * <p>Data is modified only if necessary to conform to Base64 guidelines; otherwise, data
	 * read from {@code in} will be written to output as-is.
	 * <p>Resulting Strings will have no whitespace, including line breaks.
	 *
	 * @param in input data stream
	 * @return String encoded data
	 * @throws IOException if there is an problem with input/output
	 * @throws NullPointerException if {@code in} is null
	 * @throws IllegalArgumentException if {@code input} is too large to store in a byte[] array (i.e. value larger than
	 *     Integer.MAX_VALUE)
	 */
	public static String encodeToUnformattedString(InputStream in) throws IOException {
		return INSTANCE.encodeToUnformattedStringImpl(in);
	}
	protected abstract String encodeToUnformattedStringImpl(InputStream in) throws IOException;

	/**
	 * <p>Data is modified only if necessary to conform to Base64 guidelines; otherwise, data
	 * from {@code source} will be written to output as-is.
	 * <p>Resulting Strings will have no whitespace, including line breaks.
	 *
	 * @param source raw data to encode
	 * @return String encoded data
	 * @throws NullPointerException if {@code source} is null
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String encodeToUnformattedString(byte[] source) {
		return INSTANCE.encodeToUnformattedStringImpl(source);
	}
	protected abstract String encodeToUnformattedStringImpl(byte[] source);

	/**
	 * Creates a base64 encoded version of {@code source} using the {@code Charset} default for conversion of
	 * {@code source} to bytes.
	 * <p>Resulting Strings will have no whitespace, including line breaks.
	 *
	 * @param source data to be converted to bytes
	 * @return base64 encoded {@code String} of {@code source}
	 */
	public static String encodeToUnformattedString(String source) {
		// Depends on the platform default charset, as encodeToString(String) does.
		return encodeToUnformattedString(source, Charset.defaultCharset());
	}

	/**
	 * Creates a base64 encoded version of {@code source}, using the toBytes() method of {@code source}
	 * to convert it to bytes.
	 * <p>Resulting Strings will have no whitespace, including line breaks.
	 *
	 * @param source data to be converted to bytes
	 * @param sourceCharset {@code Charset} to use when converting {@code source} to bytes.
	 * @return base64 encoded {@code String} of {@code source}
	 */
	public static String encodeToUnformattedString(String source, Charset sourceCharset) {
		return encodeToUnformattedString(source.getBytes(sourceCharset));
	}

	/**
	 * Encodes {@code source} in a URL-safe manner.
	 * <ul>
	 * <li> URL-safe encoding does not end each chunk of returned data with whitespace
	 * <li>URL-safe encoding will not use the following Base64 characters to ensure that
	 *  resulting strings do not need escaping:
	 * <ul>
	 * <li> '+' (since '+'/"%2b" problems arise in interpreting the HTTP query string)
	 * <li> '/' (since '/' is interpreted as a hierarchy delimiter in URIs)
	 * <li> '=' (since paddings are dropped in URL-safe encoding)
	 * </ul>
	 * </ul>
	 * <p>The resulting "URL-safe" Base64 is protocol-specific. However, it should be acceptable in the following
	 * protocols and contexts:
	 * <ul>
	 * <li> Components of HTTP URI paths
	 * <li> Fragments/values in HTTP query strings
	 * <li> HTTP request headers
	 * </ul>
	 *
	 * @param source raw data to encode
	 * @return URL-safe version of {@code source}
	 * @throws NullPointerException if {@code source} is null
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String encodeToUrlSafeString(byte[] source) {
		// The output carries no padding, so its length need not be a multiple of four.
		return INSTANCE.encodeToUrlSafeStringImpl(source);
	}
	protected abstract String encodeToUrlSafeStringImpl(byte[] source);

	/**
	 * Encodes {@code source} in a URL-safe manner, using the default {@code Charset} to
	 * convert {@code source} to bytes. See {@link #encodeToUrlSafeString(byte[])} for details.
	 *
	 * @param source data to be converted to bytes
	 * @return URL-safe version of {@code source}
	 * @throws NullPointerException if {@code source} is null
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String encodeToUrlSafeString(String source) {
		return encodeToUrlSafeString(source, Charset.defaultCharset());
	}

	/**
	 * Encodes {@code source} in a URL-safe manner, using the specified {@code Charset} to
	 * convert {@code source} to bytes. See {@link #encodeToUrlSafeString(byte[])} for details.
	 *
	 * @param source data to be converted to bytes
	 * @param sourceCharset {@code Charset} to use when converting {@code source} to bytes
	 * @return URL-safe version of {@code source}
	 *
	 * @throws NullPointerException if {@code source} is null
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String encodeToUrlSafeString(String source, Charset sourceCharset) {
		return encodeToUrlSafeString(source.getBytes(sourceCharset));
	}

	//-----------------------------------------------------------------
	//---------- Decoding methods

	/**
	 * Streaming decode of {@code in} to {@code out}.
	 *
	 * @param in stream of input to decode
	 * @param out destination for decoded data
	 * @throws IllegalArgumentException if there is a problem with the input
	 */
	public static void decodeStream(InputStream in, OutputStream out) throws IOException {
		INSTANCE.decodeStreamImpl(in, out);
	}
	protected abstract void decodeStreamImpl(InputStream in, OutputStream out) throws IOException;

	/**
	 * Streaming decode of {@code in}.
	 *
	 * @param in stream of input to decode
	 * @return decoded data
	 * @throws IllegalArgumentException if there is a problem with the input
	 */
	public static byte[] decodeStream(InputStream in) throws IOException {
		// The whole decoded result is held in memory.
		return INSTANCE.decodeStreamImpl(in);
	}
	protected abstract byte[] decodeStreamImpl(InputStream in) throws IOException;

	/**
	 * Decodes Base64 {@code source} using the default {@code Charset} to convert the resulting bytes.
	 * <p>{@code Source} is not assumed to be line wrapped.
	 *
	 * @param source Base64 data to decode, not line wrapped
	 * @return base64 decoded {@code String} of {@code source}
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String decodeToString(String source) {
		// The decoded bytes become text through the platform default charset, which must match the
		// charset used when encoding.
		return decodeToString(source, Charset.defaultCharset());
	}

	/**
	 * Decodes Base64 {@code source}, using {@code dstCharset} to convert the resulting bytes to a {@code String}.
	 * <p>{@code Source} is not assumed to be line wrapped.
	 *
	 * @param source Base64 data to decode, not line wrapped
	 * @param destCharset {@code Charset} to use when converting {@code source} to a byte array
	 * @return base64 decoded {@code String} of {@code source}
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String decodeToString(String source, Charset destCharset) {
		return new String(decodeToBytes(source), destCharset);
	}

	/**
	 * Decodes Base64 {@code source} and returns resulting bytes.
	 * <p>{@code Source} is not assumed to be line wrapped.
	 *
	 * @param source Base64 data to decode, not line wrapped
	 * @return base64 decoded {@code String} of {@code source}
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static byte[] decodeToBytes(String source) {
		// Whether characters outside the Base64 alphabet are skipped or rejected depends on the
		// implementation chosen at startup.
		return INSTANCE.decodeToBytesImpl(source);
	}
	protected abstract byte[] decodeToBytesImpl(String source);

	/**
	 * Decodes URL-safe Base64 {@code source} to a byte array.
	 *
	 * @param source URL-safe Base64 {@code String}
	 * @return base64 decoded {@code byte} of {@code source}
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static byte[] urlSafeDecodeToBytes(String source) {
		// Input without '=' padding, as produced by encodeToUrlSafeString, is accepted.
		return INSTANCE.urlSafeDecodeToBytesImpl(source);
	}
	protected abstract byte[] urlSafeDecodeToBytesImpl(String source);

	/**
	 * Decodes URL-safe Base64 {@code source} to a string.
	 *
	 * @param source URL-safe Base64 {@code String}
	 * @return base64 decoded {@code String} of {@code source}
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String urlSafeDecodeToString(String source) {
		return urlSafeDecodeToString(source, Charset.defaultCharset());
	}

	/**
	 * Decodes URL-safe Base64 {@code source} to a string, using the specified {@code Charset}.
	 *
	 * @param source URL-safe Base64 {@code String}
	 * @return base64 decoded {@code String} of {@code source}
	 * @throws IllegalArgumentException if {@code source} is null or a ranged portion of it is not within
	 *     {@code source}'s bounds
	 */
	public static String urlSafeDecodeToString(String source, Charset destCharset) {
		return new String(urlSafeDecodeToBytes(source), destCharset);
	}


}
