/*
 * Modal input dialog titled for creating a new project, confirmed with the Create button and
 * starting with no initial value.
 */
package com.solrirel.ui.dialogs;

import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.InputDialogs;

public class NewProjectDialog extends InputDialogs.ModalDialog {

	public NewProjectDialog() {
		super(Messages.NewProjectNameDialog_create_a_new_project, AbstractDialog.DialogButton.CREATE, true, null, null);
	}

	@Override
	protected String getInitialValue() {
		return null;
	}

}
