/*
 * Exercises FileUtil, FileUtil7 and PermissionUtil against a small file tree that is rebuilt
 * before every test inside a JUnit temporary folder. The @Before method writes four files of 4, 2,
 * 1 and 6 bytes, so their sizes add up to 13 and three of the names end in ".txt". Each test then
 * walks, lists, copies, deletes or resolves paths in that tree. Results are reduced to sorted
 * names before comparing, because the order of a directory listing is not fixed. The last test
 * uses a protection domain with no permissions to check what an enhanced access control context
 * grants.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PropertyPermission;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The security types used in the last test are deprecated for removal, so these warnings are
 * silenced for the whole class.
 */
@SuppressWarnings({ "removal", "deprecation" })
public class FilesAndPathsTest {

	// The rule makes a fresh folder before each test and deletes it afterwards, so nothing written
	// under root outlives a test.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Set anew by createTree before each test; every path in the tests is resolved against it.
	private File root;

	// Writes the text as UTF-8 and creates any missing parent directories first, so nested paths
	// such as "sub/deep/d.txt" can be written in one call.
	private void write(String path, String text) throws IOException {
		File file = new File(root, path);
		FileUtil.ensureParentDir(file);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Before
	public void createTree() throws Exception {
		// The tree lives one level below the rule's root, so that tmp.getRoot() can serve as a
		// file outside root in the relativize checks.
		root = FileUtil.createTempDirectory("t", null, tmp.getRoot());
		write("a.txt", "aaaa");
		write("sub/b.txt", "bb");
		write("sub/c.log", "c");
		write("sub/deep/d.txt", "dddddd");
	}

	// Keeps only the bare file names, sorts them and returns the List form such as "[a.txt,
	// b.txt]", so the walk order and parent directories do not affect the assertions.
	private static String sortedNames(Iterable<File> files) {
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			names.add(f.getName());
		}
		Collections.sort(names);
		return names.toString();
	}

	/** Records the walk; skips "deep" and stops the walk at "stop". */
	private static class Recorder extends BaseFileVisitor {
		/**
		 * Visit order as it happened; directory entries carry a "pre:" prefix so they can be told
		 * apart from files.
		 */
		final List<String> events = new ArrayList<String>();
		private final String _stop;

		Recorder(String stop) {
			_stop = stop;
		}

		@Override
		public FileVisitResult preVisitDirectory(File dir) {
			events.add("pre:" + dir.getName());
			// Skipping "deep" means d.txt is never visited, which the walk assertions depend on.
			return "deep".equals(dir.getName()) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(File file) {
			events.add(file.getName());
			// Stops the whole walk at the named file; the name "none" matches nothing, so that
			// walk runs to the end.
			return file.getName().equals(_stop) ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
		}
	}

	@Test
	public void testWalkListAndMeasureATree() throws Exception {
		// With false, the suffix filter is not applied to directories, so "deep" is still entered
		// and d.txt appears.
		assertEquals("[a.txt, b.txt, d.txt]",
				sortedNames(FileUtil.recursiveIterateFiles(root, FileUtil.toFileFilter(FileUtil.filterBySuffix(".txt")), false)));
		// with filterDirectories a rejected directory is not entered
		FileFilter notDeep = FileUtil.toFileFilter(FileUtil.negateFilter(FileUtil.filterByPrefix("deep")));
		assertEquals(4, FileUtil.recursiveListFiles(root, notDeep).size());
		assertEquals("[a.txt, b.txt, c.log]", sortedNames(FileUtil.recursiveIterateFiles(root, notDeep, true)));

		// 4 + 2 + 1 + 6 = 13 bytes over the whole tree.
		assertEquals(13, FileUtil.getTotalLength(root));
		assertEquals(0, FileUtil.getTotalLength(false, root));
		// The expected value is four files, each counted as one full 4096-byte block, although
		// none of them holds more than 6 bytes.
		assertEquals(4 * 4096, FileUtil.getTotalLength(true, 4096, root));
		assertEquals(13, FileUtil7.getTotalLength(root));
		// The null entry and the missing file add nothing, so the result is still four 512-byte
		// blocks.
		assertEquals(4 * 512, FileUtil7.getTotalLength(true, 512, root, null, new File(root, "missing")));

		// both walkers: SKIP_SUBTREE leaves "deep" unread, TERMINATE ends the walk
		for (boolean nio : new boolean[] { false, true }) {
			Recorder r = new Recorder("none");
			if (nio) FileUtil7.walkFileTree(new File(root, "sub"), r, null);
			else FileUtil.walkFileTree(new File(root, "sub"), r);
			// Sorted because the walk order is not fixed; sub and deep are pre-visited, while
			// d.txt is absent because its subtree was skipped.
			Collections.sort(r.events);
			assertEquals(Arrays.asList("b.txt", "c.log", "pre:deep", "pre:sub"), r.events);
			r = new Recorder("a.txt");
			if (nio) FileUtil7.walkFileTree(root, r, 1, null);
			else FileUtil.walkFileTree(root, r, 1);
			assertTrue(r.events.contains("a.txt"));
			// a.txt being the last event shows that TERMINATE ended the walk right after that
			// file.
			assertEquals(r.events.indexOf("a.txt"), r.events.size() - 1);
		}
	}

