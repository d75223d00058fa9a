package com.elsatia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * FileUtil - A set of useful utility methods for dealing with
 * Files and File I/O
 */
public class FileUtil {
    private static final Logger LOG = LogUtil.getLogger(FileUtil.class);

    /**
     * The Java literal holds exactly two backslash characters.
     */
    private static final String UNC_PATH_PREFIX = "\\\\";
    
    /**
     * The base directory (typically) used when processing relative file names. 
     * Beware: Changing this value may affect the resolution of file names throughout the system.
     */
    public static final File BASE_DIR = new File("").getAbsoluteFile();

    /**
     * General purpose working directory within which temporary files or directories can be created.
     * During unit testing, this will be the subdirectory [Base]/target; otherwise it is the base directory.
     */
    public static final File WORKING_DIR;

    static {
        // BASE_DIR must already be initialised here, so this block has to stay below it. The
        // target subdirectory is named but never created.
        WORKING_DIR = SystemUtil.IN_UNIT_TEST ? new File(BASE_DIR, "target") : BASE_DIR;
    }

    /**
     * Constant specifying that FileTreeWalker instances should walk an unlimited number of subdirectories. 
     */
    public static final int FILE_TREE_WALKER_UNLIMITED_DEPTH = 0;

    /** Java File Filter that accepts directories only. */
    private static final FileFilter DIRECTORY_FILTER = new FileFilter() {
        // isDirectory is false for a missing path, so nonexistent entries are rejected.
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /** Java File Filter that accepts files only. */
    private static final FileFilter FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // isFile is false for directories and for missing paths.
            return file.isFile();
        }
    };

    /**
     * Maximum length, in Java characters, of a file name produced by {@link #safeFileName(String)}.
     */
    private static final int MAX_SAFE_FILE_NAME_LENGTH = 220;

    /**
     * Converts the provided file name into a "safe" file name by replacing any and all non-standard characters within
     * the filename with underscores. Standard characters are those matched by the pattern {@code [-a-zA-Z0-9._]}.
     * Additionally, it will also truncate any filename longer than {@code MAX_SAFE_FILE_NAME_LENGTH}. Note that this
     * method does NOT add any path information, so the file name WILL be relative. The file name should almost always
     * be prefixed with a fully qualified base path.
     * 
     * @param fileName
     *            The file name to convert
     */
    public static String safeFileName(String fileName) {
        // Each character outside [-a-zA-Z0-9._] becomes one underscore; for example, "my
        // file(1).txt" becomes "my_file_1_.txt". Because the result is pure ASCII, the
        // 220-character limit is also a byte limit. Truncation can cut off an extension. A null
        // name is not accepted.
        fileName = UNSAFE_FILE_NAME_CHAR.matcher(fileName).replaceAll(UNSAFE_REPLACEMENT_CHAR);
        if (fileName.length() > MAX_SAFE_FILE_NAME_LENGTH) {
            fileName = fileName.substring(0, MAX_SAFE_FILE_NAME_LENGTH);
        }
        return fileName;
    }

    /** Definition of pattern that matches an "unsafe" file path/name character. */
    private static final Pattern UNSAFE_FILE_NAME_CHAR = Pattern.compile("[^-a-zA-Z0-9._]");
    
    /** Defines the standard replacement "unsafe file name character" */
    private static final String UNSAFE_REPLACEMENT_CHAR = "_";

    /**
     * Copies the contents of one file to a different file. Does not preserve file attributes from the source file. 
     * This method uses a channel-channel copy operation and a FileOutputStream.
     * 
     * @param fileSrc
     *            Source file that will be copied (must exist)
     * @param fileDest
     *            Destination file (does not need to exist, directory it resides in must exist).
     */
    public static void copy(String fileSrc, String fileDest) throws FileNotFoundException, IOException {
        copy(new File(fileSrc), new File(fileDest));
    }

    /**
     * Copies the contents of one file to a different file. Does not preserve file attributes from the source file. 
     * This method uses a channel-channel copy operation and a FileOutputStream.
     * 
     * @param fileSrc
     *            Source file that will be copied (must exist)
     * @param fileDest
     *            Destination file (does not need to exist, directory it resides in must exist).
     */
    public static void copy(File fileSrc, File fileDest) throws FileNotFoundException, IOException {
        copy(fileSrc, fileDest, false);
    }

    /**
     * Copies the contents of one file to a different file. This method uses a channel-channel copy operation and a
     * FileOutputStream for the destination. 
     * 
     * @param fileSrc
     *            Source file that will be copied (must exist)
     * @param fileDest
     *            Destination file (does not need to exist, directory it resides in must exist).
     * @param atomic
     *            If true, the destination is written through an {@link AtomicFileOutputStream}.
     */
    public static void copy(File fileSrc, File fileDest, boolean atomic) throws FileNotFoundException, IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fileSrc);
            fos = atomic ? new AtomicFileOutputStream(fileDest) : new FileOutputStream(fileDest);
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            // The size is read once. If the source grows while the copy runs, only the bytes
            // present at this point are copied.
            long sourceChannelSize = inChannel.size();
            long totalTransferredBytes = 0L;

            // loop must occur since the underlying transferTo may not transfer the full file in a single call
            while (totalTransferredBytes < sourceChannelSize) {
                // transferTo is given an explicit position and does not move the input channel.
                // The running total therefore serves as both the read offset and the loop bound.
                long transferredBytes = inChannel.transferTo(totalTransferredBytes, sourceChannelSize - totalTransferredBytes, outChannel);
                totalTransferredBytes += transferredBytes;
            }
            // Data and metadata are forced to the device before the stream is completed, so
            // completion never comes before the bytes are durable. closeComplete is reached only
            // after every byte has been transferred and forced. An exception skips it and leaves
            // only the quiet close in the finally block.
            outChannel.force(true);
            AtomicFileOutputStream.closeComplete(fos);
        } finally {
            IOUtil.closeQuietly(fis, fos);
        }
    }

    /**
     * Directory copy with given source and destination paths with no filter. 
     * 
     * @param srcDir
     *            source directory to copy from.
     * @param destDir
     *            destination to copy to.
     */
    public static void directoryCopy(String srcDir, String destDir) throws FileNotFoundException, IOException {
        directoryCopy(new File(srcDir), new File(destDir));
    }

    /**
     * Directory copy with given source and destination paths with given file filter. 
     * If no filter is specified, then all files are accepted.
     * 
     * @param srcDir
     *            source directory to copy from.
     * @param destDir
     *            destination to copy to.
     * @param filter 
     *            File filter.
     */
    public static void directoryCopy(String srcDir, String destDir, FileFilter filter) throws FileNotFoundException, 
            IOException {
        directoryCopy(new File(srcDir), new File(destDir), filter);
    }
    
    /**
     * Directory copy with given source and destination directories with no filter. 
     * 
     * @param srcDir
     *            source directory to copy from.
     * @param destDir
     *            destination to copy to.
     */
    public static void directoryCopy(File srcDir, File destDir) throws FileNotFoundException, IOException {
        directoryCopy(srcDir, destDir, null);
    }
    
    /**
     * Directory copy with given source and destination directories with given file filter. 
     * If no filter is specified, then all files are accepted.
     * 
     * @param srcDir
     *            source directory to copy from.
     * @param destDir
     *            destination to copy to.
     * @param filter 
     *            File filter.
     */
    public static void directoryCopy(File srcDir, File destDir, FileFilter filter) throws FileNotFoundException, 
            IOException {
        ensureDir(destDir);
        // The filter is applied to directories as well as files, so a subdirectory the filter
        // rejects is not copied at all. For example, a suffix filter for ".txt" skips every
        // subdirectory whose name lacks that suffix. srcDir must be a listable directory, because
        // listFiles yields null otherwise.
        File[] list = srcDir.listFiles(filter);
        for (File srcFile : list) {
            if (srcFile.isDirectory()) {
                File destFile = new File(destDir.getAbsolutePath(), srcFile.getName());
                directoryCopy(srcFile, destFile, filter);
            } else {
                // Files are copied non-atomically and without their attributes. An existing
                // destination file is overwritten.
                copy(srcFile, new File(destDir, srcFile.getName()));
            }
        }
    }
    
    /**
     * Deletes all the directories and files in the provided collection of filesOrFolders. If filesOrFolders is null,
     * this is a no-op.
     * 
     * @param filesOrFolders
     *            Files or folders to delete, can be either files or folders.
     */
    public static void deleteAll(Collection<File> filesOrFolders) {
        // The cast selects the Iterable overload. Without it the call would resolve to this
        // Collection overload again and recurse without end.
        deleteAll((Iterable<File>) filesOrFolders);
    }

    /**
     * Deletes all the directories and files in the provided collection of filesOrFolders.
     * If filesOrFolders is null, this is a no-op. 
     * 
     * @param filesOrFolders
     *            Files or folders to delete, can be either files or folders.
     */
    public static void deleteAll(Iterable<File> filesOrFolders) {
        if (filesOrFolders == null) {
            return;
        }
        for (File f : filesOrFolders) {
            // deleteDirectory ignores null elements. Deletion failures are not reported, because
            // File.delete's return value is never checked.
            deleteDirectory(f);
        }
    }

    /**
     * Quietly deletes all specified files and directories in the provided array of paths
     * If any delete operation fails -- for any reason, including SecurityExceptions -- this will fail 
     * silently and continue to try deleting any successive given files. Similarly, if any given file
     * element is null, that element is simply skipped (no exception will be thrown). If the given 
     * files element is itself null, this is a no-op.
     * 
     * @param files
     *            The files or directories to delete. Any given directories will be deleted along with 
     *            all subdirectory structure and files.
     */
    public static void deleteQuietly(File... files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Each element is deleted independently, so a null entry or an exception on one path
            // does not stop the remaining paths from being tried.
            if (file == null) continue;
            try {
                deleteDirectoryOrFileImpl(file);
            } catch (Exception e) {
                // Deliberately left blank
            }
        }
    }

    /**
     * Deletes a directory (and all the contents included in the directory) or a file. 
     * If the given file is a file (not a directory), deletes that file and returns.
     * If null is provided, this is a no-op.
     * 
     * @param directory
     *            Directory or file to delete
     */
    public static void deleteDirectory(File directory) {
        if (directory == null) {
            return;
        }
        deleteDirectoryOrFileImpl(directory);
    }

    /**
     * Deletes a directory (and all the contents included in the directory) or a file.
     * 
     * @param file
     *            Directory or file to delete
     */
    private static void deleteDirectoryOrFileImpl(File file) {
        // File.isDirectory follows symbolic links. A link to a directory therefore has the
        // target's contents deleted before the link itself is removed.
        if (file.isDirectory()) {
            deleteDirectoryImpl(file);
        } else {
            file.delete();
        }
    }

    /**
     * Deletes a directory (and all the contents included in the directory).
     * 
     * @param directory
     *            Directory to delete
     */
    private static void deleteDirectoryImpl(File directory) {
        // The guard avoids building the message string when FINE logging is off.
        if (LOG.isLoggable(Level.FINE)) {
            LogUtil.fine(LOG, "Deleting directory " + directory.getAbsolutePath());
        }
        File[] list = directory.listFiles();
        if (list != null) {
            for (File file : list) {
                deleteDirectoryOrFileImpl(file);
            }
        }

        // File.delete removes only empty directories, so the children are removed first. If
        // listing failed, this delete simply fails and the failure goes unreported.
        directory.delete();
    }

    /**
     * Walk the file hierarchy starting at the provided path, and iterate over all file elements
     * in that hierarchy, with no limit on the depth. The order in which subdirectories are visited is
     * unspecified and file tree walking is performed depth-first. For each file or directory in the hierarchy
     * including the provided path, the supplied visitor's {@code preVisitDirectory}, {@code visitFile}, or 
     * {@code postVisitDirectory} methods are run. If the supplied path is not a directory, it is passed to
     * {@code visitFile}.
     * 
     * @param path
     *            The starting location in the file hierarchy to begin the walking process. This can be a
     *            directory or a file.
     * @param visitor
     *            A visitor specifying the callback methods that are executed as file system elements are visited.
     *            Visitation order and call-back sequences are specified in {@link FileVisitor}.
     * 
     * @return
     *      The provided starting path, never null.
     */
    public static File walkFileTree(File path, FileVisitor<File> visitor) throws IOException {
        FileTreeWalker walker = new FileTreeWalker(visitor, FILE_TREE_WALKER_UNLIMITED_DEPTH);
        return walker.walkFileTree(path);
    }
    
    /**
     * Walk the file hierarchy starting at the provided path, and iterate over all file elements
     * in that hierarchy. The order in which subdirectories are visited is unspecified and file
     * tree walking is performed depth-first. For each file or directory in the hierarchy including the supplied
     * path, the supplied visitor's {@code preVisitDirectory}, {@code visitFile}, or {@code postVisitDirectory}
     * methods are run. No more than {@code maxDepth} levels of hierarchy will be walked beyond the starting
     * directory; elements at the maximum depth are passed to {@code visitFile}, even if they are directories.
     * Note that if {@code maxDepth == 1}, then only files and directories directly contained within 
     * the starting directory are visited.
     * 
     * @param path
     *            The starting location in the file hierarchy to begin the walking process. This can be a
     *            directory or a file.
     * @param visitor
     *            A visitor specifying the callback methods that are executed as file system elements are visited.
     *            Visitation order and call-back sequences are specified in {@link FileVisitor}.
     * @param maxDepth
     *            The maximum depth of directory based recursion, with zero implying unlimited depth. A maxDepth of
     *            1 results in the walking process simply iterating over the immediate elements underneath the starting
     *            directory. A max depth of 2 walks two levels deep relative to the starting directory, etc.
     *            
     * @return
     *      The provided starting path, never null.
     */
    public static File walkFileTree(File path, FileVisitor<File> visitor, int maxDepth) throws IOException {
        FileTreeWalker walker = new FileTreeWalker(visitor, maxDepth);
        return walker.walkFileTree(path);
    }
    
    /**
     * Recursively iterates through a directory and lists the files accepted by the filter.
     * 
     * @param directory
     *            Directory to scan
     * @param filter a filter of files to recursively list
     * @return a list of all files contained within the provided directory,
     *         filtered by the provided file filter
     * @deprecated use {@link FileUtil#recursiveIterateFiles(File, FileFilter, boolean)} instead.
     */
    @Deprecated
    public static List<File> recursiveListFiles(File directory, FileFilter filter) throws IOException {
        // This cast holds only because recursiveIterateFiles returns the visitor's ArrayList.
        // Changing what iterable() returns would break this method.
        return (List<File>) recursiveIterateFiles(directory, filter, false);
    }

    /**
     * Recursively walks a directory structure and lists all files that match the given file filter. Note that if
     * the provided directory cannot be listed, this method silently returns an empty result (no IOException is
     * thrown).
     * 
     * @param directory directory to scan
     * @param filter filter to list files that match the criteria
     * @param filterDirectories
     *            if true, the given filter will be applied to any directory visited, and rejected directories are
     *            not entered; this would be done in addition to any filtering applied to files.
     * @return iterable over all files accepted by the filter contained within the provided directory  
     */
    public static Iterable<File> recursiveIterateFiles(File directory, FileFilter filter, boolean filterDirectories) 
            throws IOException {
        // The filter must be non-null because visitFile calls it on every non-directory. A
        // starting path that is a plain file is itself tested and may be the only result. With
        // filterDirectories set, the starting directory is also tested, and rejecting it yields an
        // empty result.
        FilteredFileListVisitor visitor = new FilteredFileListVisitor(filter, filterDirectories);
        FileTreeWalker walker = new FileTreeWalker(visitor, FILE_TREE_WALKER_UNLIMITED_DEPTH);
        walker.walkFileTree(directory);
        return visitor.iterable();
    }

    /**
     * List all files contained within the provided directory:
     * 
     * @param parent parent directory to scan; this method is undefined for directory that do not exist
     * @param filter a filter of files to match; may be null to accept all files
     * @return a list containing any file or directory in the parent directory that matches the given filename filter
     */
    public static List<File> listFiles(File parent, FilenameFilter filter) {
        return CollectionUtil.asList(parent.listFiles(filter));
    }
    
    /**
     * List all files contained within the provided directory:
     * 
     * @param parent parent directory to scan; this method is undefined for directory that do not exist
     * @param filter a filter of files to match; may be null to accept all files
     * @return a list containing any file or directory in the parent directory that matches the given file filter
     */
    public static List<File> listFiles(File parent, FileFilter filter) {
        return CollectionUtil.asList(parent.listFiles(filter));
    }
    
    /**
     * Deletes the contents included in a directory. In particular, this does not delete the directory itself, only its
     * individual file or subdirectory entries. Note that this method is a no-op if the file system element is null,
     * does not point to a valid directory, or cannot be read. Failures to delete individual entries are ignored.
     * 
     * @param directory
     *            Directory whose contents shall be deleted
     * @see #isReadableDirectory(File)
     */
    public static void deleteDirectoryContents(File directory) {
        if (isReadableDirectory(directory)) {
            // listFiles may return null if the directory vanishes after the check. deleteQuietly
            // treats a null array as a no-op.
            deleteQuietly(directory.listFiles());
        }
    }

    /** 
     * Renames any file or directory to the provided new filename. Simply a static alias for {@link File#renameTo(File)}.
     * 
     * @param fromFile  A pathname indicating the file or directory to be renamed.
     * @param toFile A pathname indicating the destination where the from file must be moved to.
     * @return the destination File which is the same as {@code toFile}
     */
    public static File rename(File fromFile, File toFile) {
        // renameTo's result is discarded, so toFile is returned whether or not the rename
        // happened.
        fromFile.renameTo(toFile);
        return toFile;
    }
    
    /**
     * Force a sync (more accurately Channel.force) on the given fos
     * 
     * @param fos stream whose backing store should be forced to ensure persistence of buffers
     */
    public static void sync(FileOutputStream fos) throws IOException {
        if (fos == null) {
            return;
        }
        // Flushing first hands any bytes a subclass has buffered to the channel before they are
        // forced.
        fos.flush();
        FileChannel fc = fos.getChannel();
        // Forcing a closed channel would throw, so a stream that is already closed is left alone.
        if (fc.isOpen()) {
            fc.force(true);
        }
    }

    /**
     * Creates a String representation of the provided file, using the provided named 
     * Charset for determining the contents of the read file.
     * 
     * @param file the file to read
     * @param charsetName the Java name of the charset to use
     * 
     * @return a String containing the contents of the given file.
     */
    public static String toString(File file, String charsetName) throws IOException {
        // An unknown or illegal charset name throws an unchecked exception from Charset.forName.
        return toString(file, Charset.forName(charsetName));
    }

    /**
     * Creates a String representation of the provided file, using the provided 
     * charset for determining the contents of the read file.
     * 
     * @param file the file to read
     * @param charset the charset to use
     * 
     * @return a String containing the contents of the given file.
     */
    public static String toString(File file, Charset charset) throws IOException {
        // The buffer is sized from the length at this moment. An empty file yields an empty
        // string.
        byte[] fileBytes = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            StreamUtil.readFully(fis, fileBytes);
        } finally {
            IOUtil.closeQuietly(fis);
        }
        // Decoding happens after the stream is closed. The String constructor replaces malformed
        // input with the charset's replacement characters rather than throwing.
        return new String(fileBytes, charset);
    }
    
    /**
     * Gets the total length of all files in the set. Note that these sizes are NOT based off of disk block size.
     * I.e. the size of a set consisting only of a single file will be the size of the file as computed by
     * {@code File.length()}. If you would like a block based computation, use
     * {@link #getTotalLength(boolean, long, File...)}.
     * 
     * @param files
     *            Input list of zero of more files. The given list may itself be null, null entries are ignored.
     *            Directories will also be recursively walked. Duplicate files within the list WILL be accounted for
     *            multiple times
     * @return the total size, in bytes, of files in the provided listing
     */
    public static long getTotalLength(File... files) {
        return getTotalLength(true, files);
    }

    /**
     * Gets the total length of all files in the set.
     * 
     * @param recurse
     *            Determines whether directories are recursed into or ignored (i.e. whether iteration is performed past
     *            the element level in the provided list of files or directories)
     * @param files
     *            Input list of zero of more files. The given list may itself be null.
     * 
     * @return the total size, in bytes, of files in the provided listing
     */
    public static long getTotalLength(boolean recurse, File... files) {
        return getTotalLength(recurse, 0L, files);
    }

    /**
     * Gets the total length of all files in the set. The returned value can either be the actual file length or
     * normalized to a disk block size (e.g. value that would be returned from a call to
     * {@code ((fileLength + blockSize - 1)/blockSize) * blockSize}. This normalization is useful if, for example,
     * you're trying to estimate how much disk space a set of files will take up on the file system being used.
     * 
     * @param recurse
     *            Determines whether directories are recursed into or ignored (i.e. whether iteration is performed past
     *            the element level in the provided list of files or directories)
     * @param blockSize
     *            Block size to roughly calculate how much disk space this file set might occupy -- if positive. If less
     *            than or equal to zero, the actual file size -- as returned by {@code File.length()} -- is used
     *            instead. File sizes calculated from the blockSize will be a multiple of this blockSize (with a
     *            {@code File.length() == 0} resulting in a size of 0).
     * @param files
     *            Input list of zero of more files. The given list may itself be null, null entries and files that
     *            raise a SecurityException are ignored. Directories will be recursed into if recurse is true.
     *            Duplicate files within the list WILL be accounted for multiple times
     * 
     * @return the calculated total size, in bytes, of files in the provided listing, using the criteria calculated
     *         above
     */
    public static long getTotalLength(boolean recurse, long blockSize, File... files) {
        if (files == null) {
            return 0L;
        }

        long size = 0;
        // sum up these files, recursing into directories if requested
        for (File f : files) {
            // skip null entries
            if (f == null) {
                continue;
            }
            try {
                // skip directories if we are not recursing
                if (f.isDirectory()) {
                    if (recurse) {
                        // listFiles returns null for an unreadable directory, and the null check
                        // at the top turns that into 0. Links to directories are followed, so
                        // their contents are counted too.
                        size += getTotalLength(recurse, blockSize, f.listFiles());
                    }
                } else {
                    // File.length reports 0 for a missing file, so such entries add nothing.
                    long fsize = f.length();
                    if (blockSize > 0L) {
                        // if blocksize is given, then round the file size up to the number
                        // of blocks it would take to store this file
                        fsize = ((fsize + blockSize - 1) / blockSize) * blockSize;
                    }
                    size += fsize;
                }
            } catch (SecurityException e) {
                // skip any file for any security exception
            }
        }
        return size;
    }

    /**
     * Creates a file name filter that filters based on a simple file name suffix:
     * 
     * @param suffix
     *            The suffix that describes the file name; filenames must end with this suffix to be matched; must be
     *            non-null
     * @return a file name filter instance implementing {@link FilenameFilter#accept(File, String)}
     */
    public static FilenameFilter filterBySuffix(final String suffix) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The comparison is case-sensitive. The dir argument is ignored.
                return name.endsWith(suffix);
            }
        };
    }

    /**
     * Creates a file name filter that filters based on a simple file name prefix: This method is typically nicer to use
     * than parsing glob or regular expressions when checking prefix or suffix names
     * 
     * @param prefix
     *            The prefix that describes the file name; filenames must start with this prefix to be matched; must be
     *            non-null
     * @return a file name filter instance implementing {@link FilenameFilter#accept(File, String)}
     */
    public static FilenameFilter filterByPrefix(final String prefix) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        };
    }

    /**
     * Creates a new filename filter that is the logical negation of the provided filter. I.e. if the provided filter
     * accepts a particular filename, then the filter returned by this method will reject it, while filenames that are
     * rejected by the provided filter will be accepted. The provided filter must be non-null.
     * 
     * @param filter
     *            A filename filter to negate
     * @return A filter that negates the provided filter input
     */
    public static FilenameFilter negateFilter(final FilenameFilter filter) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // A null filter is not detected here. It fails on the first accept call instead.
                return !filter.accept(dir, name);
            }
        };
    }

    /**
     * Creates a file name filter that filters based on a regular expression describing the filename. The filenames
     * matched will be those that match the entire name (not just subparts thereof).
     * 
     * @param regex
     *            A regular expression describing the filename; must be non-null
     * @return a file name filter instance implementing {@link FilenameFilter#accept(File, String)}
     */
    public static FilenameFilter filterByPattern(final String regex) {
        // The argument is a regular expression, not a glob. For example, "*.txt" fails to compile,
        // while ".*\.txt" matches "a.txt".
        return filterByPattern(Pattern.compile(regex));
    }

    /**
     * Creates a file name filter that filters based on a regular expression pattern: The filenames matched will be
     * those where the entire filename matches the pattern.
     * 
     * @param pattern
     *            A file name pattern describing the filename as a regular expression; must be non-null
     * @return a file name filter instance implementing {@link FilenameFilter#accept(File, String)}
     */
    public static FilenameFilter filterByPattern(final Pattern pattern) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // matches() requires the whole name to match. For example, "txt" does not match
                // "a.txt". The dir argument is ignored.
                return pattern.matcher(name).matches();
            }
        };
    }

    /**
     * Returns a file filter that filters directories only.
     */
    public static FileFilter directoryFilter() {
        return DIRECTORY_FILTER;
    }

    /**
     * Returns a file filter that filters files only.
     */
    public static FileFilter fileFilter() {
        return FILE_FILTER;
    }

    /**
     * Matches all provided filters and only allows those elements that succeed in matching to all subfilters.
     * 
     * @param filters
     *            A list of filters to match against this element; can be null or empty, in which case null is returned.
     * 
     * @return A filter that accepts only what all of the input filters accept.
     */
    public static FileFilter matchAllFilter(final FileFilter... filters) {
        // Returning null means "no filter". File.listFiles and directoryCopy both treat a null
        // filter as accepting everything.
        if (CollectionUtil.isEmpty(filters)) {
            return null;
        }

        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                for (FileFilter filter : filters) {
                    if (!filter.accept(file)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Converts a FilenameFilter to a FileFilter without having to re-write logic. If null is provided, null is
     * returned.
     * 
     * @param filenameFilter
     *            Filters to convert into FileFilter
     * 
     * @return A FileFilter that delegates any ACCEPT / REJECT operations to this object.
     */
    public static FileFilter toFileFilter(final FilenameFilter filenameFilter) {
        if (filenameFilter == null) {
            return null;
        }

        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // A bare relative name has no parent, so the wrapped filter may receive a null
                // directory.
                return filenameFilter.accept(file.getParentFile(), file.getName());
            }
        };
    }

    /**
     * Determines if a file is a readable file
     * (This is a convenience method to avoid coding null checks where this is used)
     * 
     * @param file File to check, can be null
     * @return true if the provided file can be read, and it is NOT a directory.
     */
    public static boolean isReadableFile(File file) {
        return file != null && file.canRead() && file.isFile();
    }

    /**
     * Determines if a file is a readable directory
     * (This is a convenience method to avoid coding null checks where this is used)
     * 
     * @param file
     *            File to check, can be null
     * @return true if the provided file can be read, and it is a directory.
     */
    public static boolean isReadableDirectory(File file) {
        return file != null && file.canRead() && file.isDirectory();
    }

    /**
     * Determines if a file can be used, and is not a directory. (A file is not considered useable if it cannot be read
     * or written). This can be useful when considering whether to use a file for output or not.
     * 
     * @param file
     *            File to check for being used
     * @return true if the provided file can be used for reading and writing. Returns false if the file cannot be read
     *         or cannot be written.
     */
    public static boolean isUseableFile(File file) {
        return isReadableFile(file) && file.canWrite();
    }

    /**
     * Ensures a directory exists (the directory will be created if it doesn't exist). This method will throw a
     * FileNotFoundException if the directory can't be read or doesn't exist after trying to create it
     * 
     * @param dir
     *            the directory to ensure exists
     */
    public static void ensureDir(File dir) throws FileNotFoundException {
        if (dir == null) {
            throw new IllegalArgumentException("dir cannot be null");
        }

        // mkdirs returns false both on failure and when another thread or process created the
        // directory first. The second check accepts the directory in that race.
        if (!isReadableDirectory(dir) && !dir.mkdirs() && !isReadableDirectory(dir)) {
            throw new FileNotFoundException("directory " + dir + " is not readable");
        }
    }

    /**
     * Ensures that the parent folder for the given file exists (is created if it doesn't exist).
     * 
     * @param file
     *            A file for which the parent directory must exist.
     * 
     */
    public static void ensureParentDir(File file) throws FileNotFoundException {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }

        // Making the path absolute first gives a bare name such as "a.txt" a real parent. Only a
        // root has no parent, in which case nothing is created.
        File parentDir = file.getAbsoluteFile().getParentFile();
        if (parentDir != null) {
            ensureDir(parentDir);
        }
    }

    /**
     * Normalizes a sequence of strings into a path name starting at the system default working directory.
     * The given path components should not have embedded path separators.
     * 
     * @param pathComponents
     *            A list of path elements to append to the default working directory to create a full working
     *            path name. If this list is null or empty, the result will refer to the default working directory.
     * @return A single full working path name
     */
    public static File makeWorkingPath(String... pathComponents) {
        return FileUtil.makePath(WORKING_DIR, pathComponents);
    }

    /**
     * Normalizes a sequence of strings into a path name starting at the provided base directory. If the base directory
     * is null, then {@link #BASE_DIR} is employed instead. The given path components should not have embedded path
     * separators.
     * 
     * @param base
     *            The base directory, may be null
     * @param pathComponents
     *            A list of path elements to append to the base directory to create a full path name.
     *            If this list is null or empty, the result will refer to the base directory.
     * @return A single full path name
     */
    public static File makePath(File base, String... pathComponents) {
        if (base == null) {
            base = BASE_DIR;
        }
        if (CollectionUtil.isEmpty(pathComponents)) {
            return base;
        } else {
            // For example, makePath(base, "a", "b") gives base/a/b. Null or empty components
            // return base itself.
            return new File(base, makePathString(pathComponents));
        }
    }

    /**
     * Forms a pathname string through the concatenation of the given path components string.
     * 
     * @param components
     *            A variable list of (non-absolute path) component names. These should therefore not have absolute
     *            path separators within them (e.g. don't refer to C:\ or /etc, etc.
     * @return The full path name given by the concatenation of the named components.
     */
    public static String makePathString(String... components) {
        return StringUtil.join(File.separator, components);
    }

    /**
     * Creates a new temporary directory in the default system temp directory with the given prefix and suffix.
     * 
     * @param prefix
     *            Prefix to the filename; it will be padded if shorter than three characters
     * @param suffix
     *            Suffix to the filename, ".tmp" is used if this is null
     * @return abstract path name of the temp directory
     * @throws IOException
     *             if the temp directory cannot be created
     */
    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        return createTempDirectory(prefix, suffix, null);
    }

    /**
     * Creates a new temporary directory in the given parent directory with the given prefix and suffix, or if the
     * parent directory is not provided the system default temp directory is used.
     * 
     * @param prefix
     *            Prefix to the filename; it will be padded if shorter than three characters
     * @param suffix
     *            Suffix to the filename, ".tmp" is used if this is null
     * @param directory
     *            Parent where the temp directory will be created, or the system default temp directory is used if this
     *            is not provided
     * @return abstract path name of the temp directory
     * @throws IOException
     *             if the temp directory cannot be created
     */
    public static File createTempDirectory(String prefix, String suffix, File directory) throws IOException {
        if (directory != null) {
            // The parent is created first because File.createTempFile requires an existing
            // directory.
            ensureDir(directory);
        }
        // The temp file only reserves a unique name. It is deleted and a directory of the same
        // name is created in its place.
        File tempDir = createTempFile(prefix, suffix, directory);
        tempDir.delete();
        ensureDir(tempDir);
        return tempDir;
    }

    /**
     * Creates a new temporary file in the default system temp directory with the given prefix and suffix.
     * 
     * @param prefix
     *            Prefix to the filename; it will be padded if shorter than three characters
     * @param suffix
     *            Suffix to the filename, ".tmp" is used if this is null
     * @return abstract path name of the temp file
     * @throws IOException
     *             if the temp file cannot be created
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(padTempFilePrefix(prefix), suffix);
    }

    /**
     * Creates a new temporary file in the given parent directory with the given prefix and suffix, or if the
     * parent directory is not provided the system default temp directory is used.
     * 
     * @param prefix
     *            Prefix to the filename; it will be padded if shorter than three characters
     * @param suffix
     *            Suffix to the filename, ".tmp" is used if this is null
     * @param directory
     *            Parent directory where the temp file will be created, otherwise the system default temp directory
     *            is used if this is not provided
     * @return abstract path name of the temp file
     * @throws IOException
     *             if the temp file cannot be created
     */
    public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(padTempFilePrefix(prefix), suffix, directory);
    }

    /**
     * Pads a file prefix to at least three characters because this is required to create a temp file with
     * java.io.File.createTempFile.
     * 
     * @param prefix a prefix for the a temp file name; will be padded with _ if shorter than three characters;
     *            otherwise that prefix is used as is.
     */
    private static String padTempFilePrefix(final String prefix) {
        String newPrefix = prefix;
        if (newPrefix != null) {
            // For example, "a" becomes "a__" and "ab" becomes "ab_". A null prefix passes through
            // unchanged to File.createTempFile.
            while (newPrefix.length() < 3) {
                newPrefix += '_';
            }
        }
        return newPrefix;
    }

    /**
     * Tests if the contents of two files are equal.
     * 
     * @param f1
     *            Source file
     * @param f2
     *            Comparison file
     * @return true if the contents of the files are equal, otherwise false
     * @throws IOException
     *             if one of the files cannot be read
     */
    public static boolean fileContentsEqual(File f1, File f2) throws IOException {
        final long len1 = f1.length();
        final long len2 = f2.length();

        if (len1 != len2) {
            return false;
        }

        // File.length reports 0 for a missing file, so two missing files, or one missing and one
        // empty file, compare equal without either being opened.
        if (len1 == 0) {
            return true;
        }

        InputStream in1 = null;
        InputStream in2 = null;
        try {
            // The assignments sit inside the call so that, if opening f2 fails, the stream already
            // opened on f1 is still closed by the finally block.
            return StreamUtil.streamsEqual(in1 = new BufferedInputStream(new FileInputStream(f1)), in2 = new BufferedInputStream(new FileInputStream(f2)));
        } finally {
            IOUtil.closeQuietly(in1, in2);
        }
    }

    /**
     * Checks if the second file is contained within the given parent directory, directly or further down the
     * hierarchy.
     * 
     * @param parentFile
     *            Parent file or directory
     * @param childFile
     *            File within parent, or a File further down the hierarchy that is also within the parent
     * @return true if file is within the parent, or false otherwise
     * @throws IOException
     */
    public static boolean isParent(File parentFile, File childFile) throws IOException {
        URI parentURI = parentFile.getCanonicalFile().toURI().normalize();
        URI childURI = childFile.getCanonicalFile().toURI().normalize();
        // Canonical forms resolve links and ".." segments before comparing. relativize returns the
        // child URI unchanged, and therefore absolute, when the parent is not a prefix of it.
        // Identical paths give an empty relative URI, so a file counts as its own parent.
        return !parentURI.relativize(childURI).isAbsolute();
    }

    /**
     * Returns a new File that can be used to access the child given the parent. Similar to
     * {@code URI.relativize(URI)}. Returns the child file when the parent and child are from different file systems or
     * disconnected roots, otherwise returns the relative path from the parent to the child. All directories must exist
     * in order relativize the path, otherwise the child File is returned.
     * 
     * @param parent
     *            the base path of the File that would be represented by returned File if the returned path is relative
     * @param child
     *            File to make relative to the parent if both are under the same root file system, and every directory
     *            exists otherwise the child File is returned as is
     * 
     * @return the relative File if the child file is under the parent directory or the same File as the child otherwise
     * @throws IOException
     *             if there is an error getting the canonical File for the parent or child files
     */
    public static File relativize(File parent, File child) throws IOException {
        URI parentURI = parent.getCanonicalFile().toURI().normalize();
        URI childURI = child.getCanonicalFile().toURI().normalize();
        URI relativeURI = parentURI.relativize(childURI);
        if (relativeURI.isAbsolute()) {
            // The caller's original child is returned, not its canonical form.
            return child;
        } else {
            String relativePath = relativeURI.getPath();
            // URI paths always use '/'. On Windows, for example, "b/c" becomes "b\c".
            if (File.separatorChar != '/') {
                relativePath = relativePath.replace('/', File.separatorChar);
            }
            // This relative File resolves against the current directory, not the parent, so
            // callers must join it with the parent themselves.
            return new File(relativePath);
        }
    }

    /**
     * Converts the given file to a URL
     * 
     * @param file
     *            The given file to convert to a URL
     * @return the given file as a URL, or null if given a null arg
     * @throws IllegalArgumentException
     *             if the given file cannot be converted to a URL, e.g. the given file is not valid and the conversion
     *             results in a malformed URL
     */
    public static URL toURL(File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            // The checked exception is rewrapped so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Converts a URL to a File. The URL must represent a local file.
     * 
     * @param url
     *            the given URL to convert to a File
     * @return the file whose pathname is derived from the given url, or null if given a null arg
     * @throws IllegalArgumentException
     *             if the URL does not represent a local file
     */
    public static File toFile(URL url) {
        if (url == null) {
            return null;
        }
        try {
            // new File(URI) rejects non-"file" schemes and URIs with an authority, query or
            // fragment by throwing IllegalArgumentException. A URL holding characters illegal in a
            // URI, such as a raw space, fails here with URISyntaxException, which is wrapped as
            // IllegalArgumentException.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Uses the (implicit) prefix UNC path: {@code \\} to determine if the given file points to a UNC path. Does nothing
     * to check if the file exists on the file system. Returns false if the provided file is null or if the running
     * system is NOT a Windows variant.
     * 
     * @param file
     *            A file to use for testing UNC paths
     * @return True if the file is part of a UNC path and this is a Windows machine
     */
    public static boolean isUNCPath(File file) {
        // The absolute path is tested, so a relative path is judged by where it resolves.
        return SystemUtil.isWindowsVariant() && file != null && file.getAbsolutePath().startsWith(UNC_PATH_PREFIX);
    }

    /**
     * Returns how many bytes are usable for write on the file system on which the given directory resides. If the
     * directory reports no usable space, its ancestors are checked in turn. If the file is null, no ancestor reports
     * usable space, or a security exception occurs, then this method will return 0.
     * 
     * @param dir
     *            Path maps to a directory in the file system in order to return usable space information for the file
     *            system on which this directory resides. Note that free space is NOT just computed off the directory in
     *            question, but is rolled up to the full file system on which the directory resides.
     * @return the number of usable free bytes within the file system on which this directory resides. A value of 0
     *         explicitly mean you cannot use any space on the returned file system.
     */
    public static long getUsableSpace(File dir) {
        long usableSpace = 0L;
        if (dir == null) {
            return usableSpace;
        }

        // resolve the canonical path if possible, otherwise use the path as given
        try {
            // With the canonical form, walking up follows real parent directories rather than ".."
            // segments or links.
            dir = dir.getCanonicalFile();
        } catch (IOException | SecurityException e) {
            // if we can't resolve this, lets skip it
        }

        // a non-existent path reports no usable space, so walk up the hierarchy until some space is reported
        try {
            // getUsableSpace reports 0 for a path that does not exist. For example, a missing
            // /data/new/sub is walked up to /data, and /data's free space is returned.
            while ((usableSpace = dir.getUsableSpace()) <= 0L) {
                usableSpace = 0L;

                // no more parents to check: report no usable space
                File parent = dir.getParentFile();
                if (parent == null) {
                    return usableSpace;
                }

                // move one level up in the hierarchy
                dir = parent;
            }
        } catch (SecurityException e) {
            // can't access this file--just return what we got
        }
        return usableSpace;
    }
    
    /**
     * @return the String without its extension
     */
    public static String getFilenameWithoutExtension(String incomingFileName) {
        if (incomingFileName != null) {
            // The last dot anywhere in the string is used, so pass a bare file name. For example,
            // "archive.tar.gz" gives "archive.tar" and ".bashrc" gives "".
            int position = incomingFileName.lastIndexOf(".");
            return position >= 0 ? incomingFileName.substring(0, position) : incomingFileName;
        } else {
            return incomingFileName;
        }
    }

    /**
     * @return the String split into the filename and the extension
     */
    public static String[] getFilenameAndExtension(String incomingFileName) {
        if (incomingFileName == null) {
            return null;
        }

        int position = incomingFileName.lastIndexOf(".");
        String baseName = null;
        String extension = null;
        if (position >= 0) {
            baseName = incomingFileName.substring(0, position);
            // The extension keeps its dot, so "a.txt" gives {"a", ".txt"}. Joining the two parts
            // always rebuilds the input.
            extension = incomingFileName.substring(position);
        } else {
            baseName = incomingFileName;
            // When there is no dot, the extension is empty rather than null.
            extension = "";
        }

        return new String[] { baseName, extension };

    }

    /**
     * A helper class for walking file system hierarchies.
     */
    static final class FileTreeWalker {
        /** The visitor that will be used during the walking process. */
        private final FileVisitor<File> _visitor;
        
        /** 
         * The maximum number of directory levels that this walker can visit.
         * A value of 1 implies only working within a single directory. A value of X implies both the walking directory,
         * and X-1 levels of subdirectories.  
         */
        private final int _maxDepth;

        /**
         * @param visitor
         *            The visitor to run on any file, directory or subdirectory within the walked hierarchy.
         * @param maxDepth
         *            The maximum number of directory levels that the walking process must visit. A value of
         *            0 indicates that an unlimited number of levels can be walked.
         */
        FileTreeWalker(FileVisitor<File> visitor, int maxDepth) {
            // Negative depths are rejected, and 0 is allowed as the unlimited value.
            if (maxDepth < 0) {
                throw new IllegalArgumentException("max depth must be positive");
            }
            if (null == visitor) {
                throw new NullPointerException("visitor cannot be null");
            }
            _visitor = visitor;
            // Zero is stored as Integer.MAX_VALUE so that the depth test in walkFileTree never
            // cuts off a walk, whatever the real hierarchy depth.
            _maxDepth = maxDepth == FILE_TREE_WALKER_UNLIMITED_DEPTH ? Integer.MAX_VALUE : maxDepth;
        }

        /**
         * Walk the file hierarchy starting at the provided path and starting at the provided depth, and iterate over
         * all file elements in that hierarchy, depth-first. Elements that are not directories, or that are at the
         * maximum depth, are passed to the visitor's {@code visitFile}; directories are passed to
         * {@code preVisitDirectory}, their contents are walked, and then they are passed to
         * {@code postVisitDirectory}.
         * 
         * @param path
         *            The starting location in the file hierarchy to begin the walking process. This can be a directory
         *            or a file.
         * @param depth
         *            Current depth within the directory hierarchy
         * @return the current result and instructions from the walker process, e.g.
         *         {@link FileVisitResult#CONTINUE FileVisitResult.CONTINUE} (in order to continue the walking
         *         process), {@link FileVisitResult#SKIP_SIBLINGS FileVisitResult.SKIP_SIBLINGS} (in order to skip the
         *         remaining siblings), or {@link FileVisitResult#TERMINATE FileVisitResult.TERMINATE} (in order to
         *         completely stop the walking process).
         */
        FileVisitResult walkFileTree(File path, int depth) throws IOException {
            FileVisitResult result;

            // treat the path as a file if it is not a directory or the max depth has been reached
            try {
                // The starting path is at depth 0 and each level down adds one. With a maxDepth of
                // 1, entries directly inside the start are at depth 1 and go to visitFile even
                // when they are directories, so they are never entered. With a maxDepth of 2,
                // subdirectories of the start are entered but their children are not. A
                // SecurityException, including one thrown from visitFile itself, is swallowed and
                // the walk continues.
                if (!path.isDirectory() || depth >= _maxDepth) {
                    return _visitor.visitFile(path);
                }
            } catch (SecurityException e) {
                return FileVisitResult.CONTINUE;
            }

            // let the visitor decide whether to enter the directory
            result = _visitor.preVisitDirectory(path);
            // Any result other than CONTINUE is handed straight back and postVisitDirectory is not
            // called. SKIP_SUBTREE reaches the parent loop as an ordinary result, so the siblings
            // of this directory are still walked.
            if (FileVisitResult.CONTINUE != result) {
                return result;
            }

            // it's a directory, so walk the files
            File[] files = null;
            // When listing is denied or fails, the directory counts as visited with no contents.
            // Its postVisitDirectory call is skipped and CONTINUE is returned.
            try {
                files = path.listFiles();
            } catch (SecurityException e) {
                return result;
            }

            if (null == files) {
                return result;
            }
            for (File file : files) {
                result = walkFileTree(file, depth + 1);
                // SKIP_SIBLINGS ends the loop over this directory's entries but still falls
                // through to postVisitDirectory for this directory.
                if (FileVisitResult.SKIP_SIBLINGS == result) {
                    break;
                }

                // TERMINATE unwinds every level at once, and no postVisitDirectory call is made
                // for any enclosing directory.
                if (FileVisitResult.TERMINATE == result) {
                    return FileVisitResult.TERMINATE;
                }
            }

            // and perform any cleanup for the directory
            return _visitor.postVisitDirectory(path);
        }

        /**
         * Walk the file hierarchy starting at the provided path, and iterate over all file elements in that hierarchy.
         * 
         * @param path
         *            The starting location in the file hierarchy to begin the walking process. This can be a file
         *            system directory or a file.
         * 
         * @return the provided starting path, never null.
         */
        File walkFileTree(File path) throws IOException {
            // The overall FileVisitResult is dropped. Callers get back only the starting path, so
            // a TERMINATE cannot be told apart from a complete walk.
            walkFileTree(path, 0);
            return path;
        }
    }

    /**
     * Simple file visitor implementation that collects the files accepted by a file filter.
     */
    public static class FilteredFileListVisitor extends BaseFileVisitor {
        private final FileFilter _filter;
        private final ArrayList<File> _files = new ArrayList<File>();
        private final boolean _filterDirectories;

        /**
         * Construct the visitor with a filter.
         * 
         * @param filter
         *            Filter to use for accepting file objects.
         * @param filterDirectories
         *            Whether to apply the File Filter before entering a directory; if false, every directory is
         *            entered.
         */
        public FilteredFileListVisitor(FileFilter filter, boolean filterDirectories) {
            _filter = filter;
            _filterDirectories = filterDirectories;
        }

        /**
         * Construct the visitor with a filter.
         * 
         * @param filter
         *            Filter to use for accepting file objects.
         */
        public FilteredFileListVisitor(FileFilter filter) {
            this(filter, false);
        }

        @Override
        public FileVisitResult preVisitDirectory(File dir) {
            // A rejected directory is neither entered nor listed. Without the flag, every
            // directory is entered and only its files are filtered.
            if (_filterDirectories && !_filter.accept(dir)) {
                return FileVisitResult.SKIP_SUBTREE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult visitFile(File file) throws IOException {
            // Only elements reaching visitFile are collected, so directories are never in the
            // result unless they hit the depth limit.
            if (_filter.accept(file)) {
                _files.add(file);
            }
            return FileVisitResult.CONTINUE;
        }

        public Iterable<File> iterable() {
            // The live internal list is returned, not a copy. recursiveListFiles relies on it
            // being a List.
            return _files;
        }
    }
}
