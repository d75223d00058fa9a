/*
 * Stand-in for the installer host's com.install4j.runtime.installer.helper.fileinst.FileInstaller:
 * keeps the files that the uninstaller removes.
 */
package com.install4j.runtime.installer.helper.fileinst;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInstaller {

    private static final FileInstaller INSTANCE = new FileInstaller();

    private final List<File> uninstallFiles = new ArrayList<File>();

    public static FileInstaller getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a file made during installation, for removal at uninstall.
     */
    public synchronized void registerUninstallFile(File file) {
        uninstallFiles.add(file);
    }

    /**
     * The uninstaller's step: removes the registered files, last registered first, and forgets
     * them. A file that cannot be deleted is reported on stderr.
     */
    public synchronized void removeUninstallFiles() {
        for (int i = uninstallFiles.size() - 1; i >= 0; i--) {
            File file = uninstallFiles.get(i);
            if (!file.delete() && (file.exists() || isLink(file))) {
                System.err.println("Could not remove " + file);
            }
        }
        uninstallFiles.clear();
    }

    private static boolean isLink(File file) {
        return java.nio.file.Files.isSymbolicLink(file.toPath());
    }
}
