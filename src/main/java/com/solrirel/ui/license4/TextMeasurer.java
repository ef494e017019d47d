package com.solrirel.ui.license4;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * The size a text takes in a label with the given inline style.
 */
public final class TextMeasurer {

	private static Label label;

	private TextMeasurer() {
	}

	/**
	 * @return width and height; an empty text measures zero
	 */
	public static Point2D measure(String text, String style) {
		if (text == null || text.isEmpty()) {
			return Point2D.ZERO;
		}
		if (label == null) {
			label = new Label();
			new Scene(new StackPane(label));
		}
		label.setStyle(style == null ? "" : style);
		label.setText(text);
		label.applyCss();
		Bounds bounds = label.getLayoutBounds();
		return new Point2D(label.prefWidth(-1), Math.max(bounds.getHeight(), label.prefHeight(-1)));
	}
}
