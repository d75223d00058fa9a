/*
 * Stand-in for the installer host's com.install4j.api.context.Context: what the installer and the
 * uninstaller both offer to actions and scripts.
 */
package com.install4j.api.context;

import java.io.File;

public interface Context {

    /**
     * @return the value of the installer variable, or null if it is not set
     */
    Object getVariable(String name);

    void setVariable(String name, Object value);

    /**
     * @return true if the installer runs without user interaction (-q)
     */
    boolean isUnattended();

    ProgressInterface getProgressInterface();

    File getInstallationDirectory();

    /**
     * @return the file at the given path relative to the installation directory
     */
    File getDestinationFile(String relativePath);
}
