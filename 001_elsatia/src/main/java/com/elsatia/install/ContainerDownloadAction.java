/*
 * Fetches a container update zip from the platform's update endpoint and checks it before later
 * steps may use it. executeInstall resolves the build number and downloads the md5 file first,
 * keeping its digest. It then downloads the zip into the installation directory, hashing the bytes
 * as they are written. Only a matching digest sets UPDATE_FILE_LOCATION; a mismatch deletes the
 * file, and any non-2xx reply goes to processError. Both requests use the tokenId and tokenSecret
 * left in the context by the sign-in, so this action must run after it.
 */
package com.elsatia.install;

import com.elsatia.util.FileUtil;
import com.elsatia.util.StreamUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.URLUtil;
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Action to download the container update file for the build number from the platform, check it
 * against its md5 file, and record its location in updateFileLocation.
 */
public class ContainerDownloadAction extends BaseInstallAction {

	/**
	 * Both name methods use this prefix, so the zip and its md5 file always pair up; e.g. build 7
	 * gives update-7.zip and update-7.zip.md5.
	 */
	public static final String UPDATE_FILE_PREFIX = "update-";

	private String message = "Downloading Atom Files";

	public String getMessage() {
		// replaceVariables expands installer variable references, so the message text may contain
		// ${installer:...} references.
		return replaceVariables(message);
	}

	protected String getUpdateFileName(String buildNumber) {
		return UPDATE_FILE_PREFIX + buildNumber + ".zip";
	}

	protected String getUpdateMD5FileName(String buildNumber) {
		return UPDATE_FILE_PREFIX + buildNumber + ".zip" + ".md5";
	}

	private boolean executeInstall(Context context) {
		ProgressInterface progressInterface = context.getProgressInterface();
		progressInterface.setStatusMessage(getMessage());
		progressInterface.setIndeterminateProgress(true);
		progressInterface.setPercentCompleted(0);

		// The effective build number may be a reference to the build number, such as
		// ${installer:containerBuildNumber}; without one the build number itself is used.
		String effectiveBuildNumber = (String) context.getVariable(InstallConstants.EFFECTIVE_BUILD_NUMBER);
		if (effectiveBuildNumber == null) {
			effectiveBuildNumber = "${installer:" + InstallConstants.BUILD_NUMBER + "}";
		}
		// With no effective build number set and BUILD_NUMBER set to 7, the fallback reference
		// resolves to 7.
		String buildNumber = replaceVariables(effectiveBuildNumber);
		String platformURL = (String) context.getVariable(InstallConstants.PLATFORM_URL);
		String tokenId = (String) context.getVariable("tokenId");
		String tokenSecret = (String) context.getVariable("tokenSecret");
		boolean success = false;
		try {
			// Checked before any request, so a blank build number never leads to a request for
			// update-.zip.md5.
			if (StringUtil.isBlank(buildNumber)) {
				Util.showErrorMessage("No container build number is set.");
			} else {
				HttpURLConnection c = processConnection(URLUtil.makeUrlString(platformURL, "update", getUpdateMD5FileName(buildNumber)), tokenId, tokenSecret, null, null);
				if (isSuccess(c)) {
					// An md5 file holds the hex digest, optionally followed by the file name.
					String expectedMD5 = readFully(c).trim().split("\\s+")[0];
					// Progress moves to 10 once the digest is known; the download itself reports
					// no progress.
					progressInterface.setPercentCompleted(10);

					String fileName = getUpdateFileName(buildNumber);
					c = processConnection(URLUtil.makeUrlString(platformURL, "update", fileName), tokenId, tokenSecret, null, null);
					if (isSuccess(c)) {
						// The zip is placed in the installation directory under its own name, and
						// this path is what UPDATE_FILE_LOCATION later holds.
						File updateFile = new File(context.getInstallationDirectory(), fileName);
						String actualMD5 = download(c, updateFile);
						// equalsIgnoreCase lets an upper-case digest in the md5 file match a
						// lower-case computed one, and the reverse.
						if (actualMD5.equalsIgnoreCase(expectedMD5)) {
							context.setVariable(InstallConstants.UPDATE_FILE_LOCATION, updateFile.getAbsolutePath());
							success = true;
						} else {
							// A damaged download is not left behind for a later step to pick up.
							updateFile.delete();
							Util.showErrorMessage(String.format("The downloaded file %s is damaged: its md5 is %s, expected %s.", fileName, actualMD5, expectedMD5));
						}
					} else {
						// A failed zip request shows the platform's reply and leaves success
						// false, so no location is recorded.
						processError(c);
					}
				} else {
					processError(c);
				}
			}
		} catch (Exception e) {
			logException(this, e);
			Util.showErrorMessage("Unable to download the update file: " + e.getMessage());
		}

		progressInterface.setPercentCompleted(100);
		progressInterface.setStatusMessage("");
		return success;
	}

	private static boolean isSuccess(HttpURLConnection c) throws Exception {
		int responseCode = c.getResponseCode();
		return responseCode >= 200 && responseCode < 300;
	}

	private static String readFully(HttpURLConnection c) throws Exception {
		InputStream inputStream = c.getInputStream();
		try {
			return StreamUtil.toString(inputStream, "UTF-8");
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Writes the reply to the file and returns the md5 of what was written, in hex.
	 */
	private static String download(HttpURLConnection c, File file) throws Exception {
		// The parent directory is made first, so the FileOutputStream below can create the file
		// even in a fresh installation directory.
		FileUtil.ensureParentDir(file);
		InputStream inputStream = c.getInputStream();
		try {
			OutputStream outputStream = new FileOutputStream(file);
			try {
				// The digest is computed over the bytes as they are copied, so the file is never
				// read back; both streams are closed by the finally blocks even if the copy
				// throws.
				return StringUtil.byte2hex(StreamUtil.copyWithMD5(inputStream, outputStream));
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

	public boolean install(InstallerContext context) throws UserCanceledException {
		return executeInstall(context);
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return true;
	}

}
