/*
 * Gives a file stream mark and reset by saving the channel position in mark and seeking back to it
 * in reset. A failure reading the position is stored, because mark cannot throw, and the next
 * reset rethrows it.
 */
package com.elsatia.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Supports mark and reset on a FileInputStream by saving the position of the channel in
 * the mark method and restoring it in reset.
 */
public class MarkableFileInputStream extends FileInputStream {

    private long markPosition;
    private IOException markException;

    public MarkableFileInputStream(final File file) throws FileNotFoundException {
        super(file);

    }

    public MarkableFileInputStream(final String pathname) throws FileNotFoundException {
        super(pathname);
    }

    public MarkableFileInputStream(final FileDescriptor fdObj) {
        super(fdObj);
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            // Cleared first, so an earlier failed mark does not block reset after a later
            // successful one.
            markException = null;
            markPosition = getChannel().position();
        } catch (IOException e) {
            markException = e;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markException != null) {
            throw markException;
        }
        // The read limit is ignored. Reset without any prior mark seeks to position 0.
        getChannel().position(markPosition);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

};
