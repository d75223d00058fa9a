package com.elsatia.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class IOUtil
{
    /** Closes the given closeable objects and suppresses any exceptions */
    public static void closeQuietly(Closeable... closeables)
    {
        // A null array is ignored, and null elements are skipped in doCloseQuietly.
        if (closeables == null) {
            return;
        }

        for (Closeable c : closeables) {
            doCloseQuietly(c);
        }
    }

    /** Closes the given closeable objects and suppresses any exceptions */
    public static void closeQuietly(Iterable<? extends Closeable> closeables)
    {
        if (closeables == null) {
            return;
        }

        for (Closeable c : closeables) {
            doCloseQuietly(c);
        }
    }

    /** Closes the given closeable object and suppresses any exceptions */
    private static void doCloseQuietly(Closeable c)
    {
        try {
            if (c != null) {
                // Only IOException is suppressed, so a RuntimeException stops the remaining
                // closes.
                c.close();
            }
        }
        catch (IOException e) {
            // suppress exception
        }
    }

    /** Extracts a zip file to an output directory. */
    public static void extractZip(File zipFile, File destDirectory) throws IOException
    {
        extractZip(zipFile, destDirectory, false, ZipUnarchiver.RestrictedMode.NONE);
    }

    /** Extracts a zip file to an output directory. */
    public static void extractZip(File zipFile, File destDirectory, boolean doSync) throws IOException
    {
        extractZip(zipFile, destDirectory, doSync, ZipUnarchiver.RestrictedMode.NONE);
    }

    /** Extracts a zip file to an output directory. */
    public static void extractZip(File zipFile, File destDirectory, boolean doSync,
        ZipUnarchiver.RestrictedMode restrictedMode) throws IOException
    {
        // Modification times from the archive are never applied.
        new ZipUnarchiver().setOutputDirectory(destDirectory).setSync(doSync).setIncludeModTime(false).setRestrictedMode(restrictedMode).extract(zipFile);
    }

    /** Extracts a zip file to an output directory. */
    public static void extractRestrictedZip(File zipFile, File destDirectory) throws IOException
    {
        // Uses setRestricted(true) rather than a RestrictedMode, and never syncs.
        new ZipUnarchiver().setOutputDirectory(destDirectory).setIncludeModTime(false).setRestricted(true).extract(
            zipFile);
    }

    /** Extracts a zip input stream to an output directory. */
    public static void extractZip(ZipInputStream zis, File destDirectory) throws IOException
    {
        extractZip(zis, destDirectory, false);
    }

    /** Extracts a zip input stream to an output directory. */
    public static void extractZip(ZipInputStream zis, File destDirectory, boolean doSync) throws IOException
    {
        // Also skips modification times, as the File variants do.
        new ZipUnarchiver().setOutputDirectory(destDirectory).setSync(doSync).setIncludeModTime(false).extract(zis);
    }
}
