/*
 * Stand-in for the installer host's com.install4j.api.context.LauncherSetup: a launcher the
 * installer installs.
 */
package com.install4j.api.context;

public interface LauncherSetup {

    String getName();

    /**
     * @return the launcher's file, relative to the installation directory
     */
    String getRelativeFileName();
}
