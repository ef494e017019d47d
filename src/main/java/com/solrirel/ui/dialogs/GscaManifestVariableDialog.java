/*
 * Model options dialog for a node, set to the GSCA standard manifest variable model type with an
 * editable name; it adds nothing beyond this configuration.
 */
package com.solrirel.ui.dialogs;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

public class GscaManifestVariableDialog extends ModelOptionsDialog {

	public GscaManifestVariableDialog(Node node, boolean locked, boolean dirty) {
		super(node, locked, dirty, ModelOptionsDialog.Config.builder()
				.editableName(true)
				.modelType(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE)
				.build());
	}

}
