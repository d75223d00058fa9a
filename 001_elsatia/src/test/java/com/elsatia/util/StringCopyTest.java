/*
 * Tests StringUtil's splitting, joining, hex and message helpers, and the round trips of
 * StringToBytes between strings and bytes. The split cases pin down how trailing empty fields,
 * limits, overlapping delimiters and an empty delimiter behave. The message cases pin down how a
 * cause chain is flattened into one string.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

/** String helpers through 001's own StringUtil and StringToBytes. */
public class StringCopyTest {

	@Test
	public void testSplitJoinAndConvert() throws Exception {
		// Without a limit, trailing empty fields are dropped but inner ones are kept, as with
		// String.split; a limit of -1 keeps them all.
		assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.fastSplit(",", "a,,b,,"));
		assertArrayEquals(new String[] {"a", "", "b", "", ""}, StringUtil.fastSplit(",", "a,,b,,", -1));
		// A limit of 2 stops after the first delimiter and leaves the rest whole.
		assertArrayEquals(new String[] {"a", "b::c"}, StringUtil.fastSplit("::", "a::b::c", 2));
		// Matching runs left to right without overlap: "aa" matches at index 0, which leaves "a"
		// after an empty first field.
		assertArrayEquals(new String[] {"", "a"}, StringUtil.fastSplit("aa", "aaa"));
		assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.fastSplit(',', "a,,b,,"));
		// A string of only delimiters gives no fields at all, and an empty delimiter splits the
		// text into single characters.
		assertArrayEquals(new String[0], StringUtil.fastSplit(',', ",,"));
		assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.fastSplit("", "abc"));
		// The text is cut into chunks of 5, with a shorter last chunk.
		assertEquals(Arrays.asList("abcde", "fghij", "k"), StringUtil.splitByLength("abcdefghijk", 5));

		// A null element is joined as the text null.
		assertEquals("a,null,c", StringUtil.join(",", Arrays.asList("a", null, "c")));
		assertEquals("x-y", StringUtil.join("-", "x", "y"));
		// Each byte becomes two lowercase hex digits: 10 is 0a and -1 is ff.
		assertEquals("0aff", StringUtil.byte2hex(new byte[] {10, -1}));

		String text = "h\u00e9llo";
		assertEquals(text, StringToBytes.convertToString(StringToBytes.convertToBytes(text)));
		// In UTF-8, the 4094 x characters and the h fill bytes 0 to 4094, so the two bytes of é
		// fall at 4095 and 4096.
		char[] pad = new char[4094];
		Arrays.fill(pad, 'x');
		// a character whose bytes span the 4096-byte chunk edge
		assertEquals(new String(pad) + text, StringToBytes.convertToString(StringToBytes.convertToBytes(new String(pad) + text)));
		assertEquals(text, StringToBytes.convertToString(StringToBytes.convertToBytes(text, StringUtil.UTF8_CHARSET), StringUtil.UTF8_CHARSET));
	}

	@Test
	public void testMessagesAndStrictParsing() throws Exception {
		// The expected result holds "disk" only once, so the wrappers add nothing and the inner
		// cause's repeated message is not written again.
		Throwable t = new ExecutionException(new InvocationTargetException(new IOException("disk", new IOException("disk"))));
		assertEquals("disk", StringUtil.getAllMessages(t, "; "));
		// The cause's message is the text null, and the expected output gives it in the
		// exception's toString form instead of the bare message.
		assertEquals("outer; java.io.IOException: null", StringUtil.getAllMessages(new IllegalStateException("outer", new IOException("null")), "; "));
		// When the chain yields no message at all, the third argument is returned.
		assertEquals("none", StringUtil.getAllMessages(new ExecutionException((Throwable) null), "; ", "none"));

		// parseStrict accepts trailing whitespace after the number.
		assertEquals(12L, StringUtil.parseStrict(NumberFormat.getInstance(Locale.US), "12 "));
		try {
			StringUtil.parseStrict(NumberFormat.getInstance(Locale.US), "12x");
			fail();
		} catch (ParseException expected) {
			// The error offset points at the first character not consumed, which is index 2 in
			// 12x.
			assertEquals(2, expected.getErrorOffset());
		}
	}
}
