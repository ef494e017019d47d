package com.solrirel.ui.dialogs;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

public class CbsemLatentVariableDialog extends CbsemNodeDialog {

	/**
	 * A CB-SEM construct: its indicators are listed and laid out, and its variance and mean are
	 * constrained.
	 */
	public CbsemLatentVariableDialog(Node node, boolean readOnly, boolean expanded) {
		super(node, readOnly, expanded, ModelOptionsDialog.Config.builder()
				.editableName(true)
				.modelType(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE)
				.showIndicatorSettings(true)
				.build(), true, true);
	}
}
