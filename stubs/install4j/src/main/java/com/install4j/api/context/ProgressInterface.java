/*
 * Stand-in for the installer host's com.install4j.api.context.ProgressInterface: the progress
 * display of the installer.
 */
package com.install4j.api.context;

public interface ProgressInterface {

    void setStatusMessage(String message);

    void setDetailMessage(String message);

    void setPercentCompleted(int percent);

    void setIndeterminateProgress(boolean indeterminate);

    void showFailure(String message);
}
