package com.solrirel.ui.components.icon;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A glyph shown only while the binding holds.
 */
class BoundIcon implements NodeSource {
	private final Ikon ikon;
	private final BooleanExpression binding;

	BoundIcon(Ikon ikon, BooleanExpression binding) {
		this.ikon = ikon;
		this.binding = binding;
	}

	@Override
	public Node createNode() {
		FontIcon icon = new FontIcon(ikon);
		icon.visibleProperty().bind(binding);
		return icon;
	}
}
