/*
 * Adapts either a CircleNode or a ParentNode into one LicenseContext view built from JavaFX
 * properties, created only through the two of factories. For a ParentNode every property is bound
 * and so tracks the node live. For a CircleNode, position and visibility are bound, while size,
 * shape, bounds and the active flag are fixed when the object is built. Callers read the values
 * through the getters or observe the returned properties.
 */
package com.solrirel.ui.license4;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

public class NodeBoundsProperties implements LicenseContext {
	public static NodeBoundsProperties of(CircleNode dv) {
		return new NodeBoundsProperties(dv);
	}

	public static NodeBoundsProperties of(ParentNode bn) {
		return new NodeBoundsProperties(bn);
	}

	private ObjectProperty<ModelType.NodeShape> shape = new SimpleObjectProperty<>();
	private ObjectProperty<Point2D> position = new SimpleObjectProperty<>();

	private ObjectProperty<Bounds> bounds = new SimpleObjectProperty<>();
	private DoubleProperty width = new SimpleDoubleProperty();
	private DoubleProperty height = new SimpleDoubleProperty();
	private DoubleProperty maxWidth = new SimpleDoubleProperty();
	private DoubleProperty maxHeight = new SimpleDoubleProperty();
	private BooleanProperty visible = new SimpleBooleanProperty();
	private BooleanProperty active = new SimpleBooleanProperty();

	private NodeBoundsProperties(CircleNode circle) {
		position.bind(circle.centerProperty());
		// Diameter is read once, so a later radius change is not reflected; e.g. radius 12 gives
		// 24 for width, height and both maxima.
		double d = circle.getRadius() * 2;
		width.set(d);
		height.set(d);
		maxWidth.set(d);
		maxHeight.set(d);
		// Circle-backed instances have no bounds, so getBounds returns null and callers must
		// handle that.
		bounds.set(null);
		shape.set(ModelType.NodeShape.CIRCLE);
		visible.bind(circle.visibleProperty());
		active.set(true);
	}

	private NodeBoundsProperties(ParentNode parent) {
		position.bind(parent.positionProperty());

		width.bind(parent.widthProperty());
		height.bind(parent.heightProperty());
		maxWidth.bind(parent.maxWidthProperty());
		maxHeight.bind(parent.maxHeightProperty());

		// Uses the parent's bounds in its parent's coordinate space, which include its transforms.
		bounds.bind(parent.boundsInParentProperty());

		// getModel must return a model when this constructor runs, since its shapeProperty is
		// dereferenced here.
		shape.bind(parent.getModel().shapeProperty());
		visible.bind(parent.visibleProperty());
		active.bind(parent.activeProperty());
	}

	@Override
	public Bounds getBounds() {
		return bounds.get();
	}

	@Override
	public Point2D getPosition() {
		return position.get();
	}

	/**
	 * The returned property is bound in both constructors, so setting it directly throws.
	 */
	@Override
	public ObjectProperty<Point2D> positionProperty() {
		return position;
	}

	@Override
	public double getMaxHeight() {
		return maxHeight.get();
	}

	@Override
	public double getMaxWidth() {
		return maxWidth.get();
	}

	@Override
	public ModelType.NodeShape getShape() {
		return shape.get();
	}

	@Override
	public ReadOnlyDoubleProperty heightProperty() {
		return height;
	}

	public BooleanProperty activeProperty() {
		return active;
	}

	public BooleanProperty visibleProperty() {
		return visible;
	}

	@Override
	public ReadOnlyDoubleProperty widthProperty() {
		return width;
	}
}
