package com.solrirel.ui.canvas.interaction;

import com.solrirel.ui.license4.DraggableNode;
import com.solrirel.ui.license4.EditorContext;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * Follows one drag on the canvas; delta is the distance the mouse moved since the press, in
 * canvas coordinates.
 */
public interface DragListener {

	void onPress(EditorContext editor, MouseEvent evt);

	void onDrag(EditorContext editor, MouseEvent evt, Point2D delta);

	void onRelease(EditorContext editor, MouseEvent evt, Point2D delta);

	/** The drag of a bend point of a connection. */
	static DragListener forBendPoint(DraggableNode node) {
		return new NodeDragHandler(node);
	}
}
