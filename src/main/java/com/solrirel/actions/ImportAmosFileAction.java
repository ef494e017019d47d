/*
 * Imports an Amos file into the active workspace project: the user picks a file, an import dialog
 * validates and configures it, and the resulting model is saved as a new project resource. The
 * constructor fetches the workspace view model, file service and event bus once. performAction
 * marks the licensed feature as used only after the file passes validation. After a successful
 * save it publishes RESOURCE_ADDED and selects the new file in the project tree; a failure to
 * create or save the resource shows a generic failure message instead.
 */
package com.solrirel.actions;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project2;
import com.solrirel.activation.Project;
import com.solrirel.model.integrity.FileService;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.licensecheck.EventBus;
import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.licensing.Feature;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.FileChooserDialogs;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.AmosImportDialog;
import com.solrirel.ui.dialogs.datafile.DataFileImportDialog;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.messages.ActionMessages;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.nativecheck.ProjectTreeView;
import com.solrirel.ui.nativecheck.WorkspaceViewModel;

import java.io.File;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

public class ImportAmosFileAction extends Action {

	private WorkspaceViewModel parentShell;
	private FileService importer;
	private EventBus eventBus;

	public ImportAmosFileAction() {
		super();
		this.parentShell = ImportHandlerFactory.getViewModel();
		this.importer = FileService.getInstance();
		this.eventBus = EventBusHolder.getEventBus();
	}

	@Override
	public BooleanExpression licensedCondition() {
		// Ties the action's licensed state to the INAMO feature flag.
		return LicenseManager.getInstance().licensedProperty(Feature.INAMO);
	}

	@Override
	public BooleanExpression disabledCondition() {
		// No import is possible until a workspace is open.
		return AppContext.getInstance().workspaceAvailableProperty().not();
	}

	@Override
	protected void performAction(final Node sourceNode) {
		File selectedAmosFile = FileChooserDialogs.chooseAmosImportFile();
		// A cancelled chooser returns null; a file that no longer exists is skipped the same way,
		// with no message shown.
		if (selectedAmosFile != null && selectedAmosFile.exists()) {
			AmosImportDialog dialog = new AmosImportDialog(parentShell.getActiveProject(), selectedAmosFile);

			if (!dialog.isValid()) {
				Dialogs.showInfo(Messages.AmosImportDialog_invalid_file_msg);
				return;
			}

			// Recorded only for files the dialog accepted, and before the user confirms or cancels
			// the import.
			LicenseManager.getInstance().markFeatureUsed(Feature.INAMO);
			// An empty result means the dialog was cancelled, so nothing is created.
			dialog.showAndWait().ifPresent(importData -> {

				Project project = importData.getProject();
				// The optional data file goes to its own import dialog before the model resource
				// is created.
				if (importData.getDataFile() != null)
					importInto(project, importData.getDataFile());
				Project2 res = project.createResource(importData.getModelName());
				Root root = importData.getModel().getRoot();
				// no resource for a name the project already holds, or no file written
				if (res == null || !importer.save(root, res.getFile().toPath(), true)) {
					ActionMessages.showFailure();
					return;
				}
				// Listeners hear of the resource only after its file has been written.
				eventBus.publish(EventType.RESOURCE_ADDED, res);

				ProjectTreeView.getInstance().selectPath(res.getFile().getAbsolutePath());
			});
		}
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.ImportAmosFileHandler_import_amos_file;
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.importAmos;
	}

	private void importInto(Project project, File file) {
		// Passes null and false for the last two arguments and opens the dialog with show.
		DataFileImportDialog d = DataFileImportDialog.create(project, file, null, false);
		d.show();
	}
}
