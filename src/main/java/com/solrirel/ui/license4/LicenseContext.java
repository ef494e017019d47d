package com.solrirel.ui.license4;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

/**
 * The geometry of a node on the canvas, as connections see it: position, size and shape. The
 * bounds are null for a circle given by its centre (the position), which is then its centre.
 */
public interface LicenseContext {

	Bounds getBounds();

	Point2D getPosition();

	ObjectProperty<Point2D> positionProperty();

	double getMaxHeight();

	double getMaxWidth();

	ModelType.NodeShape getShape();

	ReadOnlyDoubleProperty heightProperty();

	ReadOnlyDoubleProperty widthProperty();

	/** The centre: the position of a circle given by its centre, else the middle of the box. */
	default Point2D getCenter() {
		Point2D position = getPosition();
		if (getBounds() == null) {
			return position;
		}
		return position.add(widthProperty().get() / 2, heightProperty().get() / 2);
	}

	/**
	 * Where the line from the centre towards the given point leaves the shape: on the ellipse of
	 * a circle, else on the box.
	 */
	default Point2D getBorderPoint(Point2D towards) {
		Point2D center = getCenter();
		double rx = widthProperty().get() / 2, ry = heightProperty().get() / 2;
		Point2D d = towards.subtract(center);
		if (d.magnitude() == 0 || rx <= 0 || ry <= 0) {
			return center;
		}
		double t;
		if (getShape() == ModelType.NodeShape.CIRCLE) {
			t = 1 / Math.sqrt(d.getX() * d.getX() / (rx * rx) + d.getY() * d.getY() / (ry * ry));
		} else {
			t = Math.min(d.getX() == 0 ? Double.MAX_VALUE : rx / Math.abs(d.getX()), d.getY() == 0 ? Double.MAX_VALUE : ry / Math.abs(d.getY()));
		}
		return center.add(d.multiply(Math.min(1, t)));
	}
}
