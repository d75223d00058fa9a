/*
 * For interactive installs, copies the chosen entry of accountIds into the accountId variable, for
 * example index 0 of [a, b] stores a. Unattended runs keep their preset accountId. Both install
 * and uninstall return true.
 */
package com.elsatia.install;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;

import java.util.List;

public class SetAccountIdAction extends BaseInstallAction {
	@Override
	public boolean install(InstallerContext context) {
		if (!context.isUnattended()) {
			Integer accountIndex = (Integer) context.getVariable("selectedAccountIndex");
			@SuppressWarnings("unchecked")
			List<String> accountIds = (List<String>) context.getVariable("accountIds");
			context.setVariable("accountId", accountIds.get(accountIndex));
		}
		return true;
	}

	@Override
	public boolean uninstall(UninstallerContext context) {
		return true;
	}
}
