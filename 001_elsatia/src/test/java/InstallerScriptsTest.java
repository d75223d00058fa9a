/*
 * Runs the installer's compiled scripts directly against an install4j installer context and checks
 * their return values and the variables they set. Each test seeds variables in the context, runs a
 * script through run, and asserts on the result. The argument lists follow what the host passes,
 * with null where a test has nothing to pass. The context is an instance field, so JUnit's new
 * instance per test keeps variables from leaking between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elsatia.install.InstallConstants;
import com.install4j.api.Util;
import com.install4j.runtime.installer.context.InstallerContextImpl;
import com.install4j.runtime.installer.context.UninstallerContextImpl;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JList;

import org.junit.Test;

/**
 * The installer's scripts as the host runs them: default values (13-17, 23, 24) and form checks (18-22).
 */
public class InstallerScriptsTest {

    private final InstallerContextImpl context = new InstallerContextImpl(new File("target"));

    /**
     * The context always comes first; the remaining arguments differ by the kind of script.
     */
    private static Object run(Script script, Object... arguments) throws Exception {
        return script.run(arguments);
    }

    @Test
    public void testDefaultValues() throws Exception {
        // The canonical host name is what I4jScript_Internal_17 must return whenever no usable
        // atomName applies.
        String hostName = InetAddress.getLocalHost().getCanonicalHostName();
        assertEquals(Util.isWindows(), run(new I4jScript_Internal_13(), context, null));
        assertEquals("https://platform.example", run(new I4jScript_Internal_14(), context, null));
        assertEquals("keystore", run(new I4jScript_Internal_15(), context, null));
        assertEquals("truststore", run(new I4jScript_Internal_16(), context, null));
        assertEquals(hostName, run(new I4jScript_Internal_17(), context, null));
        // The default effective build number is a reference to BUILD_NUMBER, the same text
        // ContainerDownloadAction falls back to when none is set.
        assertEquals("${installer:" + InstallConstants.BUILD_NUMBER + "}", run(new I4jScript_Internal_23(), context, null));
        // I4jScript_Internal_24 runs in an uninstaller context yet must give the same platform URL
        // as I4jScript_Internal_14.
        assertEquals(run(new I4jScript_Internal_14(), context, null),
                run(new I4jScript_Internal_24(), new UninstallerContextImpl(new File("target")), null));

        // the atom name is taken only when unattended and not blank
        context.setVariable("atomName", "atom1");
        // atomName is set, but the run is attended, so the host name still wins; once unattended,
        // atom1 is returned, and a blank name falls back to the host name.
        assertEquals(hostName, run(new I4jScript_Internal_17(), context, null));
        context.setUnattended(true);
        assertEquals("atom1", run(new I4jScript_Internal_17(), context, null));
        context.setVariable("atomName", " ");
        assertEquals(hostName, run(new I4jScript_Internal_17(), context, null));
    }

    @Test
    public void testSignInFormNeedsEveryFieldAndAPlainAtomName() throws Exception {
        // atom-1.x passing shows hyphens and dots are allowed; each following case nulls or blanks
        // one field, and a password of only a space counts as blank.
        assertEquals(true, signIn("user", "secret", "atom-1.x"));
        assertEquals(false, signIn(null, "secret", "atom"));
        assertEquals(false, signIn("user", " ", "atom"));
        assertEquals(false, signIn("user", "secret", ""));
        // Each character is placed inside an otherwise valid name, and the character is the
        // assertion message, so a failure names it.
        for (String c : new String[] {"/", "\\", "?", "*", ":", "|", "\"", "<", ">", "\u00a5"}) {
            assertEquals(c, false, signIn("user", "secret", "at" + c + "om"));
        }
    }

    private Object signIn(String username, String password, String atomName) throws Exception {
        context.setVariable("username", username);
        context.setVariable("password", password);
        context.setVariable("atomName", atomName);
        return run(new I4jScript_Internal_18(), context, null, null);
    }

    @Test
    public void testProxyPortIsEmptyOrNumeric() throws Exception {
        // Null, empty and blank values all pass, and so does 70000, so the test expects digits
        // only rather than a port within range; a letter, a leading space or a dot fails.
        for (String port : new String[] {null, "", "  ", "8080", "70000"}) {
            assertEquals(port, true, proxyPort(port));
        }
        for (String port : new String[] {"80a", " 8080", "8.0"}) {
            assertEquals(port, false, proxyPort(port));
        }
    }

    private Object proxyPort(String value) throws Exception {
        // The character and the zeros fill the parameters around the value; the test expects only
        // the value to decide the result.
        return run(new I4jScript_Internal_19(), context, null, null, 'x', 0, value, 0);
    }

    @Test
    public void testAccountScreenIsSkippedOnlyForASingleAccount() throws Exception {
        // With no accountIds, with two, or with none, the screen is shown (true); only a single
        // account skips it (false) and preselects index 0.
        assertEquals(true, run(new I4jScript_Internal_20(), context, null));
        context.setVariable("accountIds", Arrays.asList("a1", "a2"));
        assertEquals(true, run(new I4jScript_Internal_20(), context, null));
        context.setVariable("accountIds", Collections.emptyList());
        assertEquals(true, run(new I4jScript_Internal_20(), context, null));
        // No selection is made unless exactly one account exists.
        assertNull(context.getVariable("selectedAccountIndex"));

        context.setVariable("accountIds", Arrays.asList("a1"));
        assertEquals(false, run(new I4jScript_Internal_20(), context, null));
        assertEquals(0, context.getVariable("selectedAccountIndex"));
    }

    @Test
    public void testAnAccountMustBeChosen() throws Exception {
        // Attended, a selectedAccountIndex must be set; unattended, the selection is ignored and
        // any accountId, even an empty one, satisfies the check.
        assertEquals(false, run(new I4jScript_Internal_21(), context, null, null));
        context.setVariable("selectedAccountIndex", 1);
        assertEquals(true, run(new I4jScript_Internal_21(), context, null, null));

        // unattended, only an accountId counts, not the selection
        context.setUnattended(true);
        assertEquals(false, run(new I4jScript_Internal_21(), context, null, null));
        context.setVariable("accountId", "");
        assertEquals(true, run(new I4jScript_Internal_21(), context, null, null));
    }

    @Test
    public void testAccountListIsFilledFromTheNames() throws Exception {
        // The list starts with an entry, so the test proves the script replaces the model instead
        // of appending to it.
        JList list = new JList(new Object[] {"old"});
        context.setVariable("accountNames", Arrays.asList("Acme", "Beta"));
        // The script returns null and rebuilds the model from accountNames in order; a null name
        // list leaves an empty model.
        assertNull(run(new I4jScript_Internal_22(), context, null, null, list));
        assertEquals(2, list.getModel().getSize());
        assertEquals("Beta", list.getModel().getElementAt(1));

        context.setVariable("accountNames", null);
        run(new I4jScript_Internal_22(), context, null, null, list);
        assertEquals(0, list.getModel().getSize());
    }
}
