package com.elsatia.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility wrapper around standard ZipOutputStream that adds helper methods for constructing archives from file directories.
 * 
 *
 */
public class ZipArchiver implements Closeable {

	private static final Logger logger = Logger.getLogger("com.elsatia.util");
	
	/**
	 * Null for default modified of zip entries
	 */
	public static final long UNDEFINED_MOD_TIME = -1;
	
	// Same separator as URLs so will work with resource paths
	static final String ENTRY_SEPARATOR = "/";

	private File _archiveFile;
	private long _defaultModTime = UNDEFINED_MOD_TIME;
	private boolean _useAtomicFile;
	private boolean _sync;
	private boolean _includeModTime = true;
	
	// Raw output stream kept separately from the ZipOutputStream so we can complete an atomic file write
	private OutputStream _out;
	private ZipOutputStream _zout;
	
	private boolean _ignoreFileNotFound;
	
	public File getArchiveFile() {
		return _archiveFile;
	}// getArchiveFile

	public ZipArchiver setArchiveFile(File newArchiveFile) {
		this._archiveFile = newArchiveFile;
		return this;
	}// setArchiveFile

	
	public long getDefaultModTime() {
		return _defaultModTime;
	}// getDefaultModTime

	public ZipArchiver setDefaultModTime(long newDefaultModTime) {
		this._defaultModTime = newDefaultModTime;
		return this;
	}// setDefaultModTime

		
	public boolean isUseAtomicFile() {
		return _useAtomicFile;
	}// isUseAtomicFile
	public ZipArchiver setUseAtomicFile(boolean newUseAtomicFile) {
		this._useAtomicFile = newUseAtomicFile;
		return this;
	}// setUseAtomicFile

	
	public boolean isSync() {
		return _sync;
	}// isSync
	public ZipArchiver setSync(boolean newSync) {
		this._sync = newSync;
		return this;
	}// setSync

	/**
	 * Should include the original modified time or use the default modified time
	 */
	public boolean isIncludeModTime() {
		return _includeModTime;
	}// isIncludeModTime
	
	/**
	 * Should include the original modified time or use the default modified time
	 */
	public ZipArchiver setIncludeModTime(boolean newIncludeModTime) {
		this._includeModTime = newIncludeModTime;
		return this;
	}// setIncludeModTime
	
	/**
	 * Silenty ignore a missing file instead of throwing Exception.
	 */
	public boolean isIgnoreFileNotFound() {
		return _ignoreFileNotFound;
	}// isIgnoreFileNotFound
	
	/**
	 * Silenty ignore a missing file instead of throwing Exception.
	 */
	public ZipArchiver setIgnoreFileNotFound(boolean ignoreFileNotFound) {
		this._ignoreFileNotFound = ignoreFileNotFound;
		return this;
	}// setIgnoreFileNotFound
	
	/**
	 * Get the modified time to use in the zip archive.
	 * 
	 * @param entryFile	file to archive
	 * @return modified time in milliseconds or the default modified time if unknown
	 */
	protected long getModTime(File entryFile) {
		long modTime;
		if (entryFile != null) {
			modTime = entryFile.lastModified();
			// lastModified returns 0 when the file is missing or unreadable, so that case falls
			// back to the default time.
			if (modTime > 0) {
				return modTime;
			}
		}
		return getDefaultModTime();
	}// getModTime
	
	/**
	 * Prepare a file entry before copying the original file to the zip stream.
	 * 
	 * @param entry	zip entry object in which to store entry properties
	 * @param entryFile	file to archive
	 */
	protected void prepareFileEntry(ZipEntry entry, File entryFile) {
		if (isIncludeModTime()) {
			long modTime = getModTime(entryFile);
			if (modTime >= 0) {
				entry.setTime(modTime);
			}
		}
		// The size is fixed before copying. If the file changes length during the copy, the zip
		// stream rejects the entry when it is closed.
		entry.setSize(entryFile.length());
	}// prepareFileEntry
	
