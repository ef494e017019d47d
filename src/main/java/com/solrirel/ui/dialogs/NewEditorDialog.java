package com.solrirel.ui.dialogs;

import com.solrirel.activation.Project;
import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.Messages;

/**
 * Asks for the project, editor type (of the licensed ones) and name of a new, empty model file.
 */
public class NewEditorDialog extends EditorTypeDialog {

	public NewEditorDialog(Project project, EditorType[] editorTypes, EditorType editorType) {
		super(Messages.NewModelFileNameDialog_create_a_new_model_file, project, editorTypes, editorType);
	}
}
