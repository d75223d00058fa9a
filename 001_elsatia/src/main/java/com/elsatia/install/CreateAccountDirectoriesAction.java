/*
 * Creates a fixed set of working directories for one account under the installation directory's
 * accounts folder. install calls createDirectory once for each name constant. Each call builds the
 * account path from the accountId variable, which SetAccountIdAction fills for interactive
 * installs. Uninstall leaves the directories in place and returns true.
 */
package com.elsatia.install;

import com.elsatia.util.FileUtil;
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

/**
 * Action used to create an accounts/account_ID directory hierarchy on the file system.
 * 
 */
public class CreateAccountDirectoriesAction extends BaseInstallAction {

	/**
	 * This is the top folder; each account gets its own subfolder below it, named by accountId.
	 */
	private static final String BASE_DIR = "accounts";

	private static final String DEFAULT_CONF_DIRECTORY = "conf";
	private static final String DEFAULT_DATA_DIRECTORY = "data";
	private static final String DEFAULT_PROCESS_DIRECTORY = "process";
	private static final String DEFAULT_EXECUTION_DIRECTORY = "execution";
	private static final String MANUAL_DEPLOY_DIRECTORY = "processes";
	private static final String DEFAULT_COMPONENT_DIRECTORY = "component";
	private static final String DEFAULT_TMP_DIRECTORY = "tmp";
	private static final String DEFAULT_WORK_DIRECTORY = "work";
	private static final String DEFAULT_MESSAGE_DIRECTORY = "message";

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		Util.logInfo(this, "creating directories");

		createDirectory(context, DEFAULT_CONF_DIRECTORY);
		createDirectory(context, DEFAULT_DATA_DIRECTORY);
		createDirectory(context, DEFAULT_PROCESS_DIRECTORY);
		createDirectory(context, DEFAULT_EXECUTION_DIRECTORY);
		createDirectory(context, MANUAL_DEPLOY_DIRECTORY);
		createDirectory(context, DEFAULT_COMPONENT_DIRECTORY);
		createDirectory(context, DEFAULT_TMP_DIRECTORY);
		createDirectory(context, DEFAULT_WORK_DIRECTORY);
		createDirectory(context, DEFAULT_MESSAGE_DIRECTORY);
		// Success is reported regardless, because the result of mkdirs is not checked.
		return true;
	}
	
	private void createDirectory(Context context, String directoryName) {
		// The relative path joins accounts, the accountId and the directory name through
		// makePathString, and it is resolved against the installation directory.
		File dir = new File(context.getInstallationDirectory(),
				FileUtil.makePathString(BASE_DIR, (String) context.getVariable("accountId"), directoryName));

		Util.logInfo(this, dir.getAbsolutePath());

		// mkdirs also creates missing parents, so the first call creates accounts and the account
		// folder, and existing directories are left as they are.
		dir.mkdirs();
	}

	@Override
	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return true;
	}
}
