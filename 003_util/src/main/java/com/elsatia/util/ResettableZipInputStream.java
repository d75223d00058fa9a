/*
 * Exposes one zip entry as an InputStream that can be read again from its start. The entry's
 * stream is opened lazily by getIn on first use. reset closes that stream so the next read reopens
 * the entry at its beginning, and mark is accepted only before any read. close shuts both the
 * entry stream and the ZipFile, so this object owns whichever zip file it was given.
 */
package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class to return an InputStream from a ZipEntry which can be reset / re-read (as long as the backing zip file
 * is non-null).
 */
public class ResettableZipInputStream extends InputStream
{
    private final ZipFile _zipFile;
    private final ZipEntry _entry;
    /**
     * Null before the first read and after reset or close; while set, it is the single open stream
     * for the entry.
     */
    private InputStream _in;

    public ResettableZipInputStream(File file, String entryName) throws IOException
    {
        this(file, new ZipFile(file), entryName);
    }

    public ResettableZipInputStream(ZipFile zipFile, String entryName) throws FileNotFoundException
    {
        this(null, zipFile, entryName);
    }

    private ResettableZipInputStream(File file, ZipFile zipFile, String entryName) throws FileNotFoundException
    {
        // getEntry runs before any field is assigned, so a missing entry fails construction with
        // FileNotFoundException.
        this(zipFile, getEntry(file, zipFile, entryName));
    }

    public ResettableZipInputStream(ZipFile zipFile, ZipEntry entry)
    {
        _zipFile = zipFile;
        _entry = entry;
    }

    private InputStream getIn() throws IOException
    {
        if (_in == null)
        {
            _in = _zipFile.getInputStream(_entry);
        }

        return _in;
    }

    @Override
    public int read() throws IOException
    {
        return getIn().read();
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return getIn().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    {
        return getIn().skip(n);
    }

    @Override
    public int available() throws IOException
    {
        return getIn().available();
    }

    @Override
    public void close() throws IOException
    {
        if (_in != null)
        {
            _in.close();
            _in = null;
        }
        // This also closes a ZipFile the caller passed in, so other users of that same ZipFile can
        // no longer read from it.
        _zipFile.close();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        if (_in != null)
        {
            // The mark is always at position zero because reset always rewinds to the start;
            // readlimit is ignored.
            throw new UnsupportedOperationException("Can only mark at stream beginning");
        }
    }

    @Override
    public synchronized void reset() throws IOException
    {
        if (_in != null)
        {
            // After reading 10 bytes, a reset followed by read() returns the entry's first byte
            // again, because getIn reopens the entry.
            _in.close();
            _in = null;
        }
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    private static ZipEntry getEntry(File file, ZipFile zipFile, String entryName) throws FileNotFoundException
    {
        ZipEntry ze = zipFile.getEntry(entryName);
        if (ze == null)
        {
            String msg = "Entry '" + entryName + "' not found in zip file";

            if (file != null)
            {
                msg += " '" + file + "'";
                // only the File constructor passes the file, and it opened the zip itself
                IOUtil.closeQuietly(zipFile);
            }

            throw new FileNotFoundException(msg);
        }

        return ze;
    }
}
