/*
 * Tests BStringTokenizer, which splits a string on a possibly multi-character delimiter and
 * handles an escape, an escape for the escape and a text qualifier. It also tests
 * BStreamTokenizer, which splits a byte stream or reader and can also peek and skip. The tokens
 * helper uses up a string tokenizer, so countTokens is checked before draining, and a fresh
 * tokenizer is built wherever state matters.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Tokenizing through 001's own BStringTokenizer and BStreamTokenizer. */
public class TokenizerCopyTest {

	/**
	 * Calls nextToken until hasMoreTokens is false, which leaves the tokenizer used up.
	 */
	private static List<String> tokens(BStringTokenizer tok) {
		List<String> out = new ArrayList<String>();
		while (tok.hasMoreTokens()) {
			out.add(tok.nextToken());
		}
		return out;
	}

	/**
	 * The timeout makes a tokenizer that never runs out of tokens fail the test instead of hanging
	 * the build.
	 */
	@Test(timeout = 10000)
	public void testStringTokenizerDelimitersEscapesAndQualifiers() {
		BStringTokenizer tok = new BStringTokenizer("a::b\\::c::", "::", "\\");
		// The escaped :: is not a split point, and the trailing delimiter yields a final empty
		// token, which gives three tokens.
		assertEquals(3, tok.countTokens());
		assertEquals(Arrays.asList("a", "b\\::c", ""), tokens(tok));
		// With the fourth argument true, the escape character is removed from the token; without
		// it, the token keeps the backslash.
		assertEquals(Arrays.asList("a", "b::c", ""), tokens(new BStringTokenizer("a::b\\::c::", "::", "\\", true)));

		tok = new BStringTokenizer("\"x,y\",z,\"q\\\"r\"", ",", "\\");
		tok.setTextQualifier("\"");
		// Commas inside quotes do not split, and the quotes and the escaped quote inside them stay
		// in the token text.
		assertEquals(3, tok.countTokens());
		assertEquals(Arrays.asList("\"x,y\"", "z", "\"q\\\"r\""), tokens(tok));

		// an unterminated qualifier takes the rest of the text
		tok = new BStringTokenizer("\"a,b", ",");
		tok.setTextQualifier("\"");
		assertEquals(1, tok.countTokens());
		assertEquals(Arrays.asList("\"a,b"), tokens(tok));
		tok = new BStringTokenizer("id7,\"open note,z", ",", "\\");
		tok.setTextQualifier("\"");
		// The first field ends normally; the open quote then takes the comma after it.
		assertEquals(2, tok.countTokens());
		assertEquals(Arrays.asList("id7", "\"open note,z"), tokens(tok));
	}

	@Test
	public void testEscapedEscapeEndsTheToken() {
		BStringTokenizer tok = new BStringTokenizer("a\\\\,b\\,c,d", ",", "\\", true);
		// In the text a\\,b\,c,d the doubled backslash reads as one literal backslash, so the
		// comma after it still splits, while the single backslash before the next comma escapes
		// it.
		tok.setEscapeForEscape("\\");
		assertEquals(3, tok.countTokens());
		assertEquals(Arrays.asList("a\\", "b,c", "d"), tokens(tok));

		tok = new BStringTokenizer("a\\\\,b", ",", "\\", false);
		tok.setEscapeForEscape("\\");
		// Without removal the doubled backslash stays as written, yet the comma after it still
		// splits.
		assertEquals(Arrays.asList("a\\\\", "b"), tokens(tok));
	}

	@Test
	public void testStreamTokenizerReadsPeeksAndSkips() throws Exception {
		// Built from bytes decoded as UTF-8 and split on a two-character delimiter.
		BStreamTokenizer tok = new BStreamTokenizer(new ByteArrayInputStream("one||two||three".getBytes("UTF-8")), StringUtil.UTF8_CHARSET, "||");
		List<String> out = new ArrayList<String>();
		while (tok.hasMoreTokens()) {
			out.add(tok.nextToken());
		}
		assertEquals(Arrays.asList("one", "two", "three"), out);
		// hasMoreTokens stays false after the last token.
		assertFalse(tok.hasMoreTokens());

		tok = new BStreamTokenizer(new StringReader("hdr||one;two"), "||");
		// peek returns the next 3 characters without consuming them.
		assertEquals("hdr", tok.peek(3));
		// skipToken(0) drops hdr and the || after it; after setDelimiter, the rest is split on ;.
		tok.skipToken(0);
		tok.setDelimiter(";");
		assertTrue(tok.hasMoreTokens());
		assertEquals("one", tok.nextToken());
		// skip(1) drops the t of two, so the next token is wo.
		tok.skip(1);
		assertEquals("wo", tok.nextToken());
		// Once the input is used up, nextToken returns an empty string rather than null or
		// throwing.
		assertEquals("", tok.nextToken());

		// a peek that reads to the end leaves the delimiters in the buffer for nextToken
		tok = new BStreamTokenizer(new StringReader("ab|cd|ef"), "|");
		assertEquals("ab|cd|ef", tok.peek(100));
		assertEquals(Arrays.asList("ab", "cd", "ef"), Arrays.asList(tok.nextToken(), tok.nextToken(), tok.nextToken()));

		// skipToken after hasMoreTokens, and a delimiter split between two reads while skipping
		tok = new BStreamTokenizer(new StringReader("aaa;b;c"), ";");
		assertTrue(tok.hasMoreTokens());
		tok.skipToken(0);
		assertEquals("b", tok.nextToken());
		// With 8191 x characters in front, the delimiter's < sits at index 8191, and its | and >
		// sit at 8192 and 8193.
		tok = new BStreamTokenizer(new StringReader(String.join("", Collections.nCopies(8191, "x")) + "<|>next"), "<|>");
		tok.skipToken(0);
		assertEquals("next", tok.nextToken());
	}
}
