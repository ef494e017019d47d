package com.solrirel.ui.dataimport;

import com.solrirel.activation.Project;

/**
 * Says which project a data file is imported into when the import names none: the project the
 * user works in (selected in the explorer). The explorer's ImportHandlerFactory gives it.
 */
public interface DataFileImportProvider {

	/** The active project; null when there is none. */
	Project getActiveProject();

	/** The project the import goes to: the active project. */
	default Project getActiveNode() {
		return getActiveProject();
	}
}
