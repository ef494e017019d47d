package com.solrirel.ui.nativecheck;

import com.solrirel.activation.Project;

/**
 * Gives the workspace actions the explorer's selection: its view model and the project the next
 * new file or import goes to.
 */
public final class ImportHandlerFactory {

	private static final ImportHandlerFactory INSTANCE = new ImportHandlerFactory();
	private static final WorkspaceViewModel VIEW_MODEL = new WorkspaceViewModel();

	private ImportHandlerFactory() {
	}

	public static ImportHandlerFactory getInstance() {
		return INSTANCE;
	}

	public static WorkspaceViewModel getViewModel() {
		return VIEW_MODEL;
	}

	/** The selected project or the project of the selected file; null when nothing is selected. */
	public Project getActiveProject() {
		return VIEW_MODEL.getActiveProject();
	}
}
