/*
 * Tests BStringTokenizer on strings and BStreamTokenizer on readers and byte streams: whole-string
 * delimiters, escapes kept or removed, text qualifiers, positioning calls and input that crosses
 * read refills. Two helpers drain a tokenizer through hasMoreTokens and nextToken into a list, so
 * each test compares the full token sequence at once.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TokenizersTest {

	/**
	 * The raw flag is passed to every nextToken call, so one setting governs the whole run.
	 */
	private static List<String> tokens(BStringTokenizer t, boolean raw) {
		List<String> result = new ArrayList<String>();
		while (t.hasMoreTokens()) {
			result.add(t.nextToken(raw));
		}
		return result;
	}

	private static List<String> tokens(BStreamTokenizer t) throws IOException {
		List<String> result = new ArrayList<String>();
		while (t.hasMoreTokens()) {
			result.add(t.nextToken());
		}
		return result;
	}

	@Test
	public void testStringTokenizerSplitsOnWholeDelimiter() {
		// The delimiter matches only as "::", so "b:c" stays whole, and the trailing delimiter
		// yields a final empty token, making three.
		BStringTokenizer t = new BStringTokenizer("a::b:c::", "::");
		assertEquals(3, t.countTokens());
		assertEquals(Arrays.asList("a", "b:c", ""), tokens(t, false));
	}

	@Test
	public void testStringTokenizerEscapes() {
		String in = "a\\,b,c";
		// The escaped comma does not split; the escape stays in the token unless the fourth
		// argument asks for it to be removed, as on the next line.
		assertEquals(Arrays.asList("a\\,b", "c"), tokens(new BStringTokenizer(in, ",", "\\"), false));
		assertEquals(Arrays.asList("a,b", "c"), tokens(new BStringTokenizer(in, ",", "\\", true), false));
		// A raw nextToken ignores the escape, so every comma splits and the backslash stays with
		// "a".
		assertEquals(Arrays.asList("a\\", "b", "c"), tokens(new BStringTokenizer(in, ",", "\\", true), true));
		assertEquals(2, new BStringTokenizer(in, ",", "\\").countTokens());

		// an escaped escape leaves the delimiter in force
		String escEsc = "a\\\\,b";
		// The doubled backslash is an escaped escape: with removal on it becomes one backslash,
		// and since it escapes nothing further the comma still splits; with removal off both
		// backslashes stay.
		assertEquals(Arrays.asList("a\\", "b"), tokens(new BStringTokenizer(escEsc, ",", "\\", "\\", true), false));
		assertEquals(Arrays.asList("a\\\\", "b"), tokens(new BStringTokenizer(escEsc, ",", "\\", "\\", false), false));
	}

	/**
	 * The timeout turns a tokenizer that never advances into a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void testStringTokenizerTextQualifier() {
		String in = "\"x,y\",z,\"p\\\"q\"";
		BStringTokenizer t = new BStringTokenizer(in, ",", "\\", true);
		t.setTextQualifier("\"");
		assertEquals(3, t.countTokens());
		// Qualifiers stay in the token, the comma inside them does not split, and the escaped
		// quote inside "p\"q" loses its backslash.
		assertEquals(Arrays.asList("\"x,y\"", "z", "\"p\"q\""), tokens(t, false));

		// an unclosed qualifier runs to the end
		t = new BStringTokenizer("\"open,end", ",");
		t.setTextQualifier("\"");
		assertEquals(1, t.countTokens());
		assertEquals(Arrays.asList("\"open,end"), tokens(t, false));
		t = new BStringTokenizer("id7,\"open note,z", ",");
		t.setTextQualifier("\"");
		// The unclosed qualifier in the second field takes the rest of the input, comma included,
		// so only two tokens.
		assertEquals(2, t.countTokens());
		assertEquals(Arrays.asList("id7", "\"open note,z"), tokens(t, false));
	}

	@Test
	public void testStreamTokenizerAcrossReadBuffers() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			// 3000 tokens of the form "tokN<|>" make input long enough that tokens and delimiters
			// fall across refills.
			sb.append("tok").append(i).append("<|>");
		}
		BStreamTokenizer t = new BStreamTokenizer(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8, "<|>");
		List<String> result = tokens(t);
		assertEquals(3000, result.size());
		for (int i = 0; i < 3000; i++) {
			assertEquals("tok" + i, result.get(i));
		}
		// Once the input is used up, nextToken returns an empty string rather than throwing.
		assertEquals("", t.nextToken());
	}

	@Test
	public void testStreamTokenizerEscapesAndPositioning() throws Exception {
		assertEquals(Arrays.asList("a\\,b", "c"), tokens(new BStreamTokenizer(new StringReader("a\\,b,c"), ",", "\\", "\\", false)));
		assertEquals(Arrays.asList("a,b,c", "d"), tokens(new BStreamTokenizer(new StringReader("a\\,b\\,c,d"), ",", "\\", "\\", true)));
		assertEquals(Arrays.asList("a\\", "b"), tokens(new BStreamTokenizer(new StringReader("a\\\\,b"), ",", "\\", "\\", true)));

		BStreamTokenizer t = new BStreamTokenizer(new StringReader("HEAD;x;y;z|w"), ";");
		// peek returns characters ahead without consuming them, so nextToken still sees "HEAD".
		assertEquals("HE", t.peek(2));
		assertEquals("HEAD", t.nextToken());
		// After "HEAD;" the input is "x;y;z|w": skip(2) drops "x;", skipToken(0) drops "y;", and
		// with "|" as delimiter "z|w" gives "z" and "w".
		t.skip(2);
		t.skipToken(0);
		t.setDelimiter("|");
		assertEquals(Arrays.asList("z", "w"), tokens(t));
		assertFalse(t.hasMoreTokens());

		// a peek that reads to the end leaves the delimiters in the buffer for nextToken
		t = new BStreamTokenizer(new StringReader("ab|cd|ef"), "|");
		assertEquals("ab|cd|ef", t.peek(100));
		assertEquals(Arrays.asList("ab", "cd", "ef"), Arrays.asList(t.nextToken(), t.nextToken(), t.nextToken()));

		// skipToken after hasMoreTokens, and a delimiter split between two reads while skipping
		t = new BStreamTokenizer(new StringReader("aaa;b;c"), ";");
		// hasMoreTokens may read ahead, yet skipToken must still skip "aaa" so the next token is
		// "b".
		assertTrue(t.hasMoreTokens());
		t.skipToken(0);
		assertEquals("b", t.nextToken());
		// The 8191 x's put the three-character delimiter at offsets 8191 to 8193, so a read ending
		// at 8192 cuts it in two while skipToken is looking for it.
		t = new BStreamTokenizer(new StringReader(String.join("", Collections.nCopies(8191, "x")) + "<|>next"), "<|>");
		t.skipToken(0);
		assertEquals("next", t.nextToken());
	}
}
