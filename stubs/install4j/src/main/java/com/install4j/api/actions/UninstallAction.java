/*
 * Stand-in for the installer host's com.install4j.api.actions.UninstallAction: an action the
 * uninstaller runs.
 */
package com.install4j.api.actions;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public interface UninstallAction {

    /**
     * @return false if the action failed
     */
    boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
