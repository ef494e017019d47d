package com.solrirel.actions;

import com.solrirel.api.enums.ThemeType;
import com.solrirel.ui.license4.EditorContext;

import java.util.List;

import javafx.scene.control.ToolBar;

/**
 * The actions of one model editor, in the order of the Edit menu and of the editor's toolbar.
 */
public final class EditorActions {

	private EditorActions() {
	}

	/** The editor's actions, made on first use. */
	@SuppressWarnings("unchecked")
	public static List<Action> of(EditorContext editor) {
		return (List<Action>) editor.getProperties().computeIfAbsent(EditorActions.class, key -> List.of(new UndoAction(editor), new RedoAction(editor),
				new DeleteAction(editor), new EditSettingsAction2(editor, true), new BoldToggleAction(editor),
				new ItalicToggleAction(editor), new RestoreLookAction(editor, ThemeType.DEFAULT),
				new RestoreLookAction(editor, ThemeType.BLACK_AND_WHITE)));
	}

	public static ToolBar toolbar(EditorContext editor) {
		ToolBar bar = new ToolBar();
		of(editor).forEach(action -> bar.getItems().add(action.toButton()));
		return bar;
	}
}
