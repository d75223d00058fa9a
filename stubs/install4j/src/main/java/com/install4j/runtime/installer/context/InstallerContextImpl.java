/*
 * Stand-in for the installer host's installer context: an AbstractContext that also knows the
 * launchers being installed.
 */
package com.install4j.runtime.installer.context;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InstallerContextImpl extends AbstractContext implements InstallerContext {

    private final List<LauncherSetup> launchers = new ArrayList<LauncherSetup>();

    public InstallerContextImpl(File installationDirectory) {
        super(installationDirectory);
    }

    public Collection<LauncherSetup> getLaunchers() {
        return launchers;
    }

    /**
     * Adds a launcher with the given name, whose file lies at relativeFileName under the
     * installation directory.
     */
    public void addLauncher(final String name, final String relativeFileName) {
        launchers.add(new LauncherSetup() {
            public String getName() {
                return name;
            }

            public String getRelativeFileName() {
                return relativeFileName;
            }
        });
    }
}
