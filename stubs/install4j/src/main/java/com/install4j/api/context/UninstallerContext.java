/*
 * Stand-in for the installer host's com.install4j.api.context.UninstallerContext: the context
 * handed to uninstall actions and uninstaller scripts.
 */
package com.install4j.api.context;

public interface UninstallerContext extends Context {
}
