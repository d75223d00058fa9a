package com.elsatia.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Utilities for working with {@code File}s.
 */
public class FileUtil7
{
    /** Do not instantiate this utility */
    private FileUtil7() {}

    /** Reads the BasicFileAttributes for the given File */
    public static BasicFileAttributes readAttributes(File f) throws IOException
    {
        // No LinkOption is passed, so symbolic links are followed and a link reports its target's
        // attributes.
        return Files.readAttributes(f.toPath(), BasicFileAttributes.class);
    }

    /** An empty QuietDirectoryStream */
    private static final QuietDirectoryStream<?> EMPTY_DIR_STREAM = new QuietDirectoryStream<Object>() {

        // Shared by every element type through unchecked casts, which hold because it never yields
        // an element.
        public boolean isEmpty()
        {
            return true;
        }

        public Iterator<Object> iterator()
        {
            return Collections.emptyList().iterator();
        }

        public void close()
        {
            // not applicable
        }
    };

    /** Returns true if the given directory is empty */
    public static boolean isDirectoryEmpty(File dir)
    {
        // A missing path or a non-directory counts as empty. Any other IO failure, such as denied
        // access, counts as not empty.
        try {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
                // Only the first entry is checked. The try-with-resources closes the directory
                // handle even on this early return.
                return !stream.iterator().hasNext();
            }
        }
        catch (NoSuchFileException | NotDirectoryException ne) {
            // path not found or not a directory - return true
            return true;
        }
        catch (IOException ne) {
            // other exceptions - return false
            return false;
        }
    }

    /** Lists the contents of the given directory */
    public static QuietDirectoryStream<String> list(File dir, Logger log)
    {
        // The caller owns the returned stream and must close it. On failure a shared empty stream
        // is returned instead of an exception, and a missing directory is not logged.
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath()), FILE_NAME_FUNC);
        }
        catch (IOException e) {
            if (!missingDirectory(e) && (log != null)) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            // The cast holds because the shared empty stream never yields an element.
            return (QuietDirectoryStream<String>)EMPTY_DIR_STREAM;
        }
    }

    /** Lists the contents of the given directory with an associated filter */
    public static QuietDirectoryStream<String> list(File dir, FilenameFilter filter, Logger log)
    {
        try {
            // The filter runs while the directory is iterated, so it sees each entry once, in
            // directory order.
            return convertStream(Files.newDirectoryStream(dir.toPath(), toPathFilter(filter)), FILE_NAME_FUNC);
        }
        catch (IOException e) {
            if (!missingDirectory(e) && (log != null)) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<String>)EMPTY_DIR_STREAM;
        }
    }

    /** Lists the contents of the given directory */
    public static QuietDirectoryStream<File> listFiles(File dir, Logger log)
    {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath()), FILE_FUNC);
        }
        catch (IOException e) {
            if (!missingDirectory(e) && (log != null)) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<File>)EMPTY_DIR_STREAM;
        }
    }

    /** Lists the contents of the given directory with an associated filter */
    public static QuietDirectoryStream<File> listFiles(File dir, FilenameFilter filter, Logger log)
    {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath(), toPathFilter(filter)), FILE_FUNC);
        }
        catch (IOException e) {
            if (!missingDirectory(e) && (log != null)) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<File>)EMPTY_DIR_STREAM;
        }
    }

    /** Lists the contents of the given directory with an associated filter */
    public static QuietDirectoryStream<File> listFiles(File dir, FileFilter filter, Logger log)
    {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath(), toPathFilter(filter)), FILE_FUNC);
        }
        catch (IOException e) {
            if (!missingDirectory(e) && (log != null)) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<File>)EMPTY_DIR_STREAM;
        }
    }

    /**
     * Returns true if the given IOException is due to the directory no longer existing, or the directory no longer
     * being a directory.
     */
    private static final boolean missingDirectory(IOException e)
    {
        // These two mean the directory vanished or was replaced by a file, which callers treat as
        // expected rather than worth a warning.
        return (e instanceof NoSuchFileException) || (e instanceof NotDirectoryException);
    }

    /** Adapts a FileNameFilter as a DirectoryStream.Filter */
    private static DirectoryStream.Filter<Path> toPathFilter(final FilenameFilter filter)
    {
        return new DirectoryStream.Filter<Path>() {
            public boolean accept(Path p)
            {
                // The parent is the directory being listed, which matches the FilenameFilter
                // contract.
                File f = p.toFile();
                return filter.accept(f.getParentFile(), f.getName());
            }
        };
    }

    /** Adapts a FileFilter as a DirectoryStream.Filter */
    private static DirectoryStream.Filter<Path> toPathFilter(final FileFilter filter)
    {
        return new DirectoryStream.Filter<Path>() {
            public boolean accept(Path p)
            {
                return filter.accept(p.toFile());
            }
        };
    }

    /** Adapts a DirectoryStream of Paths as a DirectoryStream of R by applying a function */
    private static <R> QuietDirectoryStream<R> convertStream(final DirectoryStream<Path> pathStream,
            final CollectionUtil.Function<Path, R> function)
    {
        return new QuietDirectoryStream<R>() {
            // Created once because a DirectoryStream allows only a single iterator. Every call,
            // including isEmpty, shares this cached iterator.
            private Iterator<R> _iter;

            public boolean isEmpty()
            {
                return !iterator().hasNext();
            }

            public Iterator<R> iterator()
            {
                if (_iter == null) {
                    _iter = CollectionUtil.apply(pathStream, function).iterator();
                }
                return _iter;
            }

            public void close()
            {
                // Releases the directory handle. Close failures are suppressed, hence the name.
                IOUtil.closeQuietly(pathStream);
            }
        };
    }

    /** Adapts an array as a DirectoryStream */
    private static <T> DirectoryStream<T> toStream(final T[] elements)
    {
        // A null array is treated as no files.
        if (elements == null) {
            return (DirectoryStream<T>)EMPTY_DIR_STREAM;
        }

        return new DirectoryStream<T>() {

            public Iterator<T> iterator()
            {
                // Unlike a real DirectoryStream, each call returns a fresh iterator over the same
                // array.
                return Arrays.asList(elements).iterator();
            }

            public void close() throws IOException
            {
                // no-op
            }
        };
    }

    /** Adapts a Path to a File */
    private static final CollectionUtil.Function<Path, File> FILE_FUNC = new CollectionUtil.Function<Path, File>() {

        public File apply(Path p)
        {
            return p.toFile();
        }
    };

    /** Adapts a Path to its filename */
    private static final CollectionUtil.Function<Path, String> FILE_NAME_FUNC =
        new CollectionUtil.Function<Path, String>() {

        public String apply(Path p)
        {
            // Only the last path element is returned, not the full path.
            return p.getFileName().toString();
        }
    };

    /**
     * Returns the total length of the given files, including any subdirectories.
     */
    public static long getTotalLength(File... files)
    {
        return getTotalLength(true, files);
    }

    /** Returns the total length of the given files and, if recurse is true, any subdirectories */
    public static long getTotalLength(boolean recurse, File... files)
    {
        // A minBlockSize of 0 disables rounding.
        return getTotalLength(recurse, 0, files);
    }

    /**
     * Returns the total length of the given files and, if recurse is true, any subdirectories. Files of lengths less
     * than minBlockSize will be treated as if they are of minBlockSize. This is to account for variations in block
     * sizes used by different filesystems (i.e. 512 bytes vs 4k bytes).
     */
    public static long getTotalLength(boolean recurse, long minBlockSize, File... files)
    {
        return getTotalLength(recurse, minBlockSize, toStream(files));
    }

    /**
     * Returns the total length of the given files and, if recurse is true, any subdirectories. Files of lengths less
     * than minBlockSize will be treated as if they are of minBlockSize. This is to account for variations in block
     * sizes used by different filesystems (i.e. 512 bytes vs 4k bytes).
     */
    private static long getTotalLength(boolean recurse, long minBlockSize, DirectoryStream<File> files)
    {
        long size = 0;
        // Null entries in the caller's array are skipped.
        for (File f : files) {
            if (f == null) {
                continue;
            }

            try {
                BasicFileAttributes attrs = readAttributes(f);
                if (attrs.isDirectory()) {
                    if (recurse) {
                        // recurse into subdirs
                        try (DirectoryStream<File> dirFiles = listFiles(f, null)) {
                            size += getTotalLength(recurse, minBlockSize, dirFiles);
                        }
                    }
                }
                else {
                    long fsize = attrs.size();
                    if (minBlockSize > 0) {
                        // Rounds up to a whole number of blocks. With a 4096-byte block, 1 byte
                        // becomes 4096, 4097 becomes 8192, and 0 stays 0.
                        fsize = ((fsize + minBlockSize - 1) / minBlockSize) * minBlockSize;
                    }
                    size += fsize;
                }
            }
            catch (SecurityException | IOException e) {
                // security exception - just ignore the file and continue
                // file not found or other IO exception - ignore and continue
            }
        }
        return size;
    }

    /**
     * Walks the directory structure of the given path, using maximum depth
     *
     * @param   path
     *          Starting path
     * @param   visitor
     *          Visitor to trigger for each file and directory
     * @param   log
     *          Logger for traversal-related exceptions, to be logged as warnings. null to use no logger.
     *
     * @return  the original path
     */
    public static File walkFileTree(File path, FileVisitor<File> visitor, Logger log) throws IOException
    {
        return walkFileTree(path, visitor, Integer.MAX_VALUE, log);
    }

    /**
     * Walks the directory structure of the given path up to the given maximum depth
     *
     * @param   path
     *          Starting path
     * @param   visitor
     *          Visitor to trigger during traversal
     * @param   maxDepth
     *          Maximum depth to traverse. Use 0 or Integer.MAX_VALUE for no limit.
     * @param   log
     *          Logger for reporting traversal-related warnings (IOExceptions). null to use no logger.
     *
     * @return  the original path
     */
    public static File walkFileTree(File path, FileVisitor<File> visitor, int maxDepth, Logger log) throws IOException
    {
        // Passing 0 straight to Files.walkFileTree would visit only the start path, so 0 is mapped
        // to unlimited.
        if (maxDepth == 0) {
            maxDepth = Integer.MAX_VALUE;
        }

        // With an empty option set, symbolic links are not followed.
        Files.walkFileTree(path.toPath(), Collections.<FileVisitOption>emptySet(), maxDepth,
                new FileVisitorAdapter(visitor, log));
        return path;
    }

    /** Converts a FileVisitor to a java.nio.file.FileVisitor */
    static final class FileVisitorAdapter implements java.nio.file.FileVisitor<Path>
    {
        private final FileVisitor<File> _delegate;
        private final Logger _log;

        private FileVisitorAdapter(FileVisitor<File> delegate, Logger log)
        {
            _delegate = delegate;
            _log = log;
        }

        public java.nio.file.FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
        {
            File f = dir.toFile();
            // A non-null exception means listing the directory failed partway. The delegate is
            // still told the directory is done.
            if ((e != null) && (_log != null)) {
                LogUtil.warning(_log, "Failed visiting directory " + f.getAbsolutePath(), e);
            }
            return toResult(_delegate.postVisitDirectory(f));
        }

        public java.nio.file.FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
        {
            return toResult(_delegate.preVisitDirectory(dir.toFile()));
        }

        public java.nio.file.FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
        {
            return toResult(_delegate.visitFile(file.toFile()));
        }

        public java.nio.file.FileVisitResult visitFileFailed(Path file, IOException e) throws IOException
        {
            // The delegate never sees failed entries, and the walk always continues past them.
            if (e != null) {
                // ignore IOExceptions when the file no longer exists or on a symbolic link loop, otherwise log warning
                if (((_log != null) && !(e instanceof NoSuchFileException)) &&
                    !(e instanceof FileSystemLoopException)) {
                    LogUtil.warning(_log, "Failed visiting file " + file.toAbsolutePath(), e);
                }
            }
            return java.nio.file.FileVisitResult.CONTINUE;
        }

        /** Array of java.nio.file.FileVisitResults, indexed by ordinal of com.elsatia.util.FileVisitResult */
        private static final java.nio.file.FileVisitResult[] RESULTS = buildResultMap();

        /** Converts a com.elsatia.util.FileVisitResult to a java.nio.file.FileVisitResult */
        static java.nio.file.FileVisitResult toResult(com.elsatia.util.FileVisitResult result)
        {
            // Indexed by ordinal, so the order of com.elsatia.util.FileVisitResult must stay matched
            // to buildResultMap.
            return RESULTS[result.ordinal()];
        }

        /** Builds the java.nio.file.FileVisitResult lookup by index of com.elsatia.util.FileVisitResult ordinal */
        private static java.nio.file.FileVisitResult[] buildResultMap()
        {
            // Sized by the java.nio enum, so the local enum must not have more constants than it.
            // Any constant left unmapped here would map to null.
            java.nio.file.FileVisitResult[] results =
                new java.nio.file.FileVisitResult[java.nio.file.FileVisitResult.values().length];
            results[com.elsatia.util.FileVisitResult.CONTINUE.ordinal()] =
                java.nio.file.FileVisitResult.CONTINUE;
            results[com.elsatia.util.FileVisitResult.SKIP_SIBLINGS.ordinal()] =
                java.nio.file.FileVisitResult.SKIP_SIBLINGS;
            results[com.elsatia.util.FileVisitResult.SKIP_SUBTREE.ordinal()] =
                java.nio.file.FileVisitResult.SKIP_SUBTREE;
            results[com.elsatia.util.FileVisitResult.TERMINATE.ordinal()] =
                java.nio.file.FileVisitResult.TERMINATE;
            return results;
        }
    }
}
