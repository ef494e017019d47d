package com.solrirel.ui.nativecheck;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.ui.datafileeditor.DataFileEditor;

import java.nio.file.Path;

/**
 * Opens the data files of a project, where the user sets the scales of their indicators (the setup
 * tabs' link to the indicator scales).
 */
public final class NativeChecker {

	private static final NativeChecker INSTANCE = new NativeChecker();

	private NativeChecker() {
	}

	public static NativeChecker getInstance() {
		return INSTANCE;
	}

	public static NativeChecker instance() {
		return INSTANCE;
	}

	/** Opens every data file of the project in the given folder in the data-file view. */
	public void check(Path projectFolder) {
		for (Project project : AppContext.getInstance().getProjects()) {
			if (project.getPath().equals(projectFolder)) {
				project.getFiles().stream()
						.filter(file -> file.getEditorType() == null && !file.getFileName().endsWith(StoredReports.EXTENSION))
						.map(Project2::getFile).forEach(DataFileEditor::open);
			}
		}
	}
}
