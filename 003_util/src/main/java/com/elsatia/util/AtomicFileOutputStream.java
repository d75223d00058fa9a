package com.elsatia.util;

import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * An output stream for the File whose content is written using an atomic operation.
 * </p>
 * <p>
 * Each stream actually is writing content to a temporary file. If the stream is closed in a manner that doesn't
 * indicate that the full content has been written, the temporary file is deleted, otherwise the temporary file is
 * renamed over the original file.
 * </p>
 */
public class AtomicFileOutputStream extends FileOutputStream {
    private static final Logger LOG = LogUtil.getLogger(AtomicFileOutputStream.class);

    public static final String DEFAULT_SUFFIX = ".tmp";
    private static final String BACKUP_SUFFIX = ".old";

    /**
     * Shared by every stream created without its own strategy.
     */
    public static final RetryStrategy DEFAULT_SAVE_RETRY_STRATEGY = new PhasedRetry();

    /** The temporary location where the content will be written before being renamed to the final file location on close
     * <br>{@code null} if the file has already been closed */
    private File _tempFile;
    private final File _resultFile;
    private final boolean _doSync;
    private final RetryStrategy _retryStrategy;

    /**
     * Create a new stream based on the given file path
     * @param fileName the resulting filename
     * @throws java.io.IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(String fileName) throws IOException {
        this(new File(fileName));
    }

    /**
     * Create a new stream based on the given file
     * @param file the resulting file
     * @throws java.io.IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(File file) throws IOException {
        this(file, false);
    }

    /**
     * Create a new stream based on the given file
     * @param file the resulting file
     * @param doSync whether to sync the content to disk before completing
     * @throws IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(File file, boolean doSync) throws IOException {
        this(file, (String) null, doSync, null);
    }

    /**
     * Create a new stream based on the given file
     * @param file the resulting file
     * @param doSync whether to sync the content to disk before completing
     * @throws IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(File file, boolean doSync, RetryStrategy retryStrategy) throws IOException {
        this(file, (String) null, doSync, retryStrategy);
    }

    /**
     * Create a new stream based on the given file path, with a specified temp suffix
     * @param fileName the resulting filename
     * @param tempSuffix a suffix to use when creating the temporary file.  If null, uses {@value #DEFAULT_SUFFIX}
     * @throws IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(String fileName, String tempSuffix) throws IOException {
        this(new File(fileName), tempSuffix);
    }

    /**
     * Create a new stream based on the given file path, with a specified temp suffix
     * @param file the resulting file
     * @param tempSuffix a suffix to use when creating the temporary file.  If null, uses {@value #DEFAULT_SUFFIX}
     * @throws IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(File file, String tempSuffix) throws IOException {
        this(file, tempSuffix, false);
    }

    /**
     * Create a new stream based on the given file, with a specified temp suffix
     * @param file the resulting file
     * @param tempSuffix a suffix to use when creating the temporary file.  If null, uses {@value #DEFAULT_SUFFIX}
     * @param doSync whether to sync the content to disk before completing
     * @throws IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(File file, String tempSuffix, boolean doSync) throws IOException {
        this(file, createTempFile(file, tempSuffix), doSync, null);
    }

    /**
     * Create a new stream based on the given file, with a specified temp suffix
     * @param file the resulting file
     * @param tempSuffix a suffix to use when creating the temporary file.  If null, uses {@value #DEFAULT_SUFFIX}
     * @param doSync whether to sync the content to disk before completing
     * @throws IOException If an I/O error occurs.
     */
    public AtomicFileOutputStream(File file, String tempSuffix, boolean doSync, RetryStrategy retryStrategy) throws IOException {
        this(file, createTempFile(file, tempSuffix), doSync, retryStrategy);
    }

    private AtomicFileOutputStream(File file, File tempFile, boolean doSync, RetryStrategy retryStrategy) throws IOException {
        // Opens the temp file for writing; the target file is not touched until a completed close.
        super(tempFile);
        _tempFile = tempFile;
        _resultFile = file;
        _doSync = doSync;
        _retryStrategy = ObjectUtil.defaultIfNull(retryStrategy, DEFAULT_SAVE_RETRY_STRATEGY);
    }

    /**
     * Gets the temp file.
     * @return the file where content is being written, or {@code null} if the stream has been closed with either of the
     * close methods
     */
    public File getTempFile() {
        // With doSync, content is forced to disk before the temp file is exposed; a sync failure
        // is ignored here.
        if (_tempFile != null && isDoSync()) {
            try {
                FileUtil.sync(this);
            } catch (IOException ignored) {
            }
        }
        return _tempFile;
    }

    public boolean isDoSync() {
        return _doSync;
    }

    /**
     * Closes the stream and calls the underlying {@link #close} method. Also indicating that the content is complete
     * and should be written to its final destination
     * @throws IOException
     */
    public void closeComplete() throws IOException {
        close(true);
    }

