package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.activation.Project2;
import com.solrirel.activation.Project;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.nativecheck.WorkspaceViewModel;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public class CopyMenuItem extends Action {

    public static SimpleListProperty<Project> resourceItems = new SimpleListProperty<>(FXCollections.<Project>observableArrayList());
    public static SimpleListProperty<Project2> folderItems = new SimpleListProperty<>(FXCollections.<Project2>observableArrayList());

    private WorkspaceViewModel selection = ImportHandlerFactory.getViewModel();

    @Override
    public BooleanExpression disabledCondition() {
        return selection.dirtyProperty().or(selection.savedProperty()).not();
    }


	@Override
	protected void performAction(Node source) {
		if (selection.dirtyProperty().get() == true) {
			folderItems.clear();
			resourceItems.clear();
			resourceItems.addAll(selection.nodesList());
		} else if (selection.savedProperty().get() == true) {
			resourceItems.clear();
			folderItems.clear();
			folderItems.addAll(selection.targetsList());
		}
	}

	@Override
	public PatchedKeyCodeCombination getAccellerator() {
		return PatchedKeyCodeCombination.of(KeyCode.C);
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.files;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.main_menu_edit_copy_resource;
	}

}
