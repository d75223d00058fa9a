/*
 * Runs InstallServiceAction and MoleculeInstallServiceAction for real against /etc/init.d. The
 * tests are skipped unless the machine is neither Windows nor macOS and that directory is
 * writable. setUp writes a shell launcher that appends its first argument to service.log, so the
 * tests can see start and stop calls in order. Each expected link is registered through link
 * before the action runs, so tearDown deletes it even when an assertion fails midway. The
 * uninstall half builds a fresh action from the persistent properties alone.
 */
package com.elsatia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.runtime.installer.context.InstallerContextImpl;
import com.install4j.runtime.installer.context.UninstallerContextImpl;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.fileinst.FileInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installing the atom launcher as a Unix service (a link in /etc/init.d, started and stopped through the launcher)
 * and removing it again. The launcher is a script the test writes; every link made is removed afterwards.
 */
public class InstallServiceActionTest {

    private static final Path INIT_D = Paths.get("/etc/init.d");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * nanoTime makes the name unique per run, so a leftover link from an earlier run cannot
     * collide; the space checks that whitespace is dropped from the link name.
     */
    private final String atomName = "test " + System.nanoTime();
    private final List<Path> links = new ArrayList<Path>();
    private InstallerContextImpl context;

    @Before
    public void setUp() throws Exception {
        Assume.assumeTrue(!InstallerUtil.isWindows() && !InstallerUtil.isMacOS() && Files.isWritable(INIT_D));
        File launcher = new File(folder.newFolder("bin"), "atom");
        // The script appends to service.log in its working directory, and the assertions read that
        // file from the installation root, so the test expects the launcher to run there.
        Files.write(launcher.toPath(), "#!/bin/sh\necho \"$1\" >> service.log\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(launcher.setExecutable(true));
        context = new InstallerContextImpl(folder.getRoot());
        context.addLauncher("atom", "bin/atom");
        context.setVariable("atomName", atomName);
    }

    @After
    public void tearDown() throws Exception {
        for (Path link : links) {
            Files.deleteIfExists(link);
        }
    }

    private Path link(String prefix) {
        // The expected name is the prefix plus the atom name with every whitespace character
        // removed, e.g. Atom-test123 for "test 123".
        Path link = INIT_D.resolve(prefix + atomName.replaceAll("\\s", ""));
        links.add(link);
        return link;
    }

    private List<String> serviceLog() throws Exception {
        File log = new File(folder.getRoot(), "service.log");
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    private void installAndUninstall(InstallServiceAction action, Path link) throws Exception {
        action.setLauncherId("atom");
        assertTrue(action.install(context));
        // The link must point at the launcher's absolute path, and install must have started the
        // service exactly once.
        assertEquals(new File(folder.getRoot(), "bin/atom").toPath(), Files.readSymbolicLink(link));
        assertEquals("[start]", serviceLog().toString());

        // the uninstaller's action knows only what was persisted
        InstallServiceAction uninstaller = new InstallServiceAction();
        uninstaller.setPersistentProperties(action.getPersistentProperties());
        assertTrue(uninstaller.uninstall(new UninstallerContextImpl(folder.getRoot())));
        assertEquals("[start, stop]", serviceLog().toString());
        // The test expects the link to remain until the file installer removes the uninstall
        // files.
        FileInstaller.getInstance().removeUninstallFiles();
        // NOFOLLOW_LINKS tests the link itself, so even a dangling link would still count as
        // existing.
        assertFalse(Files.exists(link, LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void testInstallsAndRemovesTheAtomService() throws Exception {
        installAndUninstall(new InstallServiceAction(), link("Atom-"));
    }

    @Test
    public void testInstallsAndRemovesTheMoleculeService() throws Exception {
        installAndUninstall(new MoleculeInstallServiceAction(), link("Molecule-"));
    }

    @Test
    public void testFailsWithoutLauncherOrLink() throws Exception {
        InstallServiceAction action = new InstallServiceAction();
        // An unregistered launcher id fails install, while uninstall of that never-installed
        // action still succeeds.
        action.setLauncherId("other");
        assertFalse(action.install(context));
        assertTrue(action.uninstall(new UninstallerContextImpl(folder.getRoot())));

        // A launcher that is registered but absent on disk also fails install.
        context.addLauncher("missing", "bin/missing");
        action.setLauncherId("missing");
        assertFalse(action.install(context));

        // an init script of that name exists already: no start, and it is left in place
        Path link = link("Atom-");
        // Pointing the existing link at /bin/true makes it easy to check afterwards that it was
        // not replaced.
        Files.createSymbolicLink(link, Paths.get("/bin/true"));
        action.setLauncherId("atom");
        assertFalse(action.install(context));
        assertEquals(Paths.get("/bin/true"), Files.readSymbolicLink(link));
        // An empty log shows the launcher was never started.
        assertEquals("[]", serviceLog().toString());

        // the launcher is gone by uninstall time
        assertTrue(new File(folder.getRoot(), "bin/atom").delete());
        // With the launcher deleted the stop cannot run, and uninstall reports failure.
        assertFalse(action.uninstall(new UninstallerContextImpl(folder.getRoot())));
    }
}
