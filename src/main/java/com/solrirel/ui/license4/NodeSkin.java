package com.solrirel.ui.license4;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;

/**
 * The skin of the canvas controls (editor, node, connection): it shows the parts the control
 * hands it (open to the snapshot renderer, which measures them). The editor's first part is its
 * canvas pane.
 */
public class NodeSkin extends SkinBase<Control> {

	public NodeSkin(Control control, Node... parts) {
		super(control);
		getChildren().addAll(parts);
	}
}
