/*
 * Checks that SetAccountIdAction, run against a real install4j installer context, reports success
 * and leaves the expected account id in the variable named by InstallConstants.ACCOUNT_ID.
 */
package com.elsatia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.install4j.runtime.installer.context.InstallerContextImpl;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * Keeping the chosen account: the selected entry of the account list becomes accountId.
 */
public class SetAccountIdActionTest {

    @Test
    public void testKeepsTheSelectedAccount() throws Exception {
        InstallerContextImpl context = new InstallerContextImpl(new File("target"));
        context.setVariable("accountIds", Arrays.asList("acct-1", "acct-2"));
        // Index 1 selects the second entry of accountIds, so acct-2 is the expected result.
        context.setVariable("selectedAccountIndex", 1);
        assertTrue(new SetAccountIdAction().install(context));
        assertEquals("acct-2", context.getVariable(InstallConstants.ACCOUNT_ID));
    }

    @Test
    public void testUnattendedKeepsTheGivenAccountId() throws Exception {
        InstallerContextImpl context = new InstallerContextImpl(new File("target"));
        // In unattended mode, a preset accountId is expected to survive the action, even though
        // the list and index would otherwise give acct-1.
        context.setUnattended(true);
        context.setVariable("accountId", "given");
        context.setVariable("accountIds", Arrays.asList("acct-1"));
        context.setVariable("selectedAccountIndex", 0);
        assertTrue(new SetAccountIdAction().install(context));
        assertEquals("given", context.getVariable(InstallConstants.ACCOUNT_ID));
    }
}
