package com.solrirel.actions;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.PastedFileNameDialog;
import com.solrirel.ui.dialogs.PastedProjectNameDialog;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.nativecheck.WorkspaceViewModel;

import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

/**
 * Pastes what {@link CopyMenuItem} copied: the files into the selected project (or the selected
 * file's), each with its settings file, asking for another name where the name is taken; the
 * projects into the workspace as new projects with their files, asking for their names.
 */
public class PasteMenuItem extends Action {

	private final WorkspaceViewModel selection = ImportHandlerFactory.getViewModel();

	@Override
	public BooleanExpression disabledCondition() {
		return Bindings.createBooleanBinding(() -> CopyMenuItem.resourceItems.isEmpty()
				&& (CopyMenuItem.folderItems.isEmpty() || selection.getActiveProject() == null),
				CopyMenuItem.resourceItems, CopyMenuItem.folderItems, selection.getSelection());
	}

	@Override
	protected void performAction(Node source) {
		Project target = selection.getActiveProject();
		if (target != null) {
			List.copyOf(CopyMenuItem.folderItems).forEach(file -> paste(file, target));
		}
		for (Project project : List.copyOf(CopyMenuItem.resourceItems)) {
			new PastedProjectNameDialog(project).showDialog().map(name -> AppContext.getInstance().createProject(name))
					.ifPresent(copy -> project.getFiles().forEach(file -> paste(file, copy)));
		}
	}

	private static void paste(Project2 file, Project target) {
		Optional<String> name = target.findItem(file.getName()) == null ? Optional.of(file.getName())
				: new PastedFileNameDialog(target.getPath(), file).showDialog().map(base -> base + "." + file.getExtension());
		name.map(free -> file.copyTo(target, free)).ifPresent(copy -> EventBusHolder.getEventBus().publish(EventType.RESOURCE_ADDED, copy));
	}

	@Override
	public PatchedKeyCodeCombination getAccellerator() {
		return PatchedKeyCodeCombination.shortcut(KeyCode.V);
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.paste;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.main_menu_edit_paste_resource;
	}
}
