/*
 * Undo toolbar action for one editor context, enabled only while that context's undo manager
 * reports something to undo, and triggered by the shortcut modifier plus Z.
 */
package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.license4.EditorContext;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public final class UndoAction extends Action {
	private EditorContext editorContext;
	/**
	 * Local mirror of the undo manager's flag, so disabledCondition can return a negation of it.
	 */
	private BooleanProperty undoAvailable = new SimpleBooleanProperty();

	public UndoAction(EditorContext editorContext) {
		this.editorContext = editorContext;
		// Bound once here; the context must be non-null at construction because its undo manager
		// is read immediately.
		this.undoAvailable.bind(editorContext.getUndoManager().undoAvailableProperty());
	}

	@Override
    public BooleanExpression disabledCondition() {
        return undoAvailable.not();
    }

    @Override
    protected void performAction(Node sourceNode) {
        if( editorContext != null ){
        	editorContext.undo();
        }
    }

	@Override
	public PatchedKeyCodeCombination getAccellerator() {
		// Shortcut resolves to the platform's primary modifier combined with the Z key.
		return PatchedKeyCodeCombination.shortcut(KeyCode.getKeyCode("Z"));
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.undo;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.MainToolbar_undo;
	}
}
