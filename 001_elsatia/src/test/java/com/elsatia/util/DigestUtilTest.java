/*
 * Checks DigestUtil against the well-known MD5 and SHA-1 values of abc. When a length is given,
 * the digest is cut to that many bytes, or padded with zero bytes if the length is longer.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;

/** Message digests through 001's DigestUtil. */
public class DigestUtilTest {

	@Test
	public void testDigestsAtNaturalAndGivenLengths() throws Exception {
		byte[] abc = "abc".getBytes("US-ASCII");
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.byte2hex(DigestUtil.md5Digest(abc)));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringUtil.byte2hex(DigestUtil.sha1Digest(abc)));
		assertEquals("900150983cd24fb0", StringUtil.byte2hex(DigestUtil.digest(DigestUtil.MD5_DIGEST_NAME, abc, 8)));
		// MD5 yields 16 bytes, so asking for 20 appends four zero bytes, shown as eight trailing
		// zeros in hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f7200000000", StringUtil.byte2hex(DigestUtil.digest("MD5", abc, 20)));
	}

	@Test(expected = NoSuchAlgorithmException.class)
	public void testUnknownAlgorithm() throws Exception {
		DigestUtil.digest("NO-SUCH-DIGEST", new byte[0]);
	}
}
