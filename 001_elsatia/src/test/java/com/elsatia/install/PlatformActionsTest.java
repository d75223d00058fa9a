/*
 * Exercises the platform-facing actions end to end over HTTP against a PlatformServer started once
 * for the class on a free loopback port. startPlatform writes update files into a temporary folder
 * and registers two accounts for one user. One account may run Atom and Molecule, the other only
 * Atom, so the two filters give different lists. Each test gets a fresh installation directory and
 * context seeded with the sign-in and naming variables, and System.err is captured so the shown
 * error messages can be asserted. Most tests sign in first through signIn, because the later
 * actions read tokenId, tokenSecret and accountId from the context.
 */
package com.elsatia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.stubs.platform.PlatformServer;
import com.install4j.runtime.installer.context.InstallerContextImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The actions that talk to the platform: signing in and listing accounts, registering the
 * container, downloading the account stores and the update file; against the platform stand-in on
 * a free loopback port.
 */
public class PlatformActionsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static PlatformServer platform;
    private static String atomOnlyAccount;

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream stderr;
    private File dir;
    private InstallerContextImpl context;

    @BeforeClass
    public static void startPlatform() throws Exception {
        File updates = FOLDER.newFolder();
        // Build 7 has no md5 file, yet its download is expected to succeed. Build 8's md5 file
        // holds a digest that does not match its zip, and no cloudlet zip exists for build 8.
        // These files drive the success, damaged and missing cases.
        write(new File(updates, "update-7.zip"), "atom build 7");
        write(new File(updates, "update-cloudlet-7.zip"), "molecule build 7");
        write(new File(updates, "update-8.zip"), "atom build 8");
        // The digest is followed by two spaces and the file name, the md5sum layout that
        // ContainerDownloadAction reduces to its first word.
        write(new File(updates, "update-8.zip.md5"), "0123456789abcdef0123456789abcdef  update-8.zip");
        platform = new PlatformServer(updates);
        platform.addAccount("ann", "pw", "Ann One", "Atom", "Molecule");
        // addAccount returns the new account's id; only the Atom-only one is kept, for the
        // assertions that need it.
        atomOnlyAccount = platform.addAccount("ann", "pw", "Ann Two", "Atom");
        // Port 0 lets the system pick a free port; getUrl then gives the address the actions use.
        platform.start(0);
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    @Before
    public void setUp() throws Exception {
        dir = FOLDER.newFolder();
        context = new InstallerContextImpl(dir);
        context.setVariable(InstallConstants.PLATFORM_URL, platform.getUrl());
        context.setVariable("username", "ann");
        context.setVariable("password", "pw");
        // The atom name holds characters XML must escape, so the actions that send it are
        // exercised with them.
        context.setVariable("atomName", "a<b&\"c\"");
        context.setVariable("version", "7");
        context.setVariable("keystoreFilename", "keystore");
        context.setVariable("truststoreFilename", "truststore");
        stderr = System.err;
        // Autoflush is on, so err holds each message as soon as it is printed.
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown() {
        System.setErr(stderr);
    }

    /** Signs in and keeps the first account, as the installer does before the other actions. */
    private void signIn(AccountListAction action) throws Exception {
        assertTrue(action.install(context));
        // Index 0 is the first listed account; the tests that follow read the accountId that
        // SetAccountIdAction sets from it.
        context.setVariable("selectedAccountIndex", 0);
        assertTrue(new SetAccountIdAction().install(context));
    }

    @Test
    public void testSignInListsTheAccountsOfTheApplication() throws Exception {
        assertTrue(new AccountListAction().install(context));
        // Both accounts may run Atom and appear in the order they were added; the Molecule filter
        // keeps only the first.
        assertEquals(Arrays.asList("Ann One", "Ann Two"), context.getVariable("accountNames"));
        assertEquals(atomOnlyAccount, ((List<?>) context.getVariable("accountIds")).get(1));
        assertNotNull(context.getVariable("tokenSecret"));
        assertTrue(new MoleculeAccountListAction().install(context));
        assertEquals(Arrays.asList("Ann One"), context.getVariable("accountNames"));
    }

    @Test
    public void testRegistersTheContainer() throws Exception {
        signIn(new AccountListAction());
        assertTrue(new ContainerIdAction().install(context));
        String cid = (String) context.getVariable("cid");
        // containerid and account are stored as whole property lines, prefix included, while cid
        // holds the bare id.
        assertEquals("com.elsatia.container.id=" + cid, context.getVariable("containerid"));
        assertEquals("com.elsatia.container.account=" + context.getVariable("accountId"), context.getVariable("account"));
        signIn(new MoleculeAccountListAction());
        assertTrue(new MoleculeIdAction().install(context));
        // Registering for Molecule must give an id different from the Atom container's.
        assertNotEquals(cid, context.getVariable("cid"));
    }

    @Test
    public void testDownloadsTheAccountStores() throws Exception {
        signIn(new AccountListAction());
        // containerid is set by hand, so this test does not depend on registering a container.
        context.setVariable("containerid", "com.elsatia.container.id=42");
        assertTrue(new AccountKeystoreAction().install(context));
        char[] password = ((String) context.getVariable("keystorePassword")).toCharArray();
        // The keystore is PKCS12 and holds a key entry; the truststore is JKS with one entry; both
        // open with the same keystorePassword.
        KeyStore keystore = load("PKCS12", new File(dir, "conf/keystore"), password);
        assertTrue(keystore.isKeyEntry(keystore.aliases().nextElement()));
        assertEquals(1, load("JKS", new File(dir, "conf/truststore"), password).size());
        Properties start = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "conf/start.properties"))) {
            start.load(in);
        }
        // start.properties must name both stores by canonical path and give them equal passwords.
        assertEquals(new File(dir, "conf/keystore").getCanonicalPath(), start.getProperty("com.elsatia.container.keyStoreLocation"));
        assertEquals(new File(dir, "conf/truststore").getCanonicalPath(), start.getProperty("com.elsatia.container.trustStoreLocation"));
        assertEquals(start.getProperty("com.elsatia.container.keyStorePassword"), start.getProperty("com.elsatia.container.trustStorePassword"));

        signIn(new MoleculeAccountListAction());
        assertTrue(new MoleculeAccountKeystoreAction().install(context));
        password = ((String) context.getVariable("keystorePassword")).toCharArray();
        // The Molecule truststore is expected under the account's own conf directory rather than
        // the shared one.
        load("JKS", new File(dir, "accounts/" + context.getVariable("accountId") + "/conf/truststore"), password);
    }

    @Test
    public void testDownloadsTheUpdateFile() throws Exception {
        signIn(new AccountListAction());
        context.setVariable(InstallConstants.BUILD_NUMBER, "7");
        assertTrue(new ContainerDownloadAction().install(context));
        assertEquals("atom build 7", read(new File((String) context.getVariable(InstallConstants.UPDATE_FILE_LOCATION))));
        // The test expects this reference to resolve to build 7, giving the Molecule file name
        // update-cloudlet-7.zip.
        context.setVariable(InstallConstants.EFFECTIVE_BUILD_NUMBER, "${installer:containerBuildNumber}");
        assertTrue(new MoleculeDownloadAction().install(context));
        assertEquals(new File(dir, "update-cloudlet-7.zip").getAbsolutePath(), context.getVariable(InstallConstants.UPDATE_FILE_LOCATION));
        assertEquals("molecule build 7", read(new File(dir, "update-cloudlet-7.zip")));
    }

    @Test
    public void testRefusedSignInFails() throws Exception {
        context.setVariable("password", "wrong");
        assertFalse(new AccountListAction().install(context));
        assertNull(context.getVariable("tokenId"));
        // The refusal text comes from the error body through processError, and tokenId stays unset
        // because the token request failed.
        assertTrue(err.toString(), err.toString().contains("ERROR: Sign-in refused: wrong user name or password."));
    }

    @Test
    public void testErrorRepliesAreShownAndFailTheAction() throws Exception {
        assertTrue(new AccountListAction().install(context));
        // The tests read the shown error messages from err.
        context.setUnattended(true);
        // a user message in a 200 reply: the account may not run a Molecule
        context.setVariable("accountId", atomOnlyAccount);
        assertFalse(new MoleculeIdAction().install(context));
        assertTrue(err.toString(), err.toString().contains("ERROR: Account Ann Two may not run Molecule."));
        // 404 replies
        context.setVariable("accountId", "gone");
        err.reset();
        assertFalse(new ContainerIdAction().install(context));
        assertTrue(err.toString(), err.toString().contains("ERROR: No account gone."));
        err.reset();
        assertFalse(new AccountKeystoreAction().install(context));
        assertTrue(err.toString(), err.toString().contains("ERROR: No account gone."));
    }

    @Test
    public void testDamagedOrMissingUpdateFails() throws Exception {
        assertTrue(new AccountListAction().install(context));
        context.setVariable(InstallConstants.BUILD_NUMBER, "8");
        assertFalse(new ContainerDownloadAction().install(context));
        assertTrue(err.toString(), err.toString().contains("ERROR: The downloaded file update-8.zip is damaged"));
        // The damaged zip is deleted and no location is recorded.
        assertFalse(new File(dir, "update-8.zip").exists());
        assertNull(context.getVariable(InstallConstants.UPDATE_FILE_LOCATION));
        err.reset();
        assertFalse(new MoleculeDownloadAction().install(context));
        // The missing Molecule md5 file fails the first request, before any zip is fetched.
        assertTrue(err.toString(), err.toString().contains("ERROR: No update file update-cloudlet-8.zip.md5."));
    }

    private static KeyStore load(String type, File file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            // KeyStore.load throws if the type or the password is wrong, so a successful load
            // checks both.
            store.load(in, password);
        }
        return store;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
