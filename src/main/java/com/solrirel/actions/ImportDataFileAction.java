package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.ui.FileChooserDialogs;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dataimport.DataFileImportProvider;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.nativecheck.ProjectTreeView;
import com.solrirel.ui.dialogs.datafile.DataFileImportDialog;

import java.io.File;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

/**
 * Imports datafiles
 */
public class ImportDataFileAction extends Action {

	private DataFileImportProvider defaultProvider = ImportHandlerFactory.getInstance()::getActiveProject;

	private Project target;

	/**
	 * Creates a new ImportDataFileAction that imports a datafile for the active node of the default import provider
	 */
	public ImportDataFileAction() {
		this(null);
	}

	/**
	 * Creates a new ImportDataFileAction that imports a datafile for the given node
	 *
	 * @param target
	 *          the target node
	 */
	public ImportDataFileAction(Project target) {
		this.target = target;
	}

	@Override
	public BooleanExpression disabledCondition() {
		return AppContext.getInstance().getLicenseState();
	}

	@Override
	protected void performAction(Node owner) {
		final File f = FileChooserDialogs.chooseDatafileImportFile();
		if (f == null) {
			return;
		}

		importFile(target != null ? target : defaultProvider.getActiveNode(), f);
		ProjectTreeView.getInstance().refresh();
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrirel.actions.Action#getIcon()
	 */
	@Override
	public SmartIcon getIcon() {
		return SmartIcon.database;
	}

	private void importFile(final Project target2, final File f) {
		DataFileImportDialog.create(target2, f, null, true).show();
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.main_menu_file_import_data_file;
	}
}
