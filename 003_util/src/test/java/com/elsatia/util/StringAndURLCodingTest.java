/*
 * Exercises the package's string helpers: URL encoding and decoding with three preset codecs and a
 * builder, the split, join and edit helpers of StringUtil, exception message chaining, charset
 * conversion in StringToBytes, and regex replacement over a Reader in ReaderMatcher. Each test
 * builds its input inline and compares against a literal or against the JDK's own result, so the
 * tests share no state and can run in any order.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.junit.Test;

public class StringAndURLCodingTest {

	@Test
	public void testURLCodecsEncodeAndDecode() {
		String text = "a b+c&d=\u00e9~";
		// The three codecs differ only in what they let through: the form codec writes the space
		// as '+' and escapes '~', the path codec writes %20 and escapes '~', and the query codec
		// writes %20 but keeps '~'. The é becomes its two UTF-8 bytes, %C3%A9.
		assertEquals("a+b%2Bc%26d%3D%C3%A9%7E", URLCodec.WWW_FORM_CODEC.encode(text));
		assertEquals("a%20b%2Bc%26d%3D%C3%A9%7E", URLCodec.URL_PATH_CODEC.encode(text));
		assertEquals("a%20b%2Bc%26d%3D%C3%A9~", URLCodec.URL_QUERY_CODEC.encode(text));
		for (URLCodec codec : Arrays.asList(URLCodec.WWW_FORM_CODEC, URLCodec.URL_PATH_CODEC, URLCodec.URL_QUERY_CODEC)) {
			// Each codec must decode its own output back to the input, '+' and non-ASCII included.
			assertEquals(text, codec.decode(codec.encode(text)));
		}
		// only the path codec reads '+' as itself; lowercase escapes decode too
		assertEquals("a+b c", URLCodec.URL_PATH_CODEC.decode("a+b%20c"));
		// The query codec reads both '+' and %20 as a space.
		assertEquals("a b c\u00e9", URLCodec.URL_QUERY_CODEC.decode("a+b%20c%c3%a9"));

		// The copy starts from the query rules, addChar(' ') lets the space pass unescaped and
		// removeChar('~') makes '~' escaped, giving "a b%7E".
		URLCodec custom = new URLCodec.Builder().copy(URLCodec.URL_QUERY_CODEC).addChar(' ').removeChar('~').toCodec();
		assertEquals("a b%7E", custom.encode("a b~"));
		// A copied form codec keeps writing the space as '+'.
		assertEquals("a+b", new URLCodec.Builder().copy(URLCodec.WWW_FORM_CODEC).toCodec().encode("a b"));

		// A lone '%', an escape cut to one hex digit and non-hex digits must each raise
		// IllegalArgumentException rather than decode to something.
		for (String bad : new String[] { "%", "ab%4", "%zz" }) {
			try {
				URLCodec.URL_PATH_CODEC.decode(bad);
				fail("decoded " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void testSplitAndJoin() {
		// Without a limit, trailing empty fields are dropped but inner ones kept; with -1 on the
		// next line all five fields stay.
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtil.fastSplit(",", "a,,b,,"));
		assertArrayEquals(new String[] { "a", "", "b", "", "" }, StringUtil.fastSplit(",", "a,,b,,", -1));
		// The two-character delimiter matches only as a whole, so the single comma stays inside
		// "b,c", and a leading delimiter yields an empty first field.
		assertArrayEquals(new String[] { "", "a", "b,c" }, StringUtil.fastSplit("::", "::a::b,c"));
		// With limit 2 the second field takes the unsplit rest of the input.
		assertArrayEquals(new String[] { "a", "b,c" }, StringUtil.fastSplit(',', "a,b,c", 2));
		// Only delimiters means only trailing empty fields, all dropped, so the result is an empty
		// array.
		assertArrayEquals(new String[0], StringUtil.fastSplit(',', ",,"));
		// the limit counts the fields added to a collection that already holds some
		assertEquals(Arrays.asList("x", "a", "b,c"), StringUtil.fastSplitInto(',', "a,b,c", 2, new ArrayList<String>(Arrays.asList("x"))));
		assertEquals(Arrays.asList("abc", "def", "g"), StringUtil.splitByLength("abcdefg", 3));
		assertEquals("1,2,3", StringUtil.join(",", Arrays.asList(1, 2, 3)));
		assertEquals("a-b", StringUtil.join("-", "a", "b"));
		// A single value joins to itself with no separator.
		assertEquals("x", StringUtil.join(",", (Object) "x"));
	}

	@Test
	public void testEditingHelpers() {
		// The text is cut to 3 characters and the suffix appended; at exactly the limit (next
		// line) nothing is cut and no suffix is added.
		assertEquals("abc...", StringUtil.truncate("abcdef", 3, "..."));
		assertEquals("abcdef", StringUtil.truncate("abcdef", 6, "..."));
		// A negative end counts from the end: 6 - 2 = 4, so the slice is characters 1 to 3, "bcd".
		assertEquals("bcd", StringUtil.slice("abcdef", 1, -2));
		assertEquals("a-b-c", StringUtil.delimitChars("abc", "-"));
		assertEquals("aYYbYYc", StringUtil.fastReplace("aXbXc", "X", "YY"));
		// Each run of whitespace becomes one space; leading and trailing runs are kept as a space,
		// not trimmed.
		assertEquals(" a b ", StringUtil.normalizeWhitespace(" a \t\n b "));
		assertEquals("bar", StringUtil.removePrefixIgnoreCase("FOObar", "foo"));
		StringBuilder sb = new StringBuilder("a&b&&c");
		// The escape goes before every occurrence, including adjacent ones in "&&".
		StringUtil.escapeAll(sb, "&", "\\");
		assertEquals("a\\&b\\&\\&c", sb.toString());
	}

	@Test
	public void testAllMessagesSkipWrappersAndRepeats() {
		IOException root = new IOException("disk full");
		// The wrapper's message is skipped and the repeated "disk full" is reported once, so the
		// whole chain gives a single message.
		Exception chain = new ExecutionException(new IllegalStateException("disk full", root));
		assertEquals("disk full", StringUtil.getAllMessages(chain, StringUtil.FAILURE_SEPARATOR));
		// Distinct messages are joined with the separator seen in the expected text.
		assertEquals("outer; Caused by: disk full",
				StringUtil.getAllMessages(new RuntimeException("outer", root), StringUtil.FAILURE_SEPARATOR));
		// With no message, the class name stands in.
		assertEquals("java.io.IOException", StringUtil.getMessage(new IOException()));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void testStringToBytes() throws Exception {
		String text = "h\u00e9llo \u20ac";
		byte[] utf8 = StringToBytes.convertToBytes(text, StringUtil.UTF8_CHARSET);
		// Bytes: h 1, é 2, l l o 3, space 1, € 3, so 10 in all.
		assertEquals(10, utf8.length);
		assertEquals(text, StringToBytes.convertToString(utf8, StringUtil.UTF8_CHARSET));
		char[] ascii = new char[10000];
		Arrays.fill(ascii, 'x');
		String longText = new String(ascii);
		assertEquals(longText, StringToBytes.convertToString(StringToBytes.convertToBytes(longText)));
		// a character whose bytes span the 4096-byte chunk edge
		String split = longText.substring(0, 4094) + text;
		// 4094 x's plus "h" puts é's two bytes at offsets 4095 and 4096, one on each side of the
		// chunk edge.
		assertEquals(split, StringToBytes.convertToString(StringToBytes.convertToBytes(split)));
	}

	@Test
	public void testReaderMatcherReplacesAcrossBufferBoundaries() throws Exception {
		StringBuilder sb = new StringBuilder();
		// 4000 copies of the 9-character unit give 36000 characters, many times the matcher's
		// buffer.
		for (int i = 0; i < 4000; i++) {
			sb.append("cat abbb ");
		}
		final Reader source = new StringReader(sb.toString());
		// a reader returning short chunks
		Reader chunked = new Reader() {
			@Override
			public int read(char[] buf, int off, int len) throws IOException {
				// At most 777 characters arrive per read, so some matches start in one read and
				// end in the next.
				return source.read(buf, off, Math.min(len, 777));
			}

			@Override
			public void close() {
			}
		};
		ReaderMatcher matcher = new ReaderMatcher(Pattern.compile("a(b+)"), chunked, 10);
		String replaced = matcher.replaceAll("<$1>", new StringWriter()).toString();
		// The reference is String.replaceAll over the whole text, so a match lost or cut at a
		// chunk edge shows as a difference.
		assertEquals(sb.toString().replaceAll("a(b+)", "<$1>"), replaced);
		matcher.close();

		// a word boundary where a round starts: after a match that ends in the second buffer, and
		// at the buffer swap
		char[] xs = new char[8193];
		Arrays.fill(xs, 'x');
		String tail = new String(xs).replace('x', ' ');
		// In both texts, a "cat" glued to a preceding word character must stay unmatched, because
		// \b depends on the character before the match even when it came from an earlier read.
		for (String text : new String[] {new String(xs) + "cat cat" + tail, new String(xs, 0, 8189) + "concat cat" + tail}) {
			ReaderMatcher words = new ReaderMatcher(Pattern.compile("x+|\\bcat"), new StringReader(text), 10);
			assertEquals(text.replaceAll("x+|\\bcat", "<$0>"), words.replaceAll("<$0>", new StringWriter()).toString());
		}
	}
}
