/*
 * Exercises AtomicFileOutputStream, which writes into a temporary file next to its target and
 * replaces the target only when closeComplete runs. A plain close leaves the target as it was, and
 * the listings show that no temp files remain afterwards. Temp names come from a given suffix or
 * from a numbered default. When completion fails, the stream asks a RetryStrategy whether to retry
 * and how long to back off, and throws once the strategy gives up.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elsatia.util.retry.RetryStrategy;

/** Atomic file writes through 001's own AtomicFileOutputStream. */
public class AtomicFileCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void testOnlyCompletedStreamReplacesTheResult() throws Exception {
		File result = tmp.newFile("data.xml");
		Files.write(result.toPath(), "old".getBytes("UTF-8"));

		AtomicFileOutputStream kept = new AtomicFileOutputStream(result);
		// With the boolean argument set, the default temp name gains a -1 counter, as asserted
		// below.
		AtomicFileOutputStream dropped = new AtomicFileOutputStream(result, true);
		AtomicFileOutputStream other = new AtomicFileOutputStream(result, ".part");
		// each stream gets its own temp file next to the result
		assertEquals("data.xml.tmp", kept.getTempFile().getName());
		assertEquals("data.xml-1.tmp", dropped.getTempFile().getName());
		assertEquals("data.xml.part", other.getTempFile().getName());

		kept.write("new".getBytes("UTF-8"));
		dropped.write("lost".getBytes("UTF-8"));
		// Closing without completing throws away the bytes written to dropped, and its temp file
		// does not remain in the folder.
		dropped.close();
		AtomicFileOutputStream.closeComplete(other);
		// Completing the empty other stream has already replaced old with empty content, and
		// dropped's lost never reached the result.
		assertEquals("", text(result));

		// Only now does the target take kept's content; the later close finds nothing left to do,
		// so getTempFile is null.
		kept.closeComplete();
		kept.close();
		assertNull(kept.getTempFile());
		assertEquals("new", text(result));
		assertArrayEquals(new String[] {"data.xml"}, tmp.getRoot().list());
	}

	@Test
	public void testFileCompletedInANewDirectoryWithSync() throws Exception {
		File result = new File(tmp.getRoot(), "fresh.bin");
		// Uses the .w suffix and turns on the flag the test calls sync; after completion, only the
		// result is left in the folder.
		AtomicFileOutputStream out = new AtomicFileOutputStream(result, ".w", true);
		out.write(new byte[] {1, 2, 3});
		out.closeComplete();
		assertEquals("[1, 2, 3]", Arrays.toString(Files.readAllBytes(result.toPath())));
		assertArrayEquals(new String[] {"fresh.bin"}, tmp.getRoot().list());
	}

	@Test
	public void testFailedCompletionRetriesThenThrows() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Allows a retry only while retryNumber is below 2 and records every call, so the expected
		// sequence is retry 1 (yes), backoff 1, retry 2 (no), and then the exception.
		RetryStrategy twice = new RetryStrategy() {
			@Override
			public boolean shouldRetry(int retryNumber, Object status) {
				calls.add("retry " + retryNumber);
				return retryNumber < 2;
			}

			@Override
			public void backoff(int retryNumber) {
				calls.add("backoff " + retryNumber);
			}
		};
		File dir = tmp.newFolder("gone");
		File result = new File(dir, "r.txt");
		AtomicFileOutputStream out = new AtomicFileOutputStream(result, null, false, twice);
		// the folder vanishes before completion, so neither rename nor backup can work
		out.getTempFile().delete();
		dir.delete();
		try {
			out.closeComplete();
			fail();
		} catch (IOException expected) {
		}
		assertEquals(Arrays.asList("retry 1", "backoff 1", "retry 2"), calls);
		assertFalse(result.exists());
		// A second closeComplete after the failure makes no further strategy calls, so the stream
		// does not try again.
		out.closeComplete();
		assertEquals(3, calls.size());
	}
}
