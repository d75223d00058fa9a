/*
 * Tests the stream helpers, starting with a temporary buffer that spills to a file past a size
 * limit and mark and reset across that boundary. It also checks length reporting through wrapping
 * streams, byte limits on input and output, and the copy, digest and compare utilities with their
 * errors. Files go in a per-test folder, and the spill file is deleted only when the last reader
 * on it closes.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.util.io.FastByteArrayInputStream;
import com.elsatia.util.io.FastStringReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Bytes follow i*7, wrapping at 256, so neighbouring offsets hold different values and a read
	 * from the wrong position shows.
	 */
	private static byte[] data(int n) {
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++) {
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	@Test
	public void testTempOutputSpillsToFileAndReadsBack() throws Exception {
		byte[] data = data(300);
		TempOutputStream out = new TempOutputStream(8, 100);
		TempOutputStream.TempInputStream in = out.write(new FastByteArrayInputStream(data)).toTempInputStream();
		File tempFile = in.getTempFile();
		assertEquals(300, in.getLength());
		// The 300 bytes split as 100 kept in memory and 200 written to the temp file.
		assertEquals(200, tempFile.length());
		// share gives a second reader over the same data; both readers must close before the file
		// goes.
		TempOutputStream.TempInputStream shared = in.share();

		// a mark in the buffer survives reading into the file; a mark in the file part too
		in.mark(0);
		assertArrayEquals(data, StreamUtil.toByteArray(in));
		in.reset();
		// Offset 150 lies past the 100 in-memory bytes, so this mark sits in the file part;
		// reading 101 bytes and resetting lands back on byte 150.
		assertEquals(150, StreamUtil.skipFully(in, 150));
		in.mark(1000);
		assertEquals(data[150] & 0xff, in.read());
		StreamUtil.skipFully(in, 100);
		in.reset();
		assertEquals(data[150] & 0xff, in.read());

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shared.writeTo(copy);
		assertArrayEquals(data, copy.toByteArray());
		try {
			out.write(1);
			fail("write after toInputStream");
		} catch (IOException expected) {
		}
		in.close();
		// A second close is harmless, and the file stays until shared closes too.
		in.close();
		assertTrue(tempFile.exists());
		shared.close();
		assertFalse(tempFile.exists());

		// below the threshold no file is made
		InputStream small = StreamUtil.tempCopy(new ByteArrayInputStream(data));
		// Under tempCopy's settings the 300 bytes stay in memory.
		assertNull(((TempOutputStream.TempInputStream) small).getTempFile());
		assertArrayEquals(data, StreamUtil.toByteArray(small));
	}

	@Test
	public void testGetLengthThroughMeteredMarkableBufferedStreams() throws Exception {
		File file = tmp.newFile();
		byte[] data = data(20000);
		Files.write(file.toPath(), data);
		try (InputStream in = new PassthroughBufferedInputStream(new MarkableFileInputStream(file), 64)) {
			assertEquals(5, in.skip(5));
			// getLength reports the 19995 bytes left after the skip without consuming them, so the
			// next read is still byte 5.
			assertEquals(19995, StreamUtil.getLength(in));
			assertEquals(data[5] & 0xff, in.read());
		}
		MeteredInputStream meter = new MeteredInputStream(new ByteArrayInputStream(data));
		meter.read();
		meter.skip(9);
		meter.mark(100);
		meter.read(new byte[50]);
		meter.reset();
		// One read plus a skip of 9 counts 10; reset rewinds the count, so the 50 bytes read after
		// the mark are excluded.
		assertEquals(10, meter.getLength());
	}

	@Test
	public void testLengthLimits() throws Exception {
		byte[] data = data(100);
		// Five bytes are skipped first and then at most 10 are delivered, so the output starts at
		// data[5]. The mark and reset do not use up the allowance, and -1 below means no limit.
		LengthLimitedInputStream in = new LengthLimitedInputStream(new ByteArrayInputStream(data), 10, 5);
		in.mark(100);
		in.read(new byte[8]);
		in.reset();
		byte[] limited = StreamUtil.toByteArray(in);
		assertEquals(10, limited.length);
		assertEquals(data[5], limited[0]);
		assertEquals(100, StreamUtil.toByteArray(new LengthLimitedInputStream(new ByteArrayInputStream(data), -1)).length);

		ByteArrayOutputStream target = new ByteArrayOutputStream();
		LengthLimitedOutputStream out = new LengthLimitedOutputStream(target, 5);
		out.write(new byte[4]);
		try {
			out.write(new byte[2]);
			fail("limit exceeded");
		} catch (StreamLimitExceededException expected) {
		}
		// a write crossing the maximum is refused whole
		assertEquals(4, target.size());
		// The maximum is inclusive: one more byte brings the total to exactly 5.
		out.write(1);
		assertEquals(5, out.getLength());
	}

	@Test
	public void testCopyHelpersAndTheirErrors() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The expected values are the MD5 and CRC-32 of the three bytes abc.
		byte[] md5 = StreamUtil.copyWithMD5(new ByteArrayInputStream("abc".getBytes()), out);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.byte2hex(md5));
		assertEquals("abc", out.toString());
		assertEquals(0x352441c2L, StreamUtil.computeChecksum(new ByteArrayInputStream("abc".getBytes()), new CRC32()));
		assertTrue(StreamUtil.streamsEqual(new ByteArrayInputStream(data(9)), new ByteArrayInputStream(data(9))));
		// A matching prefix is not enough; a stream with one extra byte differs.
		assertFalse(StreamUtil.streamsEqual(new ByteArrayInputStream(data(9)), new ByteArrayInputStream(data(10))));
		assertEquals("h\u00e9", StreamUtil.toString(new ByteArrayInputStream("h\u00e9".getBytes("UTF-8")), "UTF-8"));
		assertEquals("reader", StreamUtil.toString(new FastStringReader("reader")));

		final boolean[] closed = { false };
		InputStream auto = StreamUtil.autoClose(new ByteArrayInputStream(data(3)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		// autoClose closes the wrapped stream once it has been read to the end.
		StreamUtil.toByteArray(auto);
		assertTrue(closed[0]);

		try {
			// An unknown digest name is reported as an IOException.
			StreamUtil.copyWithDigest(new ByteArrayInputStream(data(3)), StreamUtil.DEV_NULL, "NO-SUCH-DIGEST");
			fail("unknown digest");
		} catch (IOException expected) {
		}
		try {
			StreamUtil.readFully(new ByteArrayInputStream(data(3)), new byte[10]);
			fail("short stream");
		} catch (EOFException e) {
			// The message gives both the bytes read and the bytes wanted.
			assertEquals("got 3 bytes, but expected 10", e.getMessage());
		}
		try {
			StreamUtil.skipFully(new ByteArrayInputStream(data(3)), 10);
			fail("short stream");
		} catch (EOFException expected) {
		}
	}
}
