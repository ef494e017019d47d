package com.solrirel.ui.license4;

import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * The highlight over a node view: it covers the view while the view is highlighted (selected)
 * and lets the mouse through.
 */
public class SelectableNode extends Control {

	public SelectableNode(ParentNode host) {
		setManaged(false);
		setMouseTransparent(true);
		setFocusTraversable(false);
		visibleProperty().bind(host.highlightedProperty());
		host.widthProperty().addListener((o, a, b) -> resize(host.getWidth(), host.getHeight()));
		host.heightProperty().addListener((o, a, b) -> resize(host.getWidth(), host.getHeight()));
		resize(host.getWidth(), host.getHeight());
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new NodeHighlightSkin(this);
	}
}
