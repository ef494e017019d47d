/*
 * Defines end decorations for connections, each as an ordered outline of points inside a 10 by 10
 * box. Each constant maps to an icon, mirrored left or right for the two arrow kinds, and to a
 * translation key. toShape wraps the outline in a DecorationShape that holds the outline plus
 * fixed centre points (5,0) and (5,10). The shape turns the outline into a closed JavaFX path and
 * reports its extent.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
public enum Decoration implements HumanReadableSettingsProvider {

    /**
     * Two points give a vertical line from (5,0) to (5,10); closing the path only draws back over
     * that line.
     */
    NONE(List.of(new Point2D(5, 0), new Point2D(5, 10))),
    FILLED_ARROW(List.of(new Point2D(5, 0), new Point2D(10, 10), new Point2D(0, 10))),
    /**
     * (5,0) is visited twice, so the closed path traces two strokes meeting at the tip instead of
     * one filled triangle as in FILLED_ARROW.
     */
    ARROW(List.of(new Point2D(5, 0), new Point2D(10, 10), new Point2D(5, 0), new Point2D(0, 10))),
    DIAMOND(List.of(new Point2D(5, 0), new Point2D(10, 5), new Point2D(5, 10), new Point2D(0, 5))),
    SQUARE(List.of(new Point2D(0, 0), new Point2D(10, 0), new Point2D(10, 10), new Point2D(0, 10)));

    /**
     * Order matters: the first point starts the path and each later point adds a line to it.
     */
    private List<Point2D> points;

    /**
     * left only changes the result for FILLED_ARROW and ARROW; the other shapes are symmetric and
     * share one icon.
     */
    public SmartIcon getIcon(boolean left) {
        switch (this) {
        case NONE:
            return SmartIcon.noDecoration;
        case FILLED_ARROW:
            return left ? SmartIcon.filledArrowLeft : SmartIcon.filledArrowRight;
        case ARROW:
            return left ? SmartIcon.arrowDecorationLeft : SmartIcon.arrowDecorationRight;
        case DIAMOND:
            return SmartIcon.diamondDecoration;
        case SQUARE:
            return SmartIcon.squareDecoration;
        default:
            throw new IllegalAccessError();
        }
    }

    public ITranslationKey getTranslationKey() {
        switch (this) {
        case NONE:
            return Messages.ConnectionDecoration_none;
        case FILLED_ARROW:
            return Messages.ConnectionDecoration_filled_arrow;
        case ARROW:
            return Messages.ConnectionDecoration_arrow;
        case DIAMOND:
            return Messages.ConnectionDecoration_diamond;
        case SQUARE:
            return Messages.ConnectionDecoration_rectangle;
        default:
            throw new IllegalAccessError();
        }
    }

    /**
     * Every constant gets the same centre points; only the outline differs.
     */
    public DecorationShape toShape() {
        return new DecorationShape(new Point2D(5, 0), new Point2D(5, 10), points);
    }

    @Data
    @AllArgsConstructor
    public static class DecorationShape {

        Point2D centerTop;
        Point2D centerBottom;
        List<Point2D> points;

        private LineTo toLineTo(Point2D point2d) {
            return new LineTo(point2d.getX(), point2d.getY());
        }

        private MoveTo toMoveTo(Point2D point2d) {
            return new MoveTo(point2d.getX(), point2d.getY());
        }

        /**
         * Largest y among the outline points, or 10 if the list is empty; for DIAMOND both this
         * and getMaxX give 10.
         */
        public double getMaxY() {
            return points.stream().mapToDouble(Point2D::getY).max().orElse(10);
        }

        public double getMaxX() {
            return points.stream().mapToDouble(Point2D::getX).max().orElse(10);
        }

        /**
         * Needs at least one point, since get(0) throws on an empty list. For FILLED_ARROW this
         * yields MoveTo(5,0), LineTo(10,10), LineTo(0,10), ClosePath.
         */
        public List<PathElement> toPathElements() {
            List<PathElement> pathElements = new ArrayList<>();
            pathElements.add(toMoveTo(points.get(0)));
            points.stream().skip(1).map(this::toLineTo).forEach(pathElements::add);
            pathElements.add(new ClosePath());
            return pathElements;
        }
    }
}
