package com.elsatia.util;

import java.io.IOException;

/**
 * Visitor for file and directory traversal events (subset).
 */
public interface FileVisitor<T>
{
    /** Invoked after a directory and all its descendants have been visited */
    FileVisitResult postVisitDirectory(T dir) throws IOException;

    /** Invoked before visiting a directory */
    FileVisitResult preVisitDirectory(T dir) throws IOException;

    /** Invoked for a file in a directory */
    FileVisitResult visitFile(T file) throws IOException;
}
