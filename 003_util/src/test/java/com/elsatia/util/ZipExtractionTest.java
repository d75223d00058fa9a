/*
 * Tests zip extraction through IOUtil, ZipUnarchiver and ResettableZipInputStream. zip() writes
 * each archive into the temporary folder with every entry stamped ENTRY_TIME, so a test can tell
 * whether extraction applied the archive's times; read() returns a file's text as UTF-8. The tests
 * cover plain extraction, refusal of entries that leave the target directory, extraction from an
 * open stream, and rereading one entry through mark and reset.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractionTest {

	/**
	 * The value is a whole, even number of seconds, so the zip format's two-second time resolution
	 * stores it exactly.
	 */
	private static final long ENTRY_TIME = 1000000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a zip; each pair is an entry name and its text, a null text for a directory entry. */
	private File zip(String... namesAndTexts) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments come in pairs, so i steps by 2 and i + 1 is the text of entry i.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				ZipEntry entry = new ZipEntry(namesAndTexts[i]);
				entry.setTime(ENTRY_TIME);
				out.putNextEntry(entry);
				// A null text writes no data, which with a name ending in '/' makes a directory
				// entry.
				if (namesAndTexts[i + 1] != null) {
					out.write(namesAndTexts[i + 1].getBytes(StringUtil.UTF8_CHARSET));
				}
				out.closeEntry();
			}
		}
		return zip;
	}

	private static String read(File file) throws IOException {
		return FileUtil.toString(file, StringUtil.UTF8_CHARSET);
	}

	@Test
	public void testExtractsFilesAndDirectories() throws Exception {
		// There is no entry for "docs/a", so extraction must create that parent itself before
		// writing b.txt.
		File zip = zip("docs/", null, "docs/a/b.txt", "nested", "top.txt", "top");
		File out = new File(tmp.getRoot(), "out");
		IOUtil.extractZip(zip, out);
		assertTrue(new File(out, "docs").isDirectory());
		assertEquals("nested", read(new File(out, "docs/a/b.txt")));
		assertEquals("top", read(new File(out, "top.txt")));
		// IOUtil never applies the archive's times; ZipUnarchiver does by default
		assertNotEquals(ENTRY_TIME, new File(out, "top.txt").lastModified());
		File out2 = new File(tmp.getRoot(), "out2");
		new ZipUnarchiver().setOutputDirectory(out2).extract(zip);
		assertEquals(ENTRY_TIME, new File(out2, "top.txt").lastModified());
	}

	@Test
	public void testRestrictedModesRefuseEntriesOutsideTheDirectory() throws Exception {
		// "../escaped.txt" resolves to the temporary root, one level above each output directory.
		File zip = zip("ok.txt", "ok", "../escaped.txt", "bad");
		File escaped = new File(tmp.getRoot(), "escaped.txt");
		// Pass 0 uses the restricted helper and pass 1 the FAIL mode; both must refuse the second
		// entry.
		for (int i = 0; i < 2; i++) {
			File out = new File(tmp.getRoot(), "r" + i);
			try {
				if (i == 0) {
					IOUtil.extractRestrictedZip(zip, out);
				} else {
					IOUtil.extractZip(zip, out, false, ZipUnarchiver.RestrictedMode.FAIL);
				}
				fail("entry outside the directory was accepted");
			} catch (ZipException e) {
				// The exception names the refused entry.
				assertTrue(e.getMessage().contains("../escaped.txt"));
			}
			// entries before the refused one stay
			assertEquals("ok", read(new File(out, "ok.txt")));
			assertFalse(escaped.exists());
		}
		// Unrestricted extraction writes the escaping entry into the temporary root.
		IOUtil.extractZip(zip, new File(tmp.getRoot(), "r2"));
		assertEquals("bad", read(escaped));
	}

	@Test
	public void testExtractsStreamWithSyncAndLeavesItOpen() throws Exception {
		File zip = zip("a.txt", "alpha", "d/b.txt", "beta");
		File out = tmp.newFolder();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			IOUtil.extractZip(zis, out, true);
			// ZipInputStream.available throws once the stream is closed, so getting 0 shows
			// extraction read to the end and left the stream open.
			assertEquals(0, zis.available());
		}
		assertEquals("alpha", read(new File(out, "a.txt")));
		assertEquals("beta", read(new File(out, "d/b.txt")));
	}

	@Test
	public void testResettableZipInputStreamRereadsTheEntry() throws Exception {
		File zip = zip("a.txt", "hello", "b.txt", "other");
		try (ResettableZipInputStream in = new ResettableZipInputStream(zip, "a.txt")) {
			assertTrue(in.markSupported());
			// mark is allowed only before any read; reset then returns to the start of the entry.
			in.mark(0);
			byte[] start = new byte[3];
			StreamUtil.readFully(in, start);
			assertArrayEquals("hel".getBytes(), start);
			try {
				in.mark(0);
				fail("mark after a read");
			} catch (UnsupportedOperationException expected) {
			}
			in.reset();
			assertEquals("hello", StreamUtil.toString(in, "UTF-8"));
			// reset works again after the entry has been read to its end.
			in.reset();
			assertEquals('h', in.read());
		}
		try {
			// A missing entry raises FileNotFoundException naming both the entry and the zip.
			new ResettableZipInputStream(zip, "missing.txt");
			fail("missing entry");
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage().contains("missing.txt") && e.getMessage().contains(zip.toString()));
		}
		// the stream owns a ZipFile passed in and closes it
		ZipFile zipFile = new ZipFile(zip);
		new ResettableZipInputStream(zipFile, "b.txt").close();
		try {
			// ZipFile.entries throws IllegalStateException on a closed ZipFile, which shows the
			// stream closed it.
			zipFile.entries();
			fail("zip file left open");
		} catch (IllegalStateException expected) {
		}
	}
}
