/*
 * Stand-in for the installer host's running context: holds the installer variables in a map, the
 * installation directory and the unattended flag, and prints progress on stdout (failures on
 * stderr). The context made last is the running one, whose variables replaceVariables reads.
 */
package com.install4j.runtime.installer.context;

import com.install4j.api.context.Context;
import com.install4j.api.context.ProgressInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractContext implements Context {

    /**
     * Only ${installer:...} references are matched here; install4j also resolves other kinds, such
     * as ${compiler:...} and ${i18n:...}.
     */
    private static final Pattern VARIABLE_REFERENCE = Pattern.compile("\\$\\{installer:([^}]+)\\}");

    private static volatile Context current;

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final File installationDirectory;
    /**
     * Progress is printed to the console here, where install4j shows it on the installer's
     * progress screen.
     */
    private final ProgressInterface progressInterface = new ConsoleProgressInterface();
    private boolean unattended;

    protected AbstractContext(File installationDirectory) {
        this.installationDirectory = installationDirectory;
        current = this;
    }

    /**
     * @return the context made last, or null if there is none
     */
    public static Context getCurrent() {
        return current;
    }

    /**
     * Replaces each ${installer:NAME} in the text with the value of the context's variable NAME.
     * References to unset variables, and all references when there is no context, are left as they
     * are.
     */
    public static String replaceVariables(Context context, String text) {
        if (text == null || context == null) {
            return text;
        }
        Matcher matcher = VARIABLE_REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = context.getVariable(matcher.group(1));
            String replacement = value != null ? String.valueOf(value) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public boolean isUnattended() {
        return unattended;
    }

    /**
     * Unattended is what the installer's -q option sets; the default is false.
     */
    public void setUnattended(boolean unattended) {
        this.unattended = unattended;
    }

    public ProgressInterface getProgressInterface() {
        return progressInterface;
    }

    public File getInstallationDirectory() {
        return installationDirectory;
    }

    public File getDestinationFile(String relativePath) {
        return new File(installationDirectory, relativePath);
    }

    private static class ConsoleProgressInterface implements ProgressInterface {

        public void setStatusMessage(String message) {
            System.out.println("status: " + message);
        }

        public void setDetailMessage(String message) {
            System.out.println("detail: " + message);
        }

        public void setPercentCompleted(int percent) {
            System.out.println("progress: " + percent + "%");
        }

        public void setIndeterminateProgress(boolean indeterminate) {
            System.out.println("progress: " + (indeterminate ? "indeterminate" : "determinate"));
        }

        public void showFailure(String message) {
            System.err.println("FAILURE: " + message);
        }
    }
}
