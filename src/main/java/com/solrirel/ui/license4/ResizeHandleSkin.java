package com.solrirel.ui.license4;

import javafx.scene.Cursor;
import javafx.scene.control.SkinBase;
import javafx.scene.shape.Rectangle;

/**
 * Draws a resize handle as a small square with the resize cursor of its corner.
 */
public class ResizeHandleSkin extends SkinBase<ResizeHandle> {

	public ResizeHandleSkin(ResizeHandle handle) {
		super(handle);
		Rectangle square = new Rectangle(9, 9);
		ColorParser.style().fill("-color-bg-default").stroke("-color-accent-emphasis").applyTo(square);
		getChildren().add(square);
		switch (handle.getCorner()) {
		case NORTH_WEST:
			handle.setCursor(Cursor.NW_RESIZE);
			break;
		case NORTH_EAST:
			handle.setCursor(Cursor.NE_RESIZE);
			break;
		case SOUTH_WEST:
			handle.setCursor(Cursor.SW_RESIZE);
			break;
		case SOUTH_EAST:
			handle.setCursor(Cursor.SE_RESIZE);
			break;
		}
	}
}
