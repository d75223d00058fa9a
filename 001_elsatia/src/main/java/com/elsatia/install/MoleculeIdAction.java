/*
 * Adds the attribute molecule="true" to the Container element that ContainerIdAction sends.
 */
package com.elsatia.install;

import com.install4j.api.context.Context;

public class MoleculeIdAction extends ContainerIdAction {
	@Override
	protected String getExtraAddContainerAttributes(Context context) {
		return " molecule=\"true\" ";
	}

}
