/*
 * Checks that CreateAccountDirectoriesAction builds a fixed set of subdirectories under
 * accounts/<accountId> of the installation directory. It must leave existing content in place and
 * report success even when it cannot create anything. Each test uses a fresh temporary folder as
 * the installation directory.
 */
package com.elsatia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.install4j.runtime.installer.context.InstallerContextImpl;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creating the account directories under accounts/ACCOUNT_ID of the installation directory.
 */
public class CreateAccountDirectoriesActionTest {

    /**
     * Exactly these nine names in sorted order; any extra file or directory in the account folder
     * fails the comparison.
     */
    private static final String[] NAMES = {"component", "conf", "data", "execution", "message", "process", "processes", "tmp", "work"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testCreatesEveryAccountDirectory() throws Exception {
        InstallerContextImpl context = new InstallerContextImpl(folder.getRoot());
        context.setVariable("accountId", "acct-1");
        assertTrue(new CreateAccountDirectoriesAction().install(context));
        File account = new File(folder.getRoot(), "accounts/acct-1");
        String[] made = account.list();
        // File.list returns names in no fixed order, hence the sort before comparing.
        Arrays.sort(made);
        assertEquals(Arrays.asList(NAMES), Arrays.asList(made));
    }

    @Test
    public void testKeepsExistingDirectoriesAndIgnoresFailures() throws Exception {
        File kept = new File(folder.getRoot(), "accounts/acct-1/conf/container.properties");
        // A file already inside conf must survive the second run untouched.
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        InstallerContextImpl context = new InstallerContextImpl(folder.getRoot());
        context.setVariable("accountId", "acct-1");
        assertTrue(new CreateAccountDirectoriesAction().install(context));
        assertTrue(kept.isFile());
        assertTrue(new File(folder.getRoot(), "accounts/acct-1/work").isDirectory());

        // a file where the account directory should be: nothing can be made, install still succeeds
        assertTrue(new File(folder.getRoot(), "accounts/acct-2").createNewFile());
        context.setVariable("accountId", "acct-2");
        assertTrue(new CreateAccountDirectoriesAction().install(context));
        assertTrue(new File(folder.getRoot(), "accounts/acct-2").isFile());
    }
}
