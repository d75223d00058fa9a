package com.elsatia.examples;

import com.elsatia.install.AccountKeystoreAction;
import com.elsatia.install.AccountListAction;
import com.elsatia.install.ContainerDownloadAction;
import com.elsatia.install.ContainerIdAction;
import com.elsatia.install.CreateAccountDirectoriesAction;
import com.elsatia.install.EncryptProxyPasswordAction;
import com.elsatia.install.InstallConstants;
import com.elsatia.install.InstallServiceAction;
import com.elsatia.install.MoleculeAccountKeystoreAction;
import com.elsatia.install.MoleculeAccountListAction;
import com.elsatia.install.MoleculeDownloadAction;
import com.elsatia.install.MoleculeIdAction;
import com.elsatia.install.MoleculeInstallServiceAction;
import com.elsatia.install.SetAccountIdAction;
import com.install4j.api.actions.InstallAction;
import com.install4j.runtime.installer.context.InstallerContextImpl;
import com.install4j.runtime.installer.context.UninstallerContextImpl;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.installer.helper.fileinst.FileInstaller;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs the installer's actions in the installer's order against the platform stand-in, once for an
 * Atom and once for a Molecule, doing only the installer host's part: a context, the values of the
 * scripts 13-17 and 23, the user's entries on the forms, and the launcher the service is made of.
 * Each product is installed into its own folder under a temporary folder, which is removed at the
 * end; the service is uninstalled again, as the uninstaller does.
 *
 * Argument: the platform's address, such as http://127.0.0.1:8765; a user part
 * (http://bob:bob-password@127.0.0.1:8765) signs in as that user instead of alice.
 */
public class InstallerExample {

	/** The build number of the example: the stand-in's update folder holds its update files. */
	private static final String BUILD_NUMBER = "1";

	public static void main(String[] args) throws Exception {
		URI uri = new URI(args.length > 0 ? args[0] : "http://127.0.0.1:8765");
		String[] credentials = uri.getUserInfo() != null ? uri.getUserInfo().split(":", 2) : new String[] {"alice", "alice-password"};
		String platformURL = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
		File root = Files.createTempDirectory("installer-example").toFile();
		try {
			install(new File(root, "atom"), platformURL, credentials, new AccountListAction(), new ContainerIdAction(),
					new AccountKeystoreAction(), new ContainerDownloadAction(), new InstallServiceAction());
			install(new File(root, "molecule"), platformURL, credentials, new MoleculeAccountListAction(), new MoleculeIdAction(),
					new MoleculeAccountKeystoreAction(), new MoleculeDownloadAction(), new MoleculeInstallServiceAction());
		} finally {
			delete(root.toPath());
		}
	}

	private static void install(File installDir, String platformURL, String[] credentials, AccountListAction accountList,
			ContainerIdAction containerId, AccountKeystoreAction keystores, ContainerDownloadAction download,
			InstallServiceAction service) throws Exception {
		System.out.println();
		System.out.println("=== " + installDir.getName() + ", installed into " + installDir);
		InstallerContextImpl context = new InstallerContextImpl(installDir);
		context.setVariable(InstallConstants.BUILD_NUMBER, BUILD_NUMBER);
		context.setVariable("version", BUILD_NUMBER);
		System.out.println("script 13, Windows: " + script(13, context));
		System.out.println("script 14, platform: " + script(14, context) + " (the example uses " + platformURL + ")");
		context.setVariable(InstallConstants.PLATFORM_URL, platformURL);
		context.setVariable("keystoreFilename", script(15, context));
		context.setVariable("truststoreFilename", script(16, context));
		context.setVariable("atomName", script(17, context));
		context.setVariable(InstallConstants.EFFECTIVE_BUILD_NUMBER, script(23, context));
		// the sign-in form and the proxy form
		context.setVariable("username", credentials[0]);
		context.setVariable("password", credentials[1]);
		context.setVariable("proxyPassword", "proxy-secret");

		if (!run(accountList, context, "accountIds", "accountNames")) {
			return;
		}
		// the account screen: the user takes the first account
		context.setVariable("selectedAccountIndex", 0);
		if (!run(new SetAccountIdAction(), context, "accountId")
				|| !run(containerId, context, "cid")
				|| !run(keystores, context)
				|| !run(new CreateAccountDirectoriesAction(), context)
				|| !run(new EncryptProxyPasswordAction(), context, InstallConstants.PROXY_PASSWORD_ENCRYPTED, InstallConstants.PROXY_PASSWORD)
				|| !run(download, context, InstallConstants.UPDATE_FILE_LOCATION)) {
			return;
		}

		// The host installs the launcher before the service action: here a script that notes its calls.
		File launcher = new File(installDir, "bin/launcher");
		launcher.getParentFile().mkdirs();
		Files.write(launcher.toPath(), "#!/bin/sh\necho \"launcher $1\" >> \"$(dirname \"$0\")/../service.log\"\n".getBytes(StandardCharsets.UTF_8));
		launcher.setExecutable(true);
		context.addLauncher("launcher", "bin/launcher");
		service.setLauncherId("launcher");
		try {
			run(service, context);
			System.out.println("  " + service.getPersistentProperties());
		} finally {
			// the uninstaller's part: the action stops the service, then the registered files (the init script link) go
			System.out.println("uninstall " + service.getClass().getSimpleName() + ": " + service.uninstall(new UninstallerContextImpl(installDir)));
			FileInstaller.getInstance().removeUninstallFiles();
		}
		File log = new File(installDir, "service.log");
		System.out.print(log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
		try (Stream<Path> files = Files.walk(installDir.toPath())) {
			files.filter(Files::isRegularFile).forEach(f -> System.out.println("  file " + installDir.toPath().relativize(f)));
		}
	}

	/** Runs the action as the host does and prints its result and the variables it set. */
	private static boolean run(InstallAction action, InstallerContextImpl context, String... variables) throws Exception {
		boolean result = action.install(context);
		System.out.println("--- " + action.getClass().getSimpleName() + ": " + (result ? "done" : "FAILED"));
		for (String variable : variables) {
			System.out.println("  " + variable + " = " + context.getVariable(variable));
		}
		return result;
	}

	/** The installer's scripts are compiled into the default package; the host loads them by name. */
	private static Object script(int number, InstallerContextImpl context) throws Exception {
		Script script = (Script) Class.forName("I4jScript_Internal_" + number).getDeclaredConstructor().newInstance();
		return script.run(context, null);
	}

	private static void delete(Path root) throws IOException {
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		}
	}
}
