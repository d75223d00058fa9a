/*
 * Stand-in for the installer host's base class of install actions,
 * com.install4j.api.actions.AbstractInstallAction: an empty rollback, and replaceVariables, which
 * resolves ${installer:NAME} from the running context.
 */
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.context.AbstractContext;

public abstract class AbstractInstallAction implements InstallAction {

    public void rollback(InstallerContext context) {
    }

    /**
     * Replaces each ${installer:NAME} in the text with the value of the variable NAME of the
     * running context. References to unset variables are left as they are.
     */
    public String replaceVariables(String text) {
        return AbstractContext.replaceVariables(AbstractContext.getCurrent(), text);
    }
}
