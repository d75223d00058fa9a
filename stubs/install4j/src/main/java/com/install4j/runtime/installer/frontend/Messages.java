/*
 * Stand-in for the installer host's com.install4j.runtime.installer.frontend.Messages: the
 * installer's message texts, read from messages.properties beside this class.
 */
package com.install4j.runtime.installer.frontend;

import java.util.ResourceBundle;

public class Messages {

    private Messages() {
    }

    public static ResourceBundle getMessages() {
        return ResourceBundle.getBundle("com.install4j.runtime.installer.frontend.messages");
    }
}
