package com.solrirel.ui.dialogs;

import com.solrirel.model.graphic.Node;

public class CbsemStandardManifestVariableDialog extends CbsemNodeDialog {

	/**
	 * A CB-SEM indicator: its scale and the constraint of its intercept. Its error variance belongs
	 * to its error term.
	 */
	public CbsemStandardManifestVariableDialog(Node node, boolean readOnly, boolean expanded) {
		super(node, readOnly, expanded, ModelOptionsDialog.Config.builder()
				.editableName(true)
				.showScaleSettings(true)
				.build(), false, true);
	}
}
