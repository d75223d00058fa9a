/*
 * Gives AccountListAction its own application name and the molecule account filter.
 */
package com.elsatia.install;

public class MoleculeAccountListAction extends AccountListAction {

	@Override
	protected String getApplicationName() {
		return "Molecule";
	}

	@Override
	protected FilterType getFilter() {
		return FilterType.molecule;
	}

}
