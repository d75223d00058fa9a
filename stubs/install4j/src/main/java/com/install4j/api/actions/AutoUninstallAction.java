/*
 * Stand-in for the installer host's com.install4j.api.actions.AutoUninstallAction: an install
 * action whose uninstall the uninstaller calls to undo what install did.
 */
package com.install4j.api.actions;

public interface AutoUninstallAction extends InstallAction, UninstallAction {
}
