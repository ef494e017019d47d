package com.solrirel.ui.dialogs;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.InputDialogs;

import java.io.File;

/**
 * Asks for the name of a pasted project, proposing "Copy of" its name. Create stays disabled while
 * the name is blank, not allowed, or taken in the workspace.
 */
public class PastedProjectNameDialog extends InputDialogs.ModalDialog {

	private final Project project;

	public PastedProjectNameDialog(Project project) {
		super(Messages.PastedProjectNameDialog_paste_project, DialogButton.CREATE, true, Messages.AbstractQueryForNameDialog_name,
				name -> !name.isEmpty() && !Project.isAllowedName(name) ? Messages.FileValidation_contains_invalid_character
						: new File(AppContext.getInstance().getWorkspaceDirectory(), name).exists() ? Messages.FileValidation_is_already_used
						: null);
		this.project = project;
	}

	@Override
	protected String getInitialValue() {
		return String.format(Messages.PastedProjectNameDialog_copy_of_x.translation(), project.getName());
	}
}