	@Test
	public void testDirectoryStreams() throws Exception {
		File sub = new File(root, "sub");
		List<String> names = new ArrayList<String>();
		QuietDirectoryStream<String> list = FileUtil7.list(sub, null);
		assertFalse(list.isEmpty());
		for (String name : list) names.add(name);
		// The stream is closed by hand once the loop has read it.
		list.close();
		Collections.sort(names);
		assertEquals(Arrays.asList("b.txt", "c.log", "deep"), names);

		QuietDirectoryStream<File> dirs = FileUtil7.listFiles(sub, FileUtil.directoryFilter(), null);
		assertEquals(new File(sub, "deep"), dirs.iterator().next());
		// The second iterator() call does not start over, although "deep" exists, so the stream
		// can be read only once.
		assertFalse(dirs.iterator().hasNext());
		dirs.close();
		assertEquals(new File(sub, "c.log"), FileUtil7.listFiles(sub, FileUtil.filterBySuffix(".log"), null).iterator().next());
		// A missing directory yields an empty stream rather than an exception, with or without a
		// filter.
		assertTrue(FileUtil7.list(new File(root, "missing"), FileUtil.filterBySuffix(".x"), null).isEmpty());
		assertTrue(FileUtil7.listFiles(new File(root, "missing"), null).isEmpty());

		assertFalse(FileUtil7.isDirectoryEmpty(sub));
		assertTrue(FileUtil7.isDirectoryEmpty(new File(root, "missing")));
		// A freshly created temporary directory counts as empty.
		assertTrue(FileUtil7.isDirectoryEmpty(FileUtil.createTempDirectory("e", null, root)));
	}

	@Test
	public void testCopyCompareAndDelete() throws Exception {
		File copy = new File(root, "copy");
		FileUtil.directoryCopy(new File(root, "sub"), copy);
		// The copy is recursive, so the nested d.txt arrives with the same contents.
		assertTrue(FileUtil.fileContentsEqual(new File(root, "sub/deep/d.txt"), new File(copy, "deep/d.txt")));
		assertFalse(FileUtil.fileContentsEqual(new File(root, "a.txt"), new File(copy, "b.txt")));

		// the filter also applies to directories, so "deep" is not copied
		File txtOnly = new File(root, "txt");
		FileUtil.directoryCopy(new File(root, "sub").getPath(), txtOnly.getPath(),
				FileUtil.toFileFilter(FileUtil.filterByPattern(".*\\.txt")));
		// c.log fails the pattern and "deep" fails it as a directory, which leaves only b.txt.
		assertArrayEquals(new String[] { "b.txt" }, txtOnly.list());

		File atomic = new File(root, "atomic.txt");
		FileUtil.copy(new File(root, "a.txt"), atomic, true);
		assertEquals("aaaa", FileUtil.toString(atomic, "UTF-8"));

		// Only the contents are removed; the directory itself is kept, as the empty list shows.
		FileUtil.deleteDirectoryContents(copy);
		assertEquals(0, copy.list().length);
		// The null element in the list is passed over without an error.
		FileUtil.deleteAll(Arrays.asList(copy, null, txtOnly));
		// A null and a missing file are both accepted without an error.
		FileUtil.deleteQuietly(atomic, null, new File(root, "missing"));
		List<String> left = Arrays.asList(root.list());
		Collections.sort(left);
		// Only the original entries remain after all the copies are deleted.
		assertEquals(Arrays.asList("a.txt", "sub"), left);
	}

