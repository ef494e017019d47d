package com.solrirel.ui.license4;

import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;

/**
 * Draws an external label: its text in the label's font style inside its border style.
 */
public class LabelSkin extends SkinBase<LabelControl> {

	public LabelSkin(LabelControl control) {
		super(control);
		Label text = new Label();
		text.textProperty().bind(control.textProperty());
		text.styleProperty().bind(control.fontStyleProperty().concat(control.borderStyleProperty()));
		text.setMouseTransparent(true);
		getChildren().add(text);
	}
}
