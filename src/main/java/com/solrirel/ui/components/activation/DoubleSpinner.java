package com.solrirel.ui.components.activation;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * A text field for one value that the control factory binds, checks and marks.
 */
public class DoubleSpinner<T> extends TextField {

	/** The label that names this field, for its mnemonic and for screen readers. */
	public void setLabel(Label label) {
		label.setLabelFor(this);
	}
}
