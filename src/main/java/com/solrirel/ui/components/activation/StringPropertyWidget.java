package com.solrirel.ui.components.activation;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

/**
 * A text field that edits a string property and shows its changes.
 */
public class StringPropertyWidget extends TextField {

	public StringPropertyWidget(StringProperty property) {
		textProperty().bindBidirectional(property);
	}
}
