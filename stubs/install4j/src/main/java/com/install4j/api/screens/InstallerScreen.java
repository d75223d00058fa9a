/*
 * Stand-in for the installer host's com.install4j.api.screens.InstallerScreen: an installer screen,
 * handed to screen scripts.
 */
package com.install4j.api.screens;

public interface InstallerScreen {
}
