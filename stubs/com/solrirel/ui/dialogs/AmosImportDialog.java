package com.solrirel.ui.dialogs;

import com.solrirel.activation.Project;
import com.solrirel.model.graphic.Root;

import java.io.File;
import java.util.Optional;

/**
 * Stand-in for the AMOS import dialog, which reads an AMOS path diagram (*.amw) into a model and asks
 * what to import. The AMOS format is closed and no package served here reads it, so this stand-in
 * reads no file and takes none: isValid() is false for every file, and File > Import AMOS file
 * shows its invalid-file message with nothing written to the project.
 */
public class AmosImportDialog {

	public AmosImportDialog(Project project, File file) {
	}

	public boolean isValid() {
		return false;
	}

	public Optional<ImportData> showAndWait() {
		return Optional.empty();
	}

	/** What an import gives: the target project, the data file to import beside it, the model. */
	public interface ImportData {

		Project getProject();

		File getDataFile();

		String getModelName();

		ImportedModel getModel();
	}

	public interface ImportedModel {

		Root getRoot();
	}
}