	@Test
	public void testPathsAndNames() throws Exception {
		// The ".." is resolved, so sub/../a.txt counts as lying inside root.
		assertTrue(FileUtil.isParent(root, new File(root, "sub/../a.txt")));
		assertFalse(FileUtil.isParent(new File(root, "sub"), new File(root, "a.txt")));
		assertEquals(new File("sub", "deep"), FileUtil.relativize(root, new File(root, "sub/deep")));
		File outside = tmp.getRoot();
		// A file that is not below the base comes back as the very same instance.
		assertSame(outside, FileUtil.relativize(new File(root, "sub"), outside));
		File spaced = new File(root, "a b.txt");
		// A name with a space survives the round trip through a URL.
		assertEquals(spaced, FileUtil.toFile(FileUtil.toURL(spaced)));
		assertEquals(new File(root, "x" + File.separator + "y"), FileUtil.makePath(root, "x", "y"));

		// The space and both parentheses each become an underscore: "my file(1).txt" becomes
		// "my_file_1_.txt".
		assertEquals("my_file_1_.txt", FileUtil.safeFileName("my file(1).txt"));
		// Only the last extension is removed.
		assertEquals("archive.tar", FileUtil.getFilenameWithoutExtension("archive.tar.gz"));
		// A name without a dot gives an empty extension, not null.
		assertArrayEquals(new String[] { "noext", "" }, FileUtil.getFilenameAndExtension("noext"));
		assertTrue(FileUtil.createTempFile("a", null, root).getName().startsWith("a__"));
		// A positive value is expected even though the given directory does not exist.
		assertTrue(FileUtil.getUsableSpace(new File(root, "no/such/dir")) > 0);
		try {
			// Fails because a.txt already exists as a regular file.
			FileUtil.ensureDir(new File(root, "a.txt"));
			fail("a file is not a directory");
		} catch (IOException expected) {
		}
	}

	@Test
	public void testEnhancedContextGrantsOnlyTheAddedPermissions() {
		// No code location and an empty Permissions object, so a context made only of this domain
		// grants nothing.
		ProtectionDomain sandbox = new ProtectionDomain(new CodeSource(null, (java.security.cert.Certificate[]) null), new Permissions());
		AccessControlContext acc = new AccessControlContext(new ProtectionDomain[] { sandbox });
		// granted to all code by the JDK's default policy, so the caller holds it
		Permission read = new PropertyPermission("java.version", "read");
		AccessControlContext enhanced = PermissionUtil.enhanceContext(acc, Arrays.asList(read));
		enhanced.checkPermission(read);
		try {
			acc.checkPermission(read);
			fail("the sandbox itself lacks the permission");
		} catch (AccessControlException expected) {
		}
		try {
			enhanced.checkPermission(new PropertyPermission("java.version", "write"));
			fail("only the added permission is granted");
		} catch (AccessControlException expected) {
		}
		try {
			// The calling code does not hold write access to user.home, so enhanceContext refuses
			// to add it.
			PermissionUtil.enhanceContext(acc, Arrays.asList(new PropertyPermission("user.home", "write")));
			fail("the caller must hold the permission");
		} catch (AccessControlException expected) {
		}
		// A null permission list gives back the same context unchanged.
		assertSame(acc, PermissionUtil.enhanceContext(acc, null));
	}
}
