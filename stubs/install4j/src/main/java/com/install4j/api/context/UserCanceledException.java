/*
 * Stand-in for the installer host's com.install4j.api.context.UserCanceledException: thrown when
 * the user cancels the installation.
 */
package com.install4j.api.context;

public class UserCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserCanceledException() {
    }
}
