package com.solrirel.ui.components.icon;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A white glyph on a filled circle of the given colour.
 */
class BackgroundIcon implements NodeSource {
	private final Ikon ikon;
	private final RingIconBackgroundColor backgroundColor;

	BackgroundIcon(Ikon ikon, RingIconBackgroundColor backgroundColor) {
		this.ikon = ikon;
		this.backgroundColor = backgroundColor;
	}

	@Override
	public Node createNode() {
		FontIcon icon = new FontIcon(ikon);
		icon.setIconColor(Color.WHITE);
		icon.setIconSize(14);
		return new StackPane(new Circle(12.5, Color.web(backgroundColor.getColor())), icon);
	}
}
