package com.solrirel;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Root of the main window. While locked (a modal dialog is open) its content takes no input and
 * is dimmed by a veil.
 */
public class LockablePane extends StackPane {

	private final Node content;
	private final Pane veil = new Pane();

	public LockablePane(Node content) {
		this.content = content;
		veil.getStyleClass().add("lock-veil");
		veil.setVisible(false);
		getChildren().addAll(content, veil);
	}

	public void setLocked(boolean locked) {
		content.setDisable(locked);
		veil.setVisible(locked);
	}

	public boolean isLocked() {
		return veil.isVisible();
	}
}
