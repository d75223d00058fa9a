package com.elsatia.util;

/** Result type for application of {@code FileVisitor} methods */
public enum FileVisitResult
{
    /**
     * Ordinals index the lookup array in FileUtil7, so keep the order in step.
     */
    CONTINUE,
    SKIP_SIBLINGS,
    SKIP_SUBTREE,
    TERMINATE;
}
