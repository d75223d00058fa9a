package com.elsatia.util;

import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream for a file and ensures that completed files are updated atomically.
 *
 * <b>TODO:</b> files are completed atomically in the same directory (i.e. parent path) - if that's not an issue then we can move this to {@code FileUtil}
 *
 */
public class AtomicFileOutputStream extends FileOutputStream {
	
	/**
	 * Suffix used for the temp file name when none is given, e.g. result "data.xml" is first
	 * written to "data.xml.tmp".
	 */
	public static final String DEFAULT_SUFFIX = ".tmp";

	/** Extension appended to existing file when backing it up */
	private static final String BACKUP_SUFFIX = ".old";

	/**
	 * Any content is initially written to a temporary file which is renamed to the result file when completed
	 */
	private File _tempFile;
	
	/**
	 * Receives the content only through closeComplete; this stream never opens it for writing.
	 */
	private final File _resultFile;

	
	/** Whether the stream syncs file to disk before completing */
	private final boolean _doSync;

	/** Retry strategy is used for renaming file */
	private final RetryStrategy _retryStrategy;

	/** Default {@code RetryStrategy} for file completion */
	public static final RetryStrategy DEFAULT_SAVE_RETRY_STRATEGY = new PhasedRetry(); 

	
	/**
	 * Create new OutputStream with specified target file name.
	 * 
	 * @param fileName name of file
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(String fileName) throws IOException {
		this(new File(fileName));
	}

	/**
	 * Create new OutputStream with specified target file.
	 * 
	 * @param file file to write content to
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(File file) throws IOException {
		this(file, false);
	}
	
	/**
	 * Create new OutputStream with specified target file and whether to sync file to disk before completing.
	 * @param file file to write content to
	 * @param doSync whether to sync file
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(File file, boolean doSync)  throws IOException {
		// The String cast selects the tempSuffix overload rather than the private File one, so a
		// null suffix falls back to DEFAULT_SUFFIX.
		this(file, (String)null, doSync, null);
	}

	/**
	 * Create new OutputStream with specified target file and whether to sync file to disk before completing.
	 * @param file file to write content to
	 * @param doSync whether to sync file
	 * @param retryStrategy the strategy to be used for retries
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(File file, boolean doSync, RetryStrategy retryStrategy)  throws IOException {
		this(file, (String)null, doSync, retryStrategy);
	}

	
	/**
	 * Create new OutputStream with specified target file name and temp file suffix.
	 * 
	 * @param fileName name of file to write content to
	 * @param tempSuffix override default temp file suffix (optional)
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(String fileName, String tempSuffix) throws IOException {
		this(new File(fileName), tempSuffix);
	}
	
	/**
	 * Create new OutputStream with specified target file and temp file suffix.
	 * 
	 * @param file file to write content to
	 * @param tempSuffix override default temp file suffix (optional)
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(File file, String tempSuffix) throws IOException {
		this(file, tempSuffix, false);
	}

	/**
	 * Create new OutputStream with specified target file, temp file suffix and whether to sync file to disk before completing.
	 * @param file file to write content to
	 * @param tempSuffix override default temp file suffix (optional)
	 * @param doSync whether to sync file
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(File file, String tempSuffix, boolean doSync) throws IOException {
		// createTempFile runs before the super constructor, so the empty temp file already exists
		// on disk when the stream opens it.
		this(file, createTempFile(file, tempSuffix), doSync, null);
	}
	
	/**
	 * Create new OutputStream with specified target file, temp file suffix and whether to sync file to disk before completing.
	 * @param file file to write content to
	 * @param tempSuffix override default temp file suffix (optional)
	 * @param doSync whether to sync file
	 * @param retryStrategy the strategy to be used for retries
	 * @exception FileNotFoundException if the file exists but is a directory rather than a regular file, does not exist
	 *            but cannot be created, or cannot be opened for any other reason
	 */
	public AtomicFileOutputStream(File file, String tempSuffix, boolean doSync, RetryStrategy retryStrategy) throws IOException {
		this(file, createTempFile(file, tempSuffix), doSync, retryStrategy);
	}
	
	
	/**
	 * Create OutputStream with result file, temp file and whether to sync file to disk before completing.
	 * 
	 * @param resultFile file to write content to when completed
	 * @param tempFile temporary file initial content is written to, deleted on completion
	 * @param doSync whether to sync file
	 * @param retryStrategy this strategy will be used to decide whether retries will be attempted
	 */
	private AtomicFileOutputStream(File resultFile, File tempFile, boolean doSync, RetryStrategy retryStrategy) throws IOException {
		// Only the temp file is opened; the result file stays as it was until closeComplete
		// succeeds.
		super(tempFile);
		_tempFile = tempFile;
		_resultFile = resultFile;
		_doSync = doSync;
		// A null strategy shares the single DEFAULT_SAVE_RETRY_STRATEGY instance across all
		// streams.
		_retryStrategy = ObjectUtil.defaultIfNull(retryStrategy, DEFAULT_SAVE_RETRY_STRATEGY);
	}
	
	/**
	 * Returns null once the stream has been closed or completed.
	 */
	public File getTempFile() {
		return _tempFile;
	}

	
	public boolean isDoSync() {
		return _doSync;
	}

