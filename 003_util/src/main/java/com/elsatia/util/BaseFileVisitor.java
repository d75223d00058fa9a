package com.elsatia.util;

import java.io.File;
import java.io.IOException;

/**
 * Base implementation of a {@link FileVisitor} that allows subclasses to implement only the
 * callbacks of interest without having to implement all of the callbacks of FileVisitor.
 */
public abstract class BaseFileVisitor implements FileVisitor<File>
{

	/**
	 * Invoked for a directory after entries in the directory have been visited.
	 * <p>This implementation always returns
	 * {@link FileVisitResult#CONTINUE FileVisitResult.CONTINUE}.
	 * @param dir
	 *          the directory being visited
	 * @return the visit result
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public FileVisitResult postVisitDirectory(File dir) throws IOException {
		// Keeps the walk going once a directory's entries are done. Override to act after a
		// directory.
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Invoked for a directory before entries in the directory are visited.
	 * <p>This implementation always returns
	 * {@link FileVisitResult#CONTINUE FileVisitResult.CONTINUE}.
	 *
	 * @param dir
	 *          a reference to the directory
	 *
	 * @return the visit result
	 *
	 * @throws IOException
	 *           if an I/O error occurs
	 */
	@Override
	public FileVisitResult preVisitDirectory(File dir) throws IOException {
		// Lets the walk enter every directory. Override to act before a directory's entries are
		// visited or to return another result.
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Invoked for a file in a directory.
	 * <p>This implementation always returns
	 * {@link FileVisitResult#CONTINUE FileVisitResult.CONTINUE}.
	 *
	 * @param file
	 *          a reference to the file being visited
	 *
	 * @return the visit result
	 *
	 * @throws IOException
	 *           if an I/O error occurs
	 */
	@Override
	public FileVisitResult visitFile(File file) throws IOException {
		// Visits every file with no effect and does no I/O, so this implementation never throws
		// IOException.
		return FileVisitResult.CONTINUE;
	}


}
