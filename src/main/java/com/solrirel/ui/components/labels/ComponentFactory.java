package com.solrirel.ui.components.labels;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.ui.components.activation.LabeledSpinner;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;

/**
 * Labels of form rows; a click on a label with an action runs it (for example, opens the
 * documentation of the row's parameter).
 */
public final class ComponentFactory {

	private ComponentFactory() {
	}

	/** A label that names the control; the action may be null. */
	public static ControlLabel labelWithAction(ITranslationKey key, Node control, Runnable action) {
		return new ControlLabel(key, control, action);
	}

	/** A label of a row whose controls carry their own names. */
	public static ControlLabel labelOnly(ITranslationKey key, Runnable action) {
		return new ControlLabel(key, null, action);
	}

	public static final class ControlLabel extends Label {

		private ControlLabel(ITranslationKey key, Node control, Runnable action) {
			super(key.translation());
			setWrapText(true);
			setLabelFor(control);
			// A spinner does not report its label by itself.
			if (control instanceof LabeledSpinner<?> spinner) {
				spinner.setLabelNode(this);
			}
			if (action != null) {
				getStyleClass().add("pointer");
				setOnMouseClicked(e -> {
					if (e.getButton() == MouseButton.PRIMARY) {
						action.run();
					}
				});
			}
		}
	}
}