	/**
	 * Close the stream and complete the file, replacing the result file with the temporary file.
	 * 
	 * @throws IOException
	 * @see #close()
	 */
    public void closeComplete() throws IOException {
    	// Must be called before close(); a later close() returns without touching the result file.
    	close(true);
    }

	/**
     * Close the stream WITHOUT updating the result file with the content succesfully written to to the temporary file. Must call {@link #closeComplete()} to
     * update the result file. The temporary file will also be deleted.
     * 
     * @see #closeComplete()
     */
    @Override
    public void close() throws IOException {
    	// Plain close, including try-with-resources, discards the written content unless
    	// closeComplete ran first.
    	close(false);
    }
    
	/**
	 * Close this stream and either invalidate or complete it, moving the
	 * temporary file to the result file and deleting the temp file.
	 * 
	 * @param isComplete
	 *            whether to update the result file from the temporary file and
	 *            then delete the temp
	 */
	private void close(boolean isComplete) throws IOException {
		// A second close or closeComplete returns here, even when the first one threw.
		if (_tempFile == null) {
			return; // already closed
		}
		
		// _tempFile is cleared before any work so a failing completion cannot be repeated on the
		// same stream.
		File tempFile = _tempFile;
		_tempFile = null;

		
		try {
			// Sync runs before super.close(), while the stream is still open, and only when
			// completing.
			if (isComplete && isDoSync()) {
				FileUtil.sync(this);
			}
			super.close();
			if (isComplete) {
				int retryNumber = 0;
				// File.renameTo is platform dependent and may fail when the target already exists;
				// the loop then moves the existing result aside and tries again.
				while (!tempFile.renameTo(_resultFile)) { // TODO handle case where result file and temp file are on different partitions?
					File backupFile = null;
					try {
						// The result file name is the prefix, which File.createTempFile requires
						// to be at least three characters; the reserved name is deleted at once so
						// it is free as a rename target.
						backupFile = File.createTempFile(_resultFile.getName(), BACKUP_SUFFIX, _resultFile.getParentFile());
						backupFile.delete();
						if (!_resultFile.renameTo(backupFile)) {
							throw new FileNotFoundException("Could not rename " + _resultFile + " to " + backupFile);
						}
						if (!tempFile.renameTo(_resultFile)) {
							// On this failure the previous content is still at backupFile, which
							// the message names.
							throw new FileNotFoundException("Could not rename " + tempFile + " to " + _resultFile + "(original file saved to " + backupFile + ")");
						} else {
							FileUtil.deleteQuietly(backupFile);
							break;
						}
					} catch (IOException e) {
						// retryNumber starts at 1 for the first failed attempt; once the strategy
						// declines, the last IOException propagates.
						retryNumber++;
						if (_retryStrategy.shouldRetry(retryNumber, e)) {
							// The original goes back before the next attempt, so a later failure
							// cannot lose it.
							if (backupFile != null && !_resultFile.exists()) {
								backupFile.renameTo(_resultFile);
							} else {
								FileUtil.deleteQuietly(backupFile);
							}
							_retryStrategy.backoff(retryNumber);
						} else {
							throw e;
						}
					}
				}
			}
		} finally {
			// Runs on every path; after a successful rename nothing exists at the temp path any
			// more.
			FileUtil.deleteQuietly(tempFile);
		}
	}


	/**
	 * Create a unique temp file in the same directory as result file.
	 * 
	 * @param resultFile
	 *            file to write content to
	 * @param tempSuffix
	 *            override default temp file suffix (optional)
	 * @exception IOException
	 *                if a new file could not be created.
	 */
	private static File createTempFile(File resultFile, String tempSuffix) throws IOException {
		// Null selects DEFAULT_SUFFIX.
		if (tempSuffix == null) {
			tempSuffix = DEFAULT_SUFFIX;
		}
		// Make sure the temp file is in the same parent path as the result file
		File parent = resultFile.getParentFile();
		String fileName = resultFile.getName();
		// Same directory as the result, so the final rename stays within one file system; a bare
		// name with no parent resolves against the working directory.
		File tempFile = new File(parent, fileName + tempSuffix);
		int c = 1;
		String suffix;
		// createNewFile is atomic, so concurrent streams never share a temp file: "data.xml.tmp",
		// then "data.xml-1.tmp", "data.xml-2.tmp", and so on.
		while (!tempFile.createNewFile()) {
			suffix = "-" + c++;
			tempFile = new File(parent, fileName + suffix + tempSuffix);
		}
		return tempFile;
	}

	/**
	 * Complete a file output stream. For streams that are instances of
	 * {@link AtomicFileOutputStream} this will move the temporary file to the
	 * result file and delete the temporary file. Otherwise the stream will be
	 * closed normally.
	 * 
	 * @param os OutputStream to transfer content to
	 * 
	 * @throws IOException
	 *             if an I/O error occurs or the stream is already closed
	 * 
	 * @see #close()
	 * @see #closeComplete()
	 */
	public static void closeComplete(OutputStream os) throws IOException {
		// Any other stream is closed normally, with no completion step.
		if (os instanceof AtomicFileOutputStream) {
			((AtomicFileOutputStream)os).closeComplete();
		} else {
			os.close();
		}
	}

}
