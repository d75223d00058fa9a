/*
 * Installs a chosen launcher as an operating system service and removes it again. install looks
 * for the launcher whose name equals launcherId and records its path and the service name in
 * persistentProperties. It then branches by platform. On Windows it runs the launcher with
 * /install-auto and then /start. On macOS it builds and moves a StartupItem. On other systems it
 * links an /etc/init.d script and starts the service. uninstall and rollback read the recorded
 * properties back and run the matching stop step. The serviceName field is shared with the
 * platform helpers, so install or doUninstallation must set it before any helper runs.
 */
package com.elsatia.install;

import com.elsatia.util.StringUtil;
import com.install4j.api.actions.AutoUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.frontend.Messages;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.fileinst.FileInstaller;
import com.install4j.runtime.installer.platform.unix.SudoExecution;
import com.install4j.runtime.installer.platform.unix.UnixFileSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Properties;

public class InstallServiceAction extends BaseInstallAction implements AutoUninstallAction {
    /**
     * Holds servicePath and serviceName between install and uninstall; the setter lets the caller
     * supply the holder used for persistence.
     */
    private Properties persistentProperties = new Properties();
    private String serviceName;
    private String launcherId;

    /**
     * Subclasses change only the prefix; for example atomName Main gives "Atom - Main".
     */
    protected String getServiceName(InstallerContext installerContext) {
        return "Atom - " + (String) installerContext.getVariable("atomName");
    }

