/*
 * Stand-in for the installer host's com.install4j.api.context.InstallerContext: the context handed
 * to install actions and installer scripts.
 */
package com.install4j.api.context;

import java.util.Collection;

public interface InstallerContext extends Context {

    Collection<LauncherSetup> getLaunchers();
}
