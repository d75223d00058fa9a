package com.elsatia.install;

import com.install4j.api.context.InstallerContext;

/**
 * Overrides the InstallServiceAction to provide Molecule specific naming for the service.
 * 
 */
public class MoleculeInstallServiceAction extends InstallServiceAction {

	@Override
	protected String getServiceName(InstallerContext installerContext) {
		// For example, atom name "X" gives the service name "Molecule - X".
		return "Molecule - " + (String) installerContext.getVariable("atomName");
	}
}
