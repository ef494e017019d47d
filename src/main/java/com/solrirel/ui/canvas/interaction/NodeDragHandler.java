/*
 * Moves a draggable node while the mouse is dragged and records an undoable change when the button
 * is released. The start position is taken once at construction, each drag offsets it by the
 * cumulative delta with a floor of 10 on both axes, and release builds a composite undo entry that
 * the editor's undo manager executes.
 */
package com.solrirel.ui.canvas.interaction;

import com.solrirel.api.model.Point;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.ConnectionChange;
import com.solrirel.model.actions.PointChangeCommand;
import com.solrirel.model.graphic.Connection;
import com.solrirel.ui.license4.DraggableNode;
import com.solrirel.ui.license4.EditorContext;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * Interaction handler responsible for dragging a node.
 */
class NodeDragHandler implements DragListener {

    private DraggableNode node;
    private Point2D startPosition;

    public NodeDragHandler(DraggableNode node) {
        this.node = node;
        // Captured once, so the delta given to onDrag is treated as the total offset since this
        // handler was created.
        startPosition = new Point2D(node.getLayoutX(), node.getLayoutY());
    }

    private Point2D computeNewPosition(EditorContext editor, Point2D delta) {
        Point2D newPos = null;
        if (startPosition != null) {
            // Pan is fixed at zero, so move equals delta; for example, start (50, 20) and delta
            // (-60, 5) give (10, 25) after clamping.
            var pan = new Point2D(0d, 0d);
            var move = delta.subtract(pan);
            // Keep the node at least 10 units away from the top and left edges
            newPos = new Point2D(
                    Math.max(10.0, startPosition.getX() + move.getX()),
                    Math.max(10.0, startPosition.getY() + move.getY()));
        }
        return newPos;
    }

    @Override
    public void onPress(EditorContext editor, MouseEvent evt) {

    }

    @Override
    public void onDrag(EditorContext editor, MouseEvent evt, Point2D delta) {
        var newPos = computeNewPosition(editor, delta);
        node.getController().setPosition(newPos);
    }

    @Override
    public void onRelease(EditorContext editor, MouseEvent evt, Point2D delta) {
        // A release without movement records nothing in the undo history.
        if (delta.getX() != 0 || delta.getY() != 0) {
            var undo = new CompositeCondition(false);
            var controller = node.getController();
            var connectionController = node.getConnectionController();
            Connection connection = connectionController.getConnection();
            // Connection nodes are recorded by index only; other points also record their new position.
            if (connectionController.isConnectionNode(controller)) {
                undo.add(new ConnectionChange(connection, controller.getIndex()));

            } else {
                Point2D position = controller.getPosition();
                // Replaces the earlier composite with a CompositeCondition(true) holding the
                // node's final position, converted to the API Point type, and its index.
                undo = new CompositeCondition(true).add(new PointChangeCommand(connection,
                        new Point(position.getX(), position.getY()), controller.getIndex()));
            }
            // Executing through the undo manager is what makes the move undoable.
            editor.getUndoManager().execute(undo);
        }
    }
}
