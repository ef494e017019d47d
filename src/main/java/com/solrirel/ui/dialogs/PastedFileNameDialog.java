package com.solrirel.ui.dialogs;

import com.solrirel.activation.Project2;
import com.solrirel.common.i18n.Messages;

import java.nio.file.Path;

/**
 * Asks for another name of a pasted file whose name is taken in the project it is pasted into
 * (without extension: the copy keeps the file's).
 */
public class PastedFileNameDialog extends NameInputDialog {

	public PastedFileNameDialog(Path folder, Project2 file) {
		super(Messages.PastedFileNameDialog_paste_file, folder, file);
	}
}
