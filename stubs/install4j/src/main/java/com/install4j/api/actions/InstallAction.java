/*
 * Stand-in for the installer host's com.install4j.api.actions.InstallAction: an action the
 * installer runs in order, and rolls back when a later step fails or the user cancels.
 */
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public interface InstallAction {

    /**
     * @return false if the action failed
     */
    boolean install(InstallerContext context) throws UserCanceledException;

    void rollback(InstallerContext context);
}
