/*
 * Round-trips a string, a byte array and a stream through Base64Util, and checks that encoding a
 * byte array and encoding the same bytes read from a stream start with the same first line.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Base64 coding through 001's own Base64Util (the sun.misc coder from stubs/jdk). */
public class Base64CopyTest {

	@Test
	public void testEncodeAndDecodeStringsBytesAndStreams() throws Exception {
		// The explicit UTF-8 charset makes the non-ASCII character encode as two bytes, so
		// decoding must use the same charset.
		assertEquals("aGVsbG8gd8O2cmxk", Base64Util.encodeToString("hello w\u00f6rld", StringUtil.UTF8_CHARSET));
		assertEquals("hello w\u00f6rld", Base64Util.decodeToString("aGVsbG8gd8O2cmxk", StringUtil.UTF8_CHARSET));

		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			// i * 7 goes past 127 and wraps in the byte cast, so negative byte values are covered
			// too.
			data[i] = (byte) (i * 7);
		}
		String encoded = Base64Util.encodeToString(data);
		// long output is wrapped into lines of 76 chars
		assertEquals(76, encoded.indexOf('\n'));
		assertArrayEquals(data, Base64Util.decodeToBytes(encoded));

		String streamed = Base64Util.encodeToString(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64Util.decodeStream(new ByteArrayInputStream(streamed.getBytes("US-ASCII")), out);
		assertArrayEquals(data, out.toByteArray());
		assertTrue(streamed.startsWith(encoded.substring(0, 76)));
	}
}
