/*
 * Exercises file streams that write first to a temporary file beside the target and move it into
 * place only when closeComplete is called. The tests check where the temp file lives and how it is
 * named, that a plain close leaves the target untouched, the fallback for a target that cannot
 * simply be replaced, failure when the temp file vanishes, and a synchronously flushed stream that
 * appends.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtomicFileWritesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void testContentReachesTargetOnlyOnCompleteClose() throws Exception {
		File target = tmp.newFile("config.xml");
		Files.write(target.toPath(), "old".getBytes("UTF-8"));

		AtomicFileOutputStream out = new AtomicFileOutputStream(target, true);
		out.write("new".getBytes("UTF-8"));
		File temp = out.getTempFile();
		// The temp file lives in the target's directory, and its name starts with the target's
		// name followed by an underscore.
		assertEquals(target.getParentFile(), temp.getParentFile());
		assertTrue(temp.getName().startsWith("config.xml_"));
		// Until closeComplete runs, readers of the target still see the old content.
		assertEquals("old", text(target));
		out.closeComplete();
		assertEquals("new", text(target));
		assertNull(out.getTempFile());
		// After the move only the target is left in the folder, and getTempFile returns null.
		assertArrayEquals(new String[] { "config.xml" }, tmp.getRoot().list());

		// a plain close discards what was written, and the temp file with it
		out = new AtomicFileOutputStream(target.getPath(), ".part");
		out.write("lost".getBytes("UTF-8"));
		out.close();
		// closeComplete after a plain close changes nothing: the target keeps "new" and the second
		// temp file is already gone.
		out.closeComplete();
		assertEquals("new", text(target));
		assertArrayEquals(new String[] { "config.xml" }, tmp.getRoot().list());
	}

	@Test
	public void testCompleteCloseMovesAnExistingTargetAsideWhenRenameFails() throws Exception {
		// a non-empty directory cannot be renamed over, so the original is moved aside first
		File target = tmp.newFolder("data");
		Files.write(new File(target, "inner").toPath(), "x".getBytes("UTF-8"));
		AtomicFileOutputStream out = new AtomicFileOutputStream(target);
		out.write('z');
		AtomicFileOutputStream.closeComplete(out);
		assertTrue(target.isFile());
		assertEquals("z", text(target));
		assertArrayEquals(new String[] { "data" }, tmp.getRoot().list());
	}

	@Test
	public void testCompleteCloseFailsWhenTempFileIsGone() throws Exception {
		File target = new File(tmp.getRoot(), "never.txt");
		AtomicFileOutputStream out = new AtomicFileOutputStream(target);
		out.write('a');
		assertTrue(out.getTempFile().delete());
		try {
			out.closeComplete();
			fail("expected IOException");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("temp file went missing"));
		}
		// The failed completion must not create the target.
		assertFalse(target.exists());
	}

	@Test
	public void testSyncStreamAppendsAndClosesOnce() throws Exception {
		File file = new File(tmp.getRoot(), "log.txt");
		SyncFileOutputStream out = new SyncFileOutputStream(file);
		out.write("a".getBytes("UTF-8"));
		out.close();
		// A second close is tolerated without an exception.
		out.close();
		out = new SyncFileOutputStream(file.getPath(), true);
		out.write("b".getBytes("UTF-8"));
		// The static closeComplete also accepts a SyncFileOutputStream and closes it; the reopened
		// stream appended, so the file holds "ab".
		AtomicFileOutputStream.closeComplete(out);
		assertEquals("ab", text(file));
		try {
			out.write('c');
			fail("stream should be closed");
		} catch (IOException expected) {
		}
	}
}
