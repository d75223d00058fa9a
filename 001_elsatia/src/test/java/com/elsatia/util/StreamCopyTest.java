/*
 * Tests StreamUtil: copying with a digest, computing a checksum, making a resettable temporary
 * copy, and reading or skipping an exact number of bytes with EOFException on short input. It also
 * tests FileUtil's content comparison, which rests on StreamUtil. Test streams come from the in
 * helper, which encodes a string as UTF-8 bytes.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Stream copying and reading through 001's own StreamUtil. */
public class StreamCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static InputStream in(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void testCopyDigestChecksumAndTempCopy() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copyWithMD5 leaves the copied bytes in out and returns their digest, which byte2hex
		// turns into lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.byte2hex(StreamUtil.copyWithMD5(in("abc"), out)));
		assertEquals("abc", out.toString("UTF-8"));
		// computeChecksum feeds the whole stream into the given CRC32 and returns its value as a
		// long.
		assertEquals(0x352441C2L, StreamUtil.computeChecksum(in("abc"), new CRC32()));

		// The stream from tempCopy can be reset to its start and read a second time; close
		// releases it.
		InputStream again = StreamUtil.tempCopy(in("again"));
		assertEquals("again", StreamUtil.toString(again, "UTF-8"));
		again.reset();
		assertEquals("again", StreamUtil.toString(again, "UTF-8"));
		again.close();
	}

	@Test
	public void testReadAndSkipFullyStopAtTheEnd() throws Exception {
		byte[] buf = new byte[6];
		// Reads exactly 4 bytes into buf starting at offset 1, so indexes 0 and 5 keep their zero.
		StreamUtil.readFully(in("abcdef"), buf, 1, 4);
		assertArrayEquals(new byte[] {0, 'a', 'b', 'c', 'd', 0}, buf);
		try {
			// Only 2 bytes are available for a 4-byte buffer, so readFully throws EOFException,
			// and its message gives both counts.
			StreamUtil.readFully(in("ab"), new byte[4]);
			fail();
		} catch (EOFException expected) {
			assertEquals("got 2 bytes, but expected 4", expected.getMessage());
		}
		InputStream digits = in("0123456789");
		// skipFully returns the count skipped, and the next read gives the byte right after the
		// skipped ones.
		assertEquals(4, StreamUtil.skipFully(digits, 4));
		assertEquals('4', digits.read());
		try {
			// Asking to skip 5 of only 2 bytes must throw rather than return a short count.
			StreamUtil.skipFully(in("ab"), 5);
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void testFileUtilComparesThroughThisStreamUtil() throws Exception {
		// 003's FileUtil calls StreamUtil.streamsEqual, which must be found in 001's copy
		File a = tmp.newFile("a"), b = tmp.newFile("b"), c = tmp.newFile("c");
		Files.write(a.toPath(), "same".getBytes("UTF-8"));
		Files.write(b.toPath(), "same".getBytes("UTF-8"));
		Files.write(c.toPath(), "samey".getBytes("UTF-8"));
		// Files with equal content compare equal; a file one byte longer with the same prefix does
		// not.
		assertTrue(FileUtil.fileContentsEqual(a, b));
		assertFalse(FileUtil.fileContentsEqual(a, c));
	}
}
