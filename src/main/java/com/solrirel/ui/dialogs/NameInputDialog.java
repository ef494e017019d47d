package com.solrirel.ui.dialogs;

import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.InputDialogs;

import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/**
 * Asks for the name of a copy of a project file (without extension: the copy keeps the file's).
 * Create stays disabled while the name is blank, not allowed, or taken in the folder.
 */
public class NameInputDialog extends InputDialogs.ModalDialog {

	private final Project2 file;

	public NameInputDialog(Path folder, Project2 file) {
		this(Messages.main_menu_file_duplicate, folder, file);
	}

	protected NameInputDialog(ITranslationKey title, Path folder, Project2 file) {
		super(title, DialogButton.CREATE, true, Messages.AbstractQueryForNameDialog_name,
				name -> !name.isEmpty() && !Project.isAllowedName(name + "." + file.getExtension())
						? Messages.FileValidation_contains_invalid_character
						: folder.resolve(name + "." + file.getExtension()).toFile().exists() ? Messages.FileValidation_is_already_used
						: null);
		this.file = file;
	}

	/** The file's name without extension and with a suffix, as a start. */
	@Override
	protected String getInitialValue() {
		return FilenameUtils.getBaseName(file.getName()) + "_copy";
	}
}