    /**
     * Closes the stream and calls the underlying {@link #close} method. Any content previously written is discarded
     * @throws java.io.IOException If an I/O error occurs.
     */
    public void close() throws IOException {
        // A plain close discards everything written. Callers must use closeComplete to keep the
        // content, so try-with-resources alone never writes the target.
        close(false);
    }


    private void close(boolean isComplete) throws IOException {
        // Later close calls do nothing. The field is cleared before any work, so a failed close is
        // not attempted again and getTempFile returns null afterwards.
        if (_tempFile == null) {
            return;
        }
        File tempFile = _tempFile;
        _tempFile = null;
        boolean renamed = false; //indicates that the file was renamed over original and thus should not be deleted
        try {
            // The sync happens while the stream is still open, before super.close().
            if (isComplete && isDoSync()) {
                FileUtil.sync(this);
            }
            super.close();
            if (isComplete) {
                int retryNumber = 0;
                // A plain rename is tried first; the fallback that moves the original aside runs
                // only when it fails.
                while (!renameComplete(tempFile, _resultFile)) {
                    if (!tempFile.exists()) {
                        //File went missing, give up
                        throw new IOException("Final rename failed, temp file went missing " + tempFile);
                    }
                    // go through moves. We are just guessing here, optimizing for successful case. Might slide original
                    // file out of the way and then fail in renaming temp
                    File backupFile = null;
                    try {
                        //Move away original
                        backupFile = createTempFile(_resultFile, BACKUP_SUFFIX);//need to be in same directory
                        // Renaming the original onto this free name only works after the
                        // placeholder file is removed.
                        backupFile.delete(); //only the unique name is needed
                        if (!_resultFile.renameTo(backupFile)) {
                            throw new FileNotFoundException("Could not rename " + _resultFile + " to " + backupFile);
                        }
                        if (!renameComplete(tempFile, _resultFile)) {
                            throw new FileNotFoundException(
                                    "Could not rename " + tempFile + " to " + _resultFile + "(original file saved to " + backupFile + ")");
                        } else {
                            //success
                            FileUtil.deleteQuietly(backupFile);
                        }
                        break;
                    } catch (IOException e) {
                        //try again
                        retryNumber++;
                        // A retry happens only if the strategy allows it and the temp file is
                        // still there. Otherwise the exception propagates and the finally block
                        // deletes the temp file.
                        if (_retryStrategy.shouldRetry(retryNumber, e) && tempFile.exists()) {
                            //cleanup and retry
                            Level failureLevel = _retryStrategy.getFailureLogLevel(retryNumber);
                            // A null level means this failure is not logged.
                            if (failureLevel != null) {
                                if (LOG.isLoggable(failureLevel)) {
                                    LOG.log(failureLevel, "Failed closing " + _resultFile + ", will retry after backoff", e);
                                }
                            }
                            if (backupFile != null && !_resultFile.exists()) {
                                //put the original back, so a later failure cannot lose it
                                backupFile.renameTo(_resultFile);
                            } else {
                                //don't assume we can, just try
                                FileUtil.deleteQuietly(backupFile);
                            }
                            _retryStrategy.backoff(retryNumber);
                            continue;
                        }
                        throw e;
                    }
                }
                // Reached only after a successful rename; the temp file now is the result and must
                // not be deleted.
                renamed = true;
            }
        } finally {
            // On a plain close or any failure, the temp file is removed, so discarded content
            // never reaches the target.
            if (!renamed) {
                FileUtil.deleteQuietly(tempFile);
            }
        }
    }

    private static boolean renameComplete(File tempFile, File resultFile) throws IOException {
        // renameTo reports failure by returning false, not by throwing.
        boolean renamed = tempFile.renameTo(resultFile);
        if (!renamed && !tempFile.exists() && resultFile.exists()) {
            //Hit by a race condition. Multiple things writing at the same time, other thread succeeded. File.delete
            //will fail if there are multiple handles to a file property. Ignore this case
            renamed = true;
        }
        return renamed;
    }

    private static File createTempFile(File file, String tempSuffix) throws IOException {
        if (tempSuffix == null) {
            tempSuffix = DEFAULT_SUFFIX;
        }
        // The file is created in the target's own directory so the final rename stays within one
        // directory. For example, config.xml with no suffix uses the prefix "config.xml_" and the
        // suffix ".tmp".
        return FileUtil.createTempFile(file.getName() + "_", tempSuffix, file.getParentFile());
    }

    /**
     * If the stream is an AtomicFileOutputStream then close it complete, otherwise just close
     * @param fos The original stream
     * @throws IOException if there is a conflict doing the close
     */
    public static void closeComplete(OutputStream fos) throws IOException {
        // Lets code finish a stream of unknown type; for a plain stream, close alone already means
        // complete.
        if (fos instanceof AtomicFileOutputStream) {
            ((AtomicFileOutputStream) fos).closeComplete();
        } else {
            fos.close();
        }
    }
}
