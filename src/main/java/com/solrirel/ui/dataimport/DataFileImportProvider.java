package com.solrirel.ui.dataimport;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;

import java.util.List;

/**
 * Says which project a data file is imported into when the import names none: the project the
 * user works in (selected in the explorer), else the workspace's only project. The explorer's
 * ImportHandlerFactory gives the first.
 */
public interface DataFileImportProvider {

	/** The active project; null when there is none. */
	Project getActiveProject();

	/**
	 * The project the import goes to: the active project, else the workspace's only project (as a
	 * new model's); null when neither.
	 */
	default Project getActiveNode() {
		Project active = getActiveProject();
		List<Project> projects = AppContext.getInstance().getProjects();
		return active != null || projects.size() != 1 ? active : projects.get(0);
	}
}
