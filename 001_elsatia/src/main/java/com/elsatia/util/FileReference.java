package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Represents an object that can be used to reference a single file in the file system. This may reference
 * a regular file, or an individual zip file entry embedded within a zip file. Since references are objects
 * that are not tied to specific encoding methods (as in String path names), they are more generally usable
 * so that a file can be used in the same way no matter if it is found in the filesystem or in a zip file.
 * <p>
 * For example, a reference to the zip file "foo.zip" may be retrieved, as well as a reference to file "subdir/bar.txt"
 * inside foo.zip. The data can be accessed independent of where in the filesystem each file is found.
 */
public abstract class FileReference
{
    public static final String ZIP_SUFFIX = ".zip";

    public abstract InputStream openInputStream()
            throws IOException;

    public abstract boolean isReadableFile();

    public abstract long getLength();

    public abstract long getLastModified();


    public abstract File toFile();

    @Override
    public String toString()
    {
        // ZipEntry's toFile shows the virtual path the entry stands for, not the zip's own path.
        return getClass().getSimpleName() + ":" + toFile().getPath();
    }

    //////////////// static factory methods

    /**
     * Attempts to retrieve a reference to an existing file, checking the physical file system
     * and zip files along the path hierarchy. If file is not found, an exception is thrown.
     * @param file
     * @return FileReference for the existing file
     * @throws FileNotFoundException thrown if a reference to the file cannot be found
     */
    public static FileReference getExistingReference(File file)
            throws FileNotFoundException
    {
        // easy case - check if actually existing file
        if (FileUtil.isReadableFile(file)) { return new Simple(file); }

        // For "/d/foo/sub/bar.txt" the search tries /d/foo/sub.zip for "bar.txt", then /d/foo.zip
        // for "sub/bar.txt", then /d.zip for "foo/sub/bar.txt".
        final File origFile = file;
        file = file.getAbsoluteFile();
        String entryName = file.getName();
        file = file.getParentFile();
        // The root has no parent, so there is nowhere to look.
        if (file == null) // x:/ or /
        {
            throw new FileNotFoundException("Could not find file " + origFile);
        }

        while (true)
        {
            String name = file.getName();
            File parentFile = file.getParentFile(); // checking this has a parent is necessary to ensure
            // file name is followed by a "/". So relative names shouldn't be handled.
            if (parentFile == null)
            {
                // The search reached the top-most directory without finding a matching entry.
                throw new FileNotFoundException("Could not find file " + origFile);
            }
            File zf = new File(parentFile, name + ZIP_SUFFIX);
            if (FileUtil.isReadableFile(zf))
            {
                // An unreadable or broken zip gives null, and the search continues upward.
                java.util.zip.ZipEntry entry = getEntry(zf, entryName);

                // note that directories are not accessed like files - must access individual entries.
                if (entry != null && !entry.isDirectory())
                {
                    return new ZipEntry(zf, entry);
                }
            }
            file = parentFile; // will terminate at the top-most parent
            // Zip entry names always use '/', whatever the platform separator is.
            entryName = name + "/" + entryName; // include topmost entry
        }
    }

    /**
     * Returns null when the zip cannot be opened or has no such entry. Each call reopens and
     * closes the zip.
     */
    private static java.util.zip.ZipEntry getEntry(File zipFile, String entryName)
    {
        ZipFile zfile = null;
        try
        {
            zfile = new ZipFile(zipFile);
            return zfile.getEntry(entryName);
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (zfile != null)
            {
                try
                {
                    zfile.close();
                }
                catch (IOException e) { } // ignore
            }
        }
    }

    public static class Simple
            extends FileReference
    {
        private final File _file;

        public Simple(File file)
        {
            _file = file;
        }

        public File getFile()
        {
            return _file;
        }

        @Override
        public InputStream openInputStream()
                throws IOException
        {
            return new MarkableFileInputStream(getFile());
        }

        @Override
        public boolean isReadableFile()
        {
            return FileUtil.isReadableFile(getFile());
        }

        @Override
        public long getLength()
        {
            return getFile().length();
        }

        @Override
        public long getLastModified()
        {
            return getFile().lastModified();
        }

        @Override
        public File toFile()
        {
            return getFile();
        }
    }

    public static class ZipEntry
            extends FileReference
    {
        private final File _zipFile;
        private final String _entryName;
        // while not strictly thread safe to have cur entry changing, should be ok
        private volatile long _zipLastModified;
        /**
         * Cached entry, reloaded when the zip's modification time changes.
         */
        private java.util.zip.ZipEntry _curEntry;

        public ZipEntry(File zipFile, String entryName)
        {
            _zipFile = zipFile;
            _entryName = entryName;
        }

        public ZipEntry(File zipFile, java.util.zip.ZipEntry entry)
        {
            _zipFile = zipFile;
            _entryName = entry.getName();
            // The entry cache is still null, so the first getCurEntry looks the entry up anyway.
            _zipLastModified = _zipFile.lastModified();
        }

        public File getZipFile()
        {
            return _zipFile;
        }

        public String getEntryName()
        {
            return _entryName;
        }

        @Override
        public InputStream openInputStream()
                throws IOException
        {
            return new ResettableZipInputStream(getZipFile(), getEntryName());
        }

        @Override
        public boolean isReadableFile()
        {
            return FileUtil.isReadableFile(getZipFile()) && isReadableFileEntry();
        }

        private boolean isReadableFileEntry()
        {
            java.util.zip.ZipEntry entry = getCurEntry();
            return entry != null && !entry.isDirectory();
        }

        @Override
        public long getLength()
        {
            java.util.zip.ZipEntry entry = getCurEntry();
            // 0 when the entry is missing; ZipEntry.getSize returns -1 when the size is unknown.
            return entry != null ? entry.getSize() : 0;
        }

        @Override
        public long getLastModified()
        {
            java.util.zip.ZipEntry entry = getCurEntry();
            // ZipEntry.getTime returns -1 when the time is unknown; the zip file's own time is
            // used then.
            return entry != null && entry.getTime() > 0 ? entry.getTime()
                    : getZipFile().lastModified();
        }

        @Override
        public File toFile()
        {
            File zipFile = getZipFile();
            String zipName = zipFile.getName();
            // The zip's base name without ".zip" stands in for a directory, reversing the mapping
            // done in getExistingReference.
            if (zipName.endsWith(ZIP_SUFFIX))
            {
                zipName = zipName.substring(0, zipName.length() - ZIP_SUFFIX.length());
            }

            return FileUtil.makePath(zipFile.getParentFile(), zipName, getEntryName());
        }

        private java.util.zip.ZipEntry getCurEntry()
        {
            // File.lastModified returns 0 for a missing file, so a deleted zip also forces a
            // reload, which yields null.
            long newModTime = getZipFile().lastModified();
            if (_zipLastModified != newModTime || _curEntry == null)
            {
                _curEntry = getEntry(getZipFile(), getEntryName());
                _zipLastModified = newModTime;
            }
            return _curEntry;
        }
    }
}
