/*
 * Stand-in for the installer host's com.install4j.runtime.installer.platform.unix.SudoExecution:
 * runs a command with sudo and waits for it.
 */
package com.install4j.runtime.installer.platform.unix;

import java.io.IOException;

public class SudoExecution {

    private SudoExecution() {
    }

    /**
     * Runs the command through sudo, its output going to this process's output, and waits for it
     * to end.
     *
     * @return the command's exit code
     */
    public static int executeAndWait(String[] command) throws IOException {
        String[] sudoCommand = new String[command.length + 1];
        sudoCommand[0] = "sudo";
        System.arraycopy(command, 0, sudoCommand, 1, command.length);
        Process process = new ProcessBuilder(sudoCommand).inheritIO().start();
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + command[0]);
        }
    }
}