	/**
	 * Prepare a directory entry before adding it to the zip stream.
	 * 
	 * @param entry	zip entry object in which to store directory properties
	 * @param entryDir	directory to archive
	 */
	protected void prepareDirEntry(ZipEntry entry, File entryDir) {
		// Directory entry takes up no space
		entry.setMethod(ZipOutputStream.STORED);
		// STORED entries need size, compressed size and CRC set before putNextEntry, or the zip
		// stream throws. The CRC of empty data is 0.
		entry.setSize(0);
		entry.setCompressedSize(0);
		entry.setCrc(0);
		
		if (isIncludeModTime()) {
			long modTime = getModTime(entryDir);
			if (modTime >= 0) {
				entry.setTime(modTime);
			}
		}
	}// prepareDirEntry
	
	/**
	 * Should the file be archived
	 * 
	 * @param entryFile	file to archive or not
	 * @param entryPath	Relative path of file inside archive
	 * @return is included
	 */
	protected boolean includeFileEntry(File entryFile, String entryPath) {
		return true;
	}// includeFileEntry
	
	/**
	 * Should the directory be archived
	 * 
	 * @param entryDir	directory to archive or not
	 * @param entryPath	Relative path of directory inside archive
	 * @return is included
	 */
	protected boolean includeDirEntry(File entryDir, String entryPath) {
		return true;
	}// includeDirEntry
	
	/**
	 * Should the directory be skipped and all its children
	 * 
	 * @param entryDir	Directory that exists in file system to archive
	 * @param entryName	Relative path of directory inside archive
	 * @return Directory should be skipped.
	 */
	protected boolean skipDir(File entryDir, String entryName) {
		return false;
	}// skipDir
	
	
	/**
	 * Create an output stream to handle the archive file/
	 * @return output stream
	 * @throws IOException	file could not be created
	 */
	protected OutputStream createOutputStream() throws IOException {
		OutputStream out;

		if (isUseAtomicFile()) {
			// The atomic stream takes the sync flag itself. The plain sync stream is used only
			// when atomic output is off.
			out = new AtomicFileOutputStream(getArchiveFile(), isSync());
		} else if (isSync()) {
			out = new SyncFileOutputStream(getArchiveFile());
		} else {
			out = new FileOutputStream(getArchiveFile());
		}
		return out;
	}// createOutputStream
		
	
	protected ZipOutputStream getZipOutputStream() throws IOException {
		
		// The file is created lazily on the first entry, so an archiver that never adds an entry
		// creates no file.
		if (_zout == null) {
			if (_out == null) {
				_out = createOutputStream();
			}
			OutputStream out = _out;
			
			// Wrap in a buffer if necessary
			if (!(out instanceof BufferedOutputStream)) {
				out = new BufferedOutputStream(out);
			}
			_zout = new ZipOutputStream(out);
		}
		return _zout;
	}// getZipOutputStream

	
	/**
	 * @param dir	directory whose children are added at the root of the archive
	 * @throws IOException 
	 */
	public ZipArchiver addDirectory(File dir) throws IOException {
		return addDirectory(null, dir);
	}// addDirectory
	
	/**
	 * Adds all the files
	 *
	 * @param dirEntryName Path that all files and subdirectories inside dir are placed.  Uses
	 *  "/" separator to provide portability of archive paths to different OS s
	 * @param dir	directory to recursively add
	 * @throws IOException 
	 */
	public ZipArchiver addDirectory(String dirEntryName, File dir) throws IOException {
		
		String[] fnames = dir.list();
		if (CollectionUtil.length(fnames) == 0) {
			// Skip empty directories
			return this;
		}
		
		// A null prefix places children at the archive root. Otherwise "a" and "b.txt" give
		// "a/b.txt".
		dirEntryName = (dirEntryName != null) ? dirEntryName + ENTRY_SEPARATOR : "";

		// File.list returns names in no guaranteed order, so entry order may vary between runs.
		for (String fname : fnames) {
			File f = new File(dir, fname);
			
			String entryName = dirEntryName + fname;
			
			if (f.isDirectory()) {
				// A skipped directory gets neither an entry nor any of its children.
				if (skipDir(f, entryName)) continue;
				if (includeDirEntry(f, entryName)) {
					// The directory entry is written before recursing. It therefore precedes its
					// children and exists even when the directory is empty.
					addDirEntry(entryName, f);
				}
				addDirectory(entryName, f);
			}
			else {
				if (includeFileEntry(f, entryName)) {
					addFileEntry(entryName, f);
				}
			}
		}// for
		return this;
	}// addDirectory
		
