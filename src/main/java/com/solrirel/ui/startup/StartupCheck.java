package com.solrirel.ui.startup;

import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.license4.SelectionModel;
import com.solrirel.ui.license4.UiElement;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.ObservableList;

/**
 * What the selection of one model editor allows: the editor actions of the menus and the toolbar
 * take their enabled state from it. One holder per editor, see {@link #of(EditorContext)}.
 */
public class StartupCheck {

	/** Something is selected. */
	public final BooleanBinding enabledValue;

	/** A model element with a font (node, connection, label) is selected: bold can be toggled. */
	public final BooleanBinding fontStyleEnabled;

	/** Italic can be toggled: the same selection as {@link #fontStyleEnabled}. */
	public final BooleanBinding italic;

	public StartupCheck(SelectionModel selection) {
		ObservableList<UiElement> selected = selection.getSelectedObservable();
		enabledValue = Bindings.isNotEmpty(selected);
		fontStyleEnabled = Bindings.createBooleanBinding(() -> selected.stream().anyMatch(e -> e.getModel() instanceof GraphicStyle),
				selected);
		italic = fontStyleEnabled;
	}

	/** The editor's holder, made on first use. */
	public static StartupCheck of(EditorContext editor) {
		return (StartupCheck) editor.getProperties().computeIfAbsent(StartupCheck.class, key -> new StartupCheck(editor.getSelection()));
	}
}
