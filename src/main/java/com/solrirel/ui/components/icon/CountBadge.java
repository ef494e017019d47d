package com.solrirel.ui.components.icon;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A glyph with a small count in its top right corner; the count shows while {@code visible} holds
 * "true".
 */
class CountBadge implements NodeSource {
	private final Ikon ikon;
	private final int count;
	private final StringProperty visible;

	CountBadge(Ikon ikon, int count, StringProperty visible) {
		this.ikon = ikon;
		this.count = count;
		this.visible = visible;
	}

	@Override
	public Node createNode() {
		Label badge = new Label(String.valueOf(count));
		badge.getStyleClass().add("count-badge");
		badge.visibleProperty().bind(visible.isEqualTo("true"));
		StackPane.setAlignment(badge, Pos.TOP_RIGHT);
		StackPane pane = new StackPane(new FontIcon(ikon), badge);
		pane.setMinSize(25, 25);
		pane.setMaxSize(25, 25);
		return pane;
	}
}
