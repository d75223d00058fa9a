/*
 * Checks FileReference.getExistingReference, which resolves a path to a plain file or, when a path
 * segment names a zip archive without its .zip extension, to an entry inside that archive. Both
 * kinds report their length and contents and print or return a path. A path to a directory entry,
 * a missing entry or a missing file throws FileNotFoundException.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 001's FileReference over plain files and zip entries. */
public class FileReferenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(FileReference ref) throws Exception {
		InputStream in = ref.openInputStream();
		try {
			return StreamUtil.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void testFilesAreFoundOnDiskOrInsideZipsAlongThePath() throws Exception {
		File plain = tmp.newFile("a.txt");
		Files.write(plain.toPath(), "alpha".getBytes("UTF-8"));
		FileReference simple = FileReference.getExistingReference(plain);
		// A plain file prints with the Simple: prefix and its path as given.
		assertEquals("Simple:" + plain.getPath(), simple.toString());
		assertEquals(5, simple.getLength());
		assertEquals("alpha", read(simple));

		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "pack.zip")));
		zip.putNextEntry(new ZipEntry("sub/"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("sub/c.txt"));
		zip.write("gamma".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();

		// This path does not exist on disk; pack resolves to pack.zip, and the rest is the entry
		// sub/c.txt inside it.
		File virtual = new File(tmp.getRoot(), "pack/sub/c.txt");
		FileReference entry = FileReference.getExistingReference(virtual);
		assertTrue(entry.isReadableFile());
		// toFile returns the virtual absolute path, not the path of the archive.
		assertEquals(virtual.getAbsoluteFile(), entry.toFile());
		assertEquals(5, entry.getLength());
		assertTrue(entry.getLastModified() > 0);
		assertEquals("gamma", read(entry));

		// pack/sub exists in the archive only as a directory entry, so it is refused like the
		// missing paths.
		for (String missing : new String[] {"pack/sub", "pack/none.txt", "nowhere/x.txt"}) {
			try {
				FileReference.getExistingReference(new File(tmp.getRoot(), missing));
				fail(missing);
			} catch (FileNotFoundException expected) {
			}
		}
		// Building a ZipEntry directly does not check that the entry exists; a missing entry is
		// simply unreadable, with length 0.
		FileReference.ZipEntry none = new FileReference.ZipEntry(new File(tmp.getRoot(), "pack.zip"), "none");
		assertFalse(none.isReadableFile());
		assertEquals(0, none.getLength());
	}
}
