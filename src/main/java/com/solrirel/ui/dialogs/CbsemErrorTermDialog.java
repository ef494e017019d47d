package com.solrirel.ui.dialogs;

import com.solrirel.model.graphic.Node;

public class CbsemErrorTermDialog extends CbsemNodeDialog {

	/**
	 * An error term keeps the caption built from its variable (e_name), so only its variance is
	 * constrained.
	 */
	public CbsemErrorTermDialog(Node node, boolean readOnly, boolean expanded) {
		super(node, readOnly, expanded, ModelOptionsDialog.Config.builder().build(), true, false);
	}
}
