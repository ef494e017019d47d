package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.license4.EditorContext;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

/** Redoes the editor's last undone command. */
public final class RedoAction extends Action {
	private final EditorContext editorContext;

	public RedoAction(EditorContext editorContext) {
		this.editorContext = editorContext;
	}

	@Override
	public BooleanExpression disabledCondition() {
		return editorContext.getUndoManager().redoAvailableProperty().not();
	}

	@Override
	protected void performAction(Node sourceNode) {
		editorContext.redo();
	}

	@Override
	public PatchedKeyCodeCombination getAccellerator() {
		return PatchedKeyCodeCombination.shortcut(KeyCode.Y);
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.repeat;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.MainToolbar_redo;
	}
}
