package com.solrirel.ui.license4;

import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.shape.Circle;

/**
 * A small circle on a connection, placed at its centre point: the dongle (the point other
 * connections attach to) or a bend point handle, which the user drags.
 */
public class CircleNode extends Circle implements UiElement, DraggableNode {

	private final ConnectionController connectionController;
	private final Node dongle;
	private final int index;
	private final ObjectProperty<Point2D> center = new SimpleObjectProperty<>(Point2D.ZERO);

	/** The dongle of the connection. */
	public CircleNode(ConnectionController connectionController, Node dongle) {
		this(connectionController, dongle, -1, 3);
	}

	/** The handle of the bend point at index. */
	public CircleNode(ConnectionController connectionController, int index, Point2D position) {
		this(connectionController, null, index, 5);
		setCursor(Cursor.MOVE);
		setPosition(position);
	}

	private CircleNode(ConnectionController connectionController, Node dongle, int index, double radius) {
		super(0, 0, radius);
		this.connectionController = connectionController;
		this.dongle = dongle;
		this.index = index;
		setManaged(false);
		styleProperty().bind(connectionController.strokeStyleProperty());
		layoutXProperty().addListener((o, a, b) -> center.set(new Point2D(getLayoutX(), getLayoutY())));
		layoutYProperty().addListener((o, a, b) -> center.set(new Point2D(getLayoutX(), getLayoutY())));
	}

	public ObjectProperty<Point2D> centerProperty() {
		return center;
	}

	public Point2D getPosition() {
		return center.get();
	}

	/** Moves the circle (only the view; the model follows through a command). */
	public void setPosition(Point2D position) {
		setLayoutX(position.getX());
		setLayoutY(position.getY());
	}

	/** The bend point's index, -1 for the dongle. */
	public int getIndex() {
		return index;
	}

	public boolean isBendPoint() {
		return dongle == null;
	}

	@Override
	public CircleNode getController() {
		return this;
	}

	@Override
	public ConnectionController getConnectionController() {
		return connectionController;
	}

	@Override
	public GraphicModel getModel() {
		return dongle != null ? dongle : connectionController.getConnection();
	}

	/** Both stand for their connection when selected. */
	@Override
	public UiElement getElement() {
		return connectionController;
	}

	@Override
	public int getDepth() {
		return 20;
	}
}
