/*
 * Stand-in for the installer host's com.install4j.runtime.installer.platform.unix.UnixFileSystem:
 * symbolic links and file modes, done with java.nio.
 */
package com.install4j.runtime.installer.platform.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class UnixFileSystem {

    /** Owner, group and others, each read, write, execute: bit 8 down to bit 0. */
    private static final PosixFilePermission[] PERMISSIONS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE
    };

    private UnixFileSystem() {
    }

    /**
     * Creates a symbolic link at link that points to target.
     */
    public static void createLink(String target, File link) throws IOException {
        Files.createSymbolicLink(link.toPath(), Paths.get(target));
    }

    /**
     * Sets the permissions of the file from an octal mode such as 0755.
     */
    public static void setMode(int mode, File file) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if ((mode & (1 << (8 - i))) != 0) {
                permissions.add(PERMISSIONS[i]);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }
}
