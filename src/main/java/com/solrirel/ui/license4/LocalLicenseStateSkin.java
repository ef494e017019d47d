package com.solrirel.ui.license4;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.control.SkinBase;
import javafx.scene.shape.Line;

/**
 * Draws the alignment guides: a horizontal and a vertical dashed line between their end points,
 * each shown while its guide is visible.
 */
public class LocalLicenseStateSkin extends SkinBase<LocalLicenseState> {

	public LocalLicenseStateSkin(LocalLicenseState guides) {
		super(guides);
		Line horizontal = line(guides.leftPointProperty(), guides.rightPointProperty());
		horizontal.visibleProperty().bind(guides.horizontalGuideVisibleProperty());
		Line vertical = line(guides.topPointProperty(), guides.bottomPointProperty());
		vertical.visibleProperty().bind(guides.verticalGuideVisibleProperty());
		getChildren().addAll(horizontal, vertical);
	}

	private static Line line(ObjectProperty<Point2D> start, ObjectProperty<Point2D> end) {
		Line line = new Line();
		line.setManaged(false);
		line.startXProperty().bind(Bindings.createDoubleBinding(() -> start.get().getX(), start));
		line.startYProperty().bind(Bindings.createDoubleBinding(() -> start.get().getY(), start));
		line.endXProperty().bind(Bindings.createDoubleBinding(() -> end.get().getX(), end));
		line.endYProperty().bind(Bindings.createDoubleBinding(() -> end.get().getY(), end));
		line.getStrokeDashArray().addAll(4d, 4d);
		ColorParser.style().stroke("-color-accent-emphasis").applyTo(line);
		return line;
	}
}
