/*
 * Places the parent class's keystore directory inside accounts under the current accountId.
 */
package com.elsatia.install;

import com.install4j.api.context.Context;

import java.io.File;

public class MoleculeAccountKeystoreAction extends AccountKeystoreAction {
	@Override
	protected String getStoreDirectory(Context context){
		return "accounts" + File.separatorChar + (String) context.getVariable("accountId") + File.separatorChar + super.getStoreDirectory(context);
	}
}
