/*
 * Tests ZipArchiver, a fluent builder for zip files whose entries come from single files, whole
 * directories and bare directory names. With the atomic-file option, the target path stays absent
 * until closeComplete, and a plain close throws the work away. With ignore-file-not-found, missing
 * files are skipped instead of throwing. The names helper reads back the entry names sorted, and
 * sorted sorts directory listings in place, so the assertions do not depend on enumeration or file
 * system order.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Building zip archives with 001's ZipArchiver. */
public class ZipArchiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens the zip, collects every entry name and closes the file in finally so it is not left
	 * open.
	 */
	private static List<String> names(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile zf = new ZipFile(zip);
		try {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				names.add(e.nextElement().getName());
			}
		} finally {
			zf.close();
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void testDirectoryArchivedAtomically() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub/empty").mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
		Files.write(new File(src, "sub/b.txt").toPath(), "beta".getBytes("UTF-8"));
		File out = new File(tmp.getRoot(), "out.zip");

		ZipArchiver archiver = new ZipArchiver().setArchiveFile(out).setUseAtomicFile(true).setSync(true);
		// addDirectory puts the folder's contents under the root prefix, with the empty sub/empty
		// folder as its own entry; addDirEntry adds a directory entry with no file behind it.
		archiver.addDirectory("root", src).addDirEntry("extra");
		// Nothing exists at the target path before closeComplete.
		assertFalse(out.exists());
		archiver.closeComplete();
		// Directory entries end in /, and a.txt and sub/b.txt keep their relative paths under
		// root.
		assertEquals("[extra/, root/a.txt, root/sub/, root/sub/b.txt, root/sub/empty/]", names(out).toString());
		// Only out.zip and src remain in the folder, so no working file is left beside the
		// archive.
		assertArrayEquals(new String[] {"out.zip", "src"}, sorted(tmp.getRoot().list()));

		// a plain close of an atomic archive leaves nothing behind
		ZipArchiver dropped = new ZipArchiver().setArchiveFile(new File(tmp.getRoot(), "dropped.zip")).setUseAtomicFile(true);
		// close without closeComplete throws away the atomic archive, so dropped.zip never
		// appears.
		dropped.addFileEntry("a", new File(src, "a.txt")).close();
		assertArrayEquals(new String[] {"out.zip", "src"}, sorted(tmp.getRoot().list()));
	}

	@Test
	public void testMissingFilesSkippedOnlyWhenAsked() throws Exception {
		File src = tmp.newFile("a.txt");
		File gone = new File(tmp.getRoot(), "gone.txt");
		File out = new File(tmp.getRoot(), "skip.zip");
		ZipArchiver archiver = new ZipArchiver().setArchiveFile(out).setIgnoreFileNotFound(true);
		// The missing gone.txt is passed over, and only the entry a is written.
		archiver.addFileEntry("gone", gone).addFileEntry("a", src).closeComplete();
		assertEquals("[a]", names(out).toString());

		ZipArchiver strict = new ZipArchiver().setArchiveFile(new File(tmp.getRoot(), "strict.zip"));
		try {
			// Without the option, the missing file fails at once in addFileEntry; close in finally
			// still runs and writes nothing.
			strict.addFileEntry("gone", gone);
			fail();
		} catch (FileNotFoundException expected) {
		} finally {
			strict.close();
		}
		// nothing added, nothing written
		new ZipArchiver().setArchiveFile(new File(tmp.getRoot(), "empty.zip")).addDirectory(tmp.newFolder("none")).close();
		assertTrue(!new File(tmp.getRoot(), "empty.zip").exists() && !new File(tmp.getRoot(), "strict.zip").exists());
	}

	private static String[] sorted(String[] names) {
		java.util.Arrays.sort(names);
		return names;
	}
}
