/*
 * Converts the model in the active editor into another editor type and stores the result as a new
 * resource in a chosen sub-project. performAction reads the active editor's root and asks
 * ModelConverters which target types are allowed. It lets the user pick a target in
 * EditorTypeDialog, then checks the CONVM license, converts the root, copies it to the new
 * resource's file and opens it. If the dialog is cancelled nothing happens, and if the license is
 * missing only the license dialog appears. Any other path that does not open the new model ends
 * with a problem notice.
 */
package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.components.icon.RingIconBackgroundColor;
import com.solrirel.ui.components.icon.SmartIcon;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

public class ConvertEditorAction extends Action {
	
	/**
	 * Fetched once per action instance and used only to announce the newly added resource.
	 */
	private com.solrirel.common.licensecheck.EventBus eventBus = com.solrirel.common.licensecheck.EventBusHolder.getEventBus();

	@Override
	public BooleanExpression disabledCondition() {
		// Bound to the context's enabled property, so the action greys out whenever that property
		// is false.
		return com.solrirel.activation.AppContext.getInstance().enabledProperty().not();
	}	
	
	@Override
	public BooleanExpression licensedCondition() {
		return com.solrirel.math.matrix.LicenseManager.getInstance().licensedProperty(com.solrirel.licensing.Feature.CONVM);
	}
	
	@Override
	protected void performAction(Node icon) {

		// orElseThrow raises NoSuchElementException when no editor is active, so the action relies
		// on one being open. When exactly one target type exists it is passed to the dialog as the
		// preselection; otherwise null preselects nothing.
		Root absolute = com.solrirel.ui.editor.EditorManager.getInstance()
				.getActiveEditor().orElseThrow().getRoot();

		// get possible editors for new model
		EditorType[] editors = com.solrirel.model.license.ModelConverters
				.getTargetEditorTypes(absolute.getEditorType());

		// select new model with editor
		com.solrirel.ui.dialogs.EditorTypeDialog editorTypeDialog = new com.solrirel.ui.dialogs.EditorTypeDialog(
				absolute.getOwner().getProject(), editors,
				editors.length == 1 ? editors[0] : null);

		// An empty Optional means the dialog was cancelled, so the lambda and its problem notice
		// never run.
		editorTypeDialog.showDialog().ifPresent(editorTypeResult -> {
			// Get selected editor type and sub-project
			final com.solrirel.activation.Project subProject = editorTypeResult
					.getProject();
			if (subProject != null) {
				// Get file for selected sub-project
				final com.solrirel.activation.Project2 file = subProject.createResource(editorTypeResult.getModelName());
				if (file != null) {
					// Check license for model conversion
					if (!com.solrirel.math.matrix.LicenseManager.getInstance()
							.isLicensed(com.solrirel.licensing.Feature.CONVM)) {
						new com.solrirel.ui.dialogs.LicenseRequiredDialog().showDialog();
						// Returning here skips the problem notice, so only the license dialog is
						// shown.
						return;
					}
					// Usage is recorded before conversion and copying, so it counts even if either
					// later fails.
					com.solrirel.math.matrix.LicenseManager.getInstance().markUsed(com.solrirel.licensing.Feature.CONVM);
					// Convert resource to target editor
					final Root newSchematicAbsolute = com.solrirel.model.license.ModelConverters
							.getConverter(absolute.getEditorType(),
									editorTypeResult.getEditorType())
							.convert(absolute);

					// Import resource to sub-project
					if (com.solrirel.model.integrity.FileService.getInstance()
							.copyResource(newSchematicAbsolute, file.getFile().toPath(),
									true)) {
						// Published as soon as the copy succeeds, so listeners learn of the file
						// even if opening it below fails.
						eventBus.publish(com.solrirel.common.licensecheck.EventType.RESOURCE_ADDED, file);
						// Upon successfully importing resource open newly created model
	                    final com.solrirel.activation.Project2 p = subProject
	                            .findItem(file.getName());
						// Only an AlgorithmHandler item yields a model that can be opened; any
						// other result falls through to the problem notice.
						if (p != null
								&& p instanceof com.solrirel.activation.AlgorithmHandler) {
							com.solrirel.ui.nativecheck.ProjectTreeView.getInstance()
									.selectPath(file.getFile().getAbsolutePath());
							com.solrirel.ui.editor.EditorManager.getInstance().open(
									((com.solrirel.activation.AlgorithmHandler) p).getModel(), file.getFile().toPath());
							// Skips the failure notice that all other paths reach.
							return;
						}
					}
				}
			}
			// Resource import was aborted or failed
			com.solrirel.ui.dialogs2.Dialogs.notifyActionProblem();
		});
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.fileOutline;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.common_convert;
	}

	@Override
	public ITranslationKey getTooltip() {
		// The tooltip reuses the title key.
		return Messages.common_convert;
	}

	@Override
	public SmartIcon getRingIcon() {
		return SmartIcon.withBackground(getIcon(),
				RingIconBackgroundColor.RING_04);
	}
}