    public boolean install(InstallerContext context) throws UserCanceledException {
        serviceName = getServiceName(context);
        ProgressInterface progress = context.getProgressInterface();
        progress.setDetailMessage("");
        LauncherSetup launcher = null;
        // The loop does not stop at a match, so if several launchers share the name the last one
        // is used.
        for (Object o : context.getLaunchers()) {
            LauncherSetup test = (LauncherSetup) o;
            if (test.getName().equals(launcherId)) {
                launcher = test;
            }
        }

        // Without a matching launcher, install returns false before any property is recorded.
        if (launcher == null) {
            return false;
        } else {
            // The launcher's relative file name is resolved against the installation destination.
            File file = context.getDestinationFile(launcher.getRelativeFileName());
            if (file.exists()) {
                Properties properties = getPersistentProperties();
                properties.setProperty("servicePath", file.getAbsolutePath());
                properties.setProperty("serviceName", serviceName);
                try {
                    if (InstallerUtil.isWindows()) {
                        installWindows(file);
                    } else if (InstallerUtil.isMacOS()) {
                        installMacos(context, file);
                    } else {
                        installUnix(file);
                    }
                    // An IOException from any platform step is logged and makes install return
                    // false, although the properties have already been recorded.
                    return true;
                } catch (IOException e) {
                    logException(this, e);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Rollback reuses the uninstall path, which works from the properties recorded by install.
     */
    public void rollback(InstallerContext context) {
        doUninstallation(context);
    }

    public boolean uninstall(UninstallerContext context) {
        return doUninstallation(context);
    }

    private boolean doUninstallation(Context context) {
		Properties properties = getPersistentProperties();
		String servicePath = properties.getProperty("servicePath");

		// The name is reloaded from the recorded properties so the platform helpers use the name
		// chosen at install time.
		serviceName = properties.getProperty("serviceName");

        
        // An empty name means install never recorded a service, so there is nothing to remove and
        // the result is success.
        if (StringUtil.isEmpty(serviceName)) {
            return true;
        }

        File file = new File(servicePath);
        // A missing launcher file returns false; an IOException while removing is shown as a
        // failure but still returns true.
        if (file.exists()) {
            try {
                if (InstallerUtil.isWindows()) {
                    uninstallWindows(file);
                } else if (InstallerUtil.isMacOS()) {
                    uninstallMacos(file);
                } else {
                    uninstallUnix(file);
                }
            } catch (IOException e) {
                ProgressInterface progress = context.getProgressInterface();
                progress.showFailure(MessageFormat.format(Messages.getMessages().getString("ErrorUninstallService"), file.getName()));
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    public void installUnix(File file) throws IOException {
        // All whitespace is removed from the script name, so "Atom - Main" becomes
        // /etc/init.d/Atom-Main.
        File initScript = new File("/etc/init.d", serviceName.replaceAll("\\s", ""));
        UnixFileSystem.createLink(file.getAbsolutePath(), initScript);
        // Registering the link lets the uninstaller delete it together with the installed files.
        FileInstaller.getInstance().registerUninstallFile(initScript);

        // The working directory is the launcher's grandparent, for example the install root when
        // the launcher sits in a bin folder, and the call blocks until start finishes.
        Process process = Runtime.getRuntime().exec(new String[]{file.getAbsolutePath(), "start"}, null, file.getParentFile().getParentFile());
        try {
        	process.waitFor();
        } catch (InterruptedException e) {
        	// interruption of the wait is ignored
		}
    }

    public void uninstallUnix(File file) throws IOException {

        // Only the stop command runs here; the init.d link is removed through its uninstall
        // registration.
        Process process = Runtime.getRuntime().exec(new String[]{file.getAbsolutePath(), "stop"}, null, file.getParentFile().getParentFile());
        try {
        	process.waitFor();
        } catch (InterruptedException e) {
        	// interruption of the wait is ignored
		}
    }

    private void uninstallWindows(File file) throws IOException {
        String path = file.getAbsolutePath();
        // The name is split on single spaces into separate arguments, so "Atom - Main" gives
        // launcher, /uninstall, Atom, -, Main.
        String[] nameParts = serviceName.split(" ");

        String[] arguments = new String[nameParts.length + 2];
        arguments[0] = path;
        arguments[1] = "/uninstall";
        System.arraycopy(nameParts, 0, arguments, 2, nameParts.length);

        // This process is not waited for, unlike the install and start calls.
        Runtime.getRuntime().exec(arguments);
    }

    private void installWindows(File file) throws IOException {
        // On Windows 9x nothing is registered and install still reports success.
        if (InstallerUtil.isWindows9X()) {
            return;
        }
        String path = file.getAbsolutePath();
        String[] nameParts = serviceName.split(" ");
        String[] arguments = new String[nameParts.length + 2];
        arguments[0] = path;
        arguments[1] = "/install-auto";
        System.arraycopy(nameParts, 0, arguments, 2, nameParts.length);

        Process process = Runtime.getRuntime().exec(arguments);
        try{
        	process.waitFor();
        } catch (InterruptedException e) {
        	// interruption of the wait is ignored
		}
        
        // The same array is reused with only the switch replaced, so /start gets the same name
        // arguments, and it runs only after the install call has finished.
        arguments[1] = "/start";

        process = Runtime.getRuntime().exec(arguments);
        try{
        	process.waitFor();
        } catch (InterruptedException e) {
        	// interruption of the wait is ignored
		}     
    }


    private void uninstallMacos(File file) throws IOException {

        // The launcher is run through /bin/sh with stop before its startup item is removed.
        Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", file.getAbsolutePath(), "stop"});
        try {
        	process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String dirName = serviceName;

        // Without a name there is no item directory to remove.
        if (dirName == null) {
            return;
        }

        // Removes the startup item that install created under the service name. A blank name is
        // skipped so that /Library/StartupItems itself is never removed.
        if (dirName.trim().length() > 0) {
            File itemDir = new File("/Library/StartupItems", dirName);
            SudoExecution.executeAndWait(new String[]{"rm", "-R", itemDir.getAbsolutePath()});
        }
    }

    private void installMacos(InstallerContext context, File file) throws IOException {
        installStartupItem(context, file, serviceName);
    }

    private static void installStartupItem(Context context, File file, String name) throws IOException {
        if (file.exists()) {
            // The item is first staged under the .install4j folder of the destination, in a
            // directory named after the service.
            File itemDir = new File(context.getDestinationFile(".install4j"), name);
            itemDir.mkdirs();

            File scriptFile = new File(itemDir, name);

            PrintWriter writer;
            
			writer = new PrintWriter(new FileWriter(scriptFile));
            writer.println("#! /bin/sh");
            // The wrapper script forwards all of its arguments to the launcher.
            writer.println(file.getAbsolutePath() + " $@");
            writer.close();
            // The wrapper must be executable for the startup item to run it.
            UnixFileSystem.setMode(0755, scriptFile);

            File plistFile = new File(itemDir, "StartupParameters.plist");
            writer = new PrintWriter(new FileWriter(plistFile));
            writer.println("{");
            writer.println("  Description     = \"" + name + "\";");
            writer.println("  Provides        = (\"" + name + "\");");
            writer.println("  Requires        = ();");
            writer.println("  OrderPreference = \"Late\";");
            writer.println("}");
            writer.close();

            File installedItem = new File("/Library/StartupItems", name);

            // The results of these calls are not checked; together they make sure the parent
            // folder exists and remove any earlier item with the same name before the move, so a
            // reinstall replaces the old item.
            SudoExecution.executeAndWait(new String[]{"mkdir", new File("/Library/StartupItems").getAbsolutePath()});
            SudoExecution.executeAndWait(new String[]{"rm", "-R", installedItem.getAbsolutePath()});
            SudoExecution.executeAndWait(new String[]{"mv", itemDir.getAbsolutePath(), installedItem.getAbsolutePath()});

            // The item is given to root:wheel after it has been moved into place.
            SudoExecution.executeAndWait(new String[]{"chown", "-R", "root:wheel", installedItem.getAbsolutePath()});

            // The service is started directly through the launcher rather than through the startup
            // item.
            Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", file.getAbsolutePath(), "start"});
            try {
            	process.waitFor();
            } catch (InterruptedException e) {
				// interruption of the wait is ignored
			}
        }
    }

    /**
     * @return The name of the launcher that is installed as a service.
     */
    public String getLauncherId() {
        return launcherId;
    }

    /**
     * Sets the name of the launcher that is installed as a service.
     *
     * @param launcherId the name of the launcher for the atom container executable.
     */
    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    public Properties getPersistentProperties() {
        return persistentProperties;
    }

    /**
     * Sets properties holder used for persistence of variables between install/uninstall.
     * @param persistentProperties Properties object to use for persisting install/uninstall variables
     */
    public void setPersistentProperties(Properties persistentProperties) {
        this.persistentProperties = persistentProperties;
    }
}
