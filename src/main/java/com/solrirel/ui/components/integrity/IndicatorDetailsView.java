package com.solrirel.ui.components.integrity;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

/**
 * The formatted indicators side by side, wrapping to the width of the form.
 */
public class IndicatorDetailsView extends FlowPane {

	public IndicatorDetailsView(List<String> lines) {
		super(12, 4);
		lines.forEach(line -> getChildren().add(new Label(line)));
	}
}
