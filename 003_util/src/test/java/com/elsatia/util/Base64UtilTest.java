/*
 * Checks the Base64 helpers: string and byte round trips with a charset, line-wrapped versus
 * unformatted output, and stream encoding and decoding that leaves the caller's streams open and
 * skips line breaks. It also covers the URL-safe alphabet.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64UtilTest {

	private static byte[] sample(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The int product wraps when cast, so the bytes cover negative values too: i = 20
			// gives 140, stored as -116.
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	@Test
	public void testEncodeAndDecodeRoundTrip() throws Exception {
		assertEquals("aMOpbGxv", Base64Util.encodeToString("héllo", StandardCharsets.UTF_8));
		assertEquals("héllo", Base64Util.decodeToString("aMOpbGxv", StandardCharsets.UTF_8));

		byte[] data = sample(100);
		String formatted = Base64Util.encodeToString(data);
		String[] lines = formatted.split(StringUtil.LINE_SEPARATOR);
		// 100 bytes encode to 4 × ceil(100 / 3) = 136 characters, wrapped after 76, so the two
		// lines hold 76 and 60.
		assertEquals(2, lines.length);
		assertEquals(76, lines[0].length());
		assertArrayEquals(data, Base64Util.decodeToBytes(formatted));

		String plain = Base64Util.encodeToUnformattedString(data);
		assertEquals(formatted.replace(StringUtil.LINE_SEPARATOR, ""), plain);
		// Encoding from an InputStream gives exactly the same text as encoding the array.
		assertEquals(plain, Base64Util.encodeToUnformattedString(new ByteArrayInputStream(data)));
		assertEquals(formatted, Base64Util.encodeToString(new ByteArrayInputStream(data)));
	}

	@Test
	public void testStreamsStayOpenAndDecodeWrappedInput() throws Exception {
		final boolean[] closed = new boolean[1];
		// close is overridden only to record whether encodeStream closes the output.
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		Base64Util.encodeStream(new ByteArrayInputStream("hello".getBytes(StandardCharsets.US_ASCII)), out);
		assertFalse(closed[0]);
		assertEquals("aGVsbG8=", out.toString("US-ASCII"));

		out = new ByteArrayOutputStream();
		// The CRLF inside the input is skipped rather than rejected.
		Base64Util.decodeStream(new ByteArrayInputStream("aMOp\r\nbGxv".getBytes(StandardCharsets.US_ASCII)), out);
		assertEquals("héllo", new String(out.toByteArray(), StandardCharsets.UTF_8));
		assertArrayEquals(sample(5), Base64Util.decodeStream(new ByteArrayInputStream(Base64Util.encodeToString(sample(5)).getBytes("US-ASCII"))));
	}

	@Test
	public void testUrlSafeEncodingUsesJava8Implementation() {
		// JDK 9 and later count as at least Java 8, so java.util.Base64 backs the methods
		assertTrue(SystemUtil.JAVA_VERSION.isAtLeast(SystemUtil.JavaVersion.JAVA_8));

		byte[] data = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 1 };
		String safe = Base64Util.encodeToUrlSafeString(data);
		// Four bytes give six characters: the URL-safe alphabet's '-' and '_' appear, and the two
		// padding characters are left off.
		assertEquals("-_-_AQ", safe);
		assertArrayEquals(data, Base64Util.urlSafeDecodeToBytes(safe));
		assertEquals("héllo", Base64Util.urlSafeDecodeToString(Base64Util.encodeToUrlSafeString("héllo", StandardCharsets.UTF_8),
				StandardCharsets.UTF_8));
		// the java.util.Base64 URL decoder rejects the standard alphabet's '+' and '/'
		try {
			Base64Util.urlSafeDecodeToBytes("a+b/");
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}
}
