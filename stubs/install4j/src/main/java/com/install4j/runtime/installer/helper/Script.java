/*
 * Stand-in for the installer host's com.install4j.runtime.installer.helper.Script: the base class
 * of the compiled user scripts (I4jScript_Internal_*). The host hands a script its arguments
 * (context first, then the action, screen or form objects) and reads the object it returns.
 */
package com.install4j.runtime.installer.helper;

public abstract class Script {

    /**
     * Runs the script on the given arguments, as the host does.
     *
     * @return the script's result; booleans come back as Boolean
     */
    public final Object run(Object... arguments) throws Exception {
        return evaluate(arguments);
    }

    protected abstract Object evaluate(Object[] objects) throws Exception;
}
