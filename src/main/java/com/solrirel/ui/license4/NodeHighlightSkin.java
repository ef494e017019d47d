/*
 * Skins a SelectableNode with a half-transparent, rounded accent rectangle that follows the node's
 * layout position and size.
 */
package com.solrirel.ui.license4;

import javafx.scene.control.SkinBase;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

public class NodeHighlightSkin extends SkinBase<SelectableNode> {

	public NodeHighlightSkin(SelectableNode node) {
		super(node);

		// Rectangle bound to the node's layout position and size
		Rectangle box = new Rectangle();
		box.setPickOnBounds(false);
		// The overlay ignores the mouse so clicks reach the node beneath it.
		box.setMouseTransparent(true);
		// An outside stroke keeps any border from eating into the node's area.
		box.setStrokeType(StrokeType.OUTSIDE);
		box.xProperty().bind(node.layoutXProperty());
		box.yProperty().bind(node.layoutYProperty());
		box.widthProperty().bind(node.widthProperty());
		box.heightProperty().bind(node.heightProperty());

		ColorParser.style() //
			.fill("-color-accent-muted")
			.opacity(0.5)
			.rounded()
			.applyTo(box);

		getChildren().add(box);
	}

}
