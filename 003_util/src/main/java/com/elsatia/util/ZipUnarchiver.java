/*
 * Writes the entries of a zip archive, read from a ZipFile or a ZipInputStream, as files and
 * directories under one output directory. Options live in fields set through chained setters
 * before extract is called. Both extract forms hand each entry and its data stream to
 * extractEntry, which creates directories, applies the FAIL check, copies the bytes and sets the
 * modified time. No per-extraction state is kept, so one instance can extract several archives.
 */
package com.elsatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives into a directory, the counterpart of ZipArchiver. Entry names use "/" as separator; names
 * ending with "/" are directories.
 */
public class ZipUnarchiver {

	/**
	 * What is checked before an entry is written.
	 */
	public enum RestrictedMode {
		/** Every entry is written where its name points; use only for archives that are trusted. */
		NONE,
		/**
		 * An entry whose name points outside the output directory (through ".." or an absolute name) stops the
		 * extraction with a {@link ZipException}; entries written before it stay.
		 */
		FAIL
	}

	/**
	 * Must be set before extract; extractEntry resolves every entry name against it.
	 */
	private File _outputDirectory;
	private boolean _sync;
	private boolean _includeModTime = true;
	private RestrictedMode _restrictedMode = RestrictedMode.NONE;

	/**
	 * Directory in which the entries are created; it is created if missing.
	 */
	public ZipUnarchiver setOutputDirectory(File newOutputDirectory) {
		this._outputDirectory = newOutputDirectory;
		return this;
	}// setOutputDirectory

	/**
	 * Sync each extracted file to the storage device before it is closed.
	 */
	public ZipUnarchiver setSync(boolean newSync) {
		this._sync = newSync;
		return this;
	}// setSync

	/**
	 * Give extracted files the modified time stored in the archive, or leave them with the time of extraction.
	 */
	public ZipUnarchiver setIncludeModTime(boolean newIncludeModTime) {
		this._includeModTime = newIncludeModTime;
		return this;
	}// setIncludeModTime

	public ZipUnarchiver setRestrictedMode(RestrictedMode newRestrictedMode) {
		this._restrictedMode = newRestrictedMode;
		return this;
	}// setRestrictedMode

	/**
	 * Short form of {@link #setRestrictedMode(RestrictedMode)}: true for {@link RestrictedMode#FAIL}, false for
	 * {@link RestrictedMode#NONE}.
	 */
	public ZipUnarchiver setRestricted(boolean restricted) {
		return setRestrictedMode(restricted ? RestrictedMode.FAIL : RestrictedMode.NONE);
	}// setRestricted

	/**
	 * Extracts every entry of the zip file.
	 * 
	 * @param zipFile	archive to extract
	 * @throws IOException	If the archive cannot be read, an entry cannot be written or is refused by the restricted mode.
	 */
	public void extract(File zipFile) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// Each entry stream is closed right after its entry, so only one is open at a
				// time, and quietly, so a closing error does not hide one from extractEntry.
				InputStream in = zip.getInputStream(entry);
				try {
					extractEntry(entry, in);
				} finally {
					IOUtil.closeQuietly(in);
				}
			}
		} finally {
			zip.close();
		}
	}// extract

	/**
	 * Extracts the remaining entries of the stream. The stream is read to its end but not closed.
	 * 
	 * @param zis	archive stream to extract
	 * @throws IOException	If the stream cannot be read, an entry cannot be written or is refused by the restricted mode.
	 */
	public void extract(ZipInputStream zis) throws IOException {
		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
			// extractEntry reads only up to the end of the current entry, and closeEntry then
			// skips any unread data so getNextEntry starts at the next header.
			extractEntry(entry, zis);
			zis.closeEntry();
		}
	}// extract

	private void extractEntry(ZipEntry entry, InputStream in) throws IOException {
		// Created on every entry so the directory exists before the FAIL check compares against it
		// and before the first file is written.
		FileUtil.ensureDir(_outputDirectory);
		File target = new File(_outputDirectory, entry.getName());
		// The check runs before anything is created for the entry, so a refused entry leaves no
		// file or directory of its own.
		if ((_restrictedMode == RestrictedMode.FAIL) && !FileUtil.isParent(_outputDirectory, target)) {
			throw new ZipException("Entry " + entry.getName() + " lies outside " + _outputDirectory);
		}

		if (entry.isDirectory()) {
			FileUtil.ensureDir(target);
			return;
		}

		FileUtil.ensureParentDir(target);
		OutputStream out = _sync ? new SyncFileOutputStream(target) : new FileOutputStream(target);
		try {
			StreamUtil.copy(in, out);
		} finally {
			// Closing in finally releases the file handle even when the copy fails; the partly
			// written file stays.
			out.close();
		}
		// getTime returns -1 when the archive holds no time for the entry.
		if (_includeModTime && (entry.getTime() >= 0)) {
			target.setLastModified(entry.getTime());
		}
	}// extractEntry

}// ZipUnarchiver
