/*
 * Stand-in for the installer host's uninstaller context: an AbstractContext handed to uninstall
 * actions.
 */
package com.install4j.runtime.installer.context;

import com.install4j.api.context.UninstallerContext;

import java.io.File;

public class UninstallerContextImpl extends AbstractContext implements UninstallerContext {

    public UninstallerContextImpl(File installationDirectory) {
        super(installationDirectory);
    }
}