	/**
	 * Adds a file to the zip archive with properties based on prepareFileEntry().
	 * 
	 * @param entryName Relative path 
	 * @param file
	 * @throws IOException 	If can read the file or error creating zip entry in archive.
	 */
	public ZipArchiver addFileEntry(String entryName, File file) throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		prepareFileEntry(entry, file);
		return addFileEntry(entry, file);
	}// addFileEntry
	
	/**
	 * Adds a file to the zip archive using the given, already prepared entry.
	 * 
	 * @param entry	zip entry to add
	 * @param file
	 * @throws IOException 	If can read the file or error creating zip entry in archive.
	 */
	public ZipArchiver addFileEntry(ZipEntry entry, File file) throws IOException {
		FileInputStream fin = null;
		try {
			// The file is opened before putNextEntry. A missing file therefore throws, or is
			// skipped, without leaving a half-written entry.
			return addEntry(entry, fin = new FileInputStream(file));
		} catch (FileNotFoundException e) {
			if (isIgnoreFileNotFound()) {
				logger.warning("Could not find file " + file + ", skipping...");
				return this;
			}
			throw e;
		} finally {
			IOUtil.closeQuietly(fin);
		}
	}// addFileEntry
	
	public ZipArchiver addDirEntry(String entryName) throws IOException {
		return addDirEntry(entryName, null);
	}// addDirEntry
	
	public ZipArchiver addDirEntry(String entryName, File dir) throws IOException {
		// A trailing "/" is what marks a zip entry as a directory.
		if (!entryName.endsWith(ENTRY_SEPARATOR)) {
			entryName = entryName + ENTRY_SEPARATOR;
		}
		ZipEntry entry = new ZipEntry(entryName);
		prepareDirEntry(entry, dir);
		return addOtherEntry(entry);
	}// addDirEntry
	
	public ZipArchiver addEntry(ZipEntry entry, InputStream inStream) throws IOException {
		ZipOutputStream zipOut = getZipOutputStream();

		// Adds zip entry to stream
		zipOut.putNextEntry(entry);
		StreamUtil.copy(inStream, zipOut);
		zipOut.closeEntry();
		return this;
	}// addEntry
	
	public ZipArchiver addOtherEntry(ZipEntry entry) throws IOException {
		ZipOutputStream zipOut = getZipOutputStream();
		
		zipOut.putNextEntry(entry);
		zipOut.closeEntry();
		return this;
	}// addOtherEntry
	
	
	/**
	 * Close the zip archive and complete the file. For an atomic file output the file
	 * is completed instead of discarded; otherwise this is the same as a regular close.
	 * 
	 * @throws IOException 	If error closing archive file.
	 */
	public void closeComplete() throws IOException {
		if (_out instanceof AtomicFileOutputStream) {

			// Finish the zip stream before completing the file
			if (_zout != null) {
				// finish writes the central directory, and flush pushes buffered bytes down to
				// _out. Both must happen before the atomic file is completed.
				_zout.finish();
				_zout.flush();
				// _zout is dropped so a later close cannot close the atomic stream through it,
				// which would discard the file.
				_zout = null;
			}
			((AtomicFileOutputStream)_out).closeComplete();
			_out = null;
			closeZipOut();
		} else {
			close();
		}
	}// closeComplete
	
	/**
	 * Closes the internal stream
	 * @throws IOException 	If error closing archive file.
	 */
	@Override
	public void close() throws IOException {
		closeZipOut();
		closeOut();
	}// close
	
	private void closeZipOut() throws IOException {
		if (_zout != null) {
			// Closing the final stream closes all wrapped streams
			_zout.close();
			_zout = null;
			// Closing _zout also closed _out, so _out is cleared to prevent a second close.
			_out = null;
		}
	}// closeZipOut
	
	private void closeOut() throws IOException {
		if (_out != null) {
			_out.close();
			_out = null;
		}
	}// closeOut
	
	
}// ZipArchiver
