/*
 * Model options dialog for a standard manifest variable node: the name is editable, and both
 * indicator and scale settings are shown; all behavior comes from ModelOptionsDialog.
 */
package com.solrirel.ui.dialogs;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

public class StandardManifestVariableDialog extends ModelOptionsDialog {

	public StandardManifestVariableDialog(Node managedVariableNode, boolean locked, boolean dirty) {
		super(managedVariableNode, locked, dirty, ModelOptionsDialog.Config.builder()
				.editableName(true)
				.modelType(ModelType.STANDARD_MANIFEST_VARIABLE)
				.showIndicatorSettings(true)
				.showScaleSettings(true)
				.build());
	}
}
