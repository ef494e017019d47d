/*
 * Snaps a dragged label's position to nearby labels and publishes two alignment guide lines as
 * observable properties. snap() adds the drag offset to the position. findAligned() then collects
 * the visible LabelControl nodes of the editor context, other than the dragged one, whose center
 * lies within 5 units on one axis, and keeps only those that exactly match the nearest one. Each
 * non-empty match sets that guide's two endpoints and its visibility flag. Both flags are cleared
 * before every computation, so a guide shows only while the current position still aligns.
 */
package com.solrirel.ui.license4;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

import lombok.Getter;

/**
 * Control für Ausrichtungshilfslinien.
 * 
 * <p>
 * Zeigt temporäre Hilfslinien während des Verschiebens von Objekten an
 * (horizontale und vertikale Ausrichtungshilfen).
 * </p>
 * 
 */
public class LocalLicenseState extends Control implements UiElement {

    /**
     * Returns a fixed depth of 0 whatever the guide state.
     */
    @Override
    public int getDepth() {
        return 0;
    }

    /**
     * Always false, so callers of UiElement.isSelectable never treat the guide overlay as
     * selectable.
     */
    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * Linker Punkt der horizontalen Hilfslinie.
     */
    private ObjectProperty<Point2D> leftPoint = new SimpleObjectProperty<>(new Point2D(0, 0));
    
    /**
     * Rechter Punkt der horizontalen Hilfslinie.
     */
    private ObjectProperty<Point2D> rightPoint = new SimpleObjectProperty<>(new Point2D(0, 0));
    
    /**
     * Ob die horizontale Hilfslinie sichtbar ist.
     */
    private BooleanProperty horizontalGuideVisible = new SimpleBooleanProperty(false);
    
    /**
     * Oberer Punkt der vertikalen Hilfslinie.
     */
    private ObjectProperty<Point2D> topPoint = new SimpleObjectProperty<Point2D>(new Point2D(0, 0));
    
    /**
     * Unterer Punkt der vertikalen Hilfslinie.
     */
    private ObjectProperty<Point2D> bottomPoint = new SimpleObjectProperty<>(new Point2D(0, 0));
    
    /**
     * Ob die vertikale Hilfslinie sichtbar ist.
     */
    private BooleanProperty verticalGuideVisible = new SimpleBooleanProperty(false);

    public LocalLicenseState() {
        // Mouse transparency lets mouse events during a drag pass through the overlay to the nodes
        // below it; with pick-on-bounds off, its bounding box is not hit either.
        setMouseTransparent(true);
        setPickOnBounds(false);
    }

    public ObjectProperty<Point2D> bottomPointProperty() {
        return bottomPoint;
    }

    /**
     * JavaFX calls this when the control needs a skin and none is set; drawing is handed to
     * LocalLicenseStateSkin.
     */
    protected Skin<?> createDefaultSkin() {
        return new LocalLicenseStateSkin(this);
    }

    public ObjectProperty<Point2D> leftPointProperty() {
        return leftPoint;
    }

    public ObjectProperty<Point2D> rightPointProperty() {
        return rightPoint;
    }

    public BooleanProperty horizontalGuideVisibleProperty() {
        return horizontalGuideVisible;
    }

    public BooleanProperty verticalGuideVisibleProperty() {
        return verticalGuideVisible;
    }

    public ObjectProperty<Point2D> topPointProperty() {
        return topPoint;
    }

    /**
     * Rastet die Position pos + dxdy an ausgerichteten Elementen ein und aktualisiert die Hilfslinien.
     * @param cn
     * @param pos
     * @param dxdy
     * @param w
     * @return die eingerastete Position, oder null, wenn pos oder w fehlt
     */
    public Point2D snap(EditorContext cn, Point2D pos, Point2D dxdy, LabelControl w) {
        // Only pos and w are checked here, so dxdy must be non-null or computeSnap fails on
        // dxdy.getX(); the early exit hides both guides so no old line stays visible.
        if (pos == null || w == null) {
            horizontalGuideVisible.set(false);
            verticalGuideVisible.set(false);
            return null;
        }
        return computeSnap(cn, pos, dxdy, w);
    }

    private Point2D computeSnap(EditorContext cn, Point2D pos, Point2D dxdy, LabelControl w) {
        // The candidate position is the position plus the drag offset, e.g. pos (100, 50) with
        // dxdy (3, -2) gives (103, 48).
        double x = pos.getX() + dxdy.getX();
        double y = pos.getY() + dxdy.getY();
        Double left = 0d;
        Double top = 0d;
        double snappedX = x;
        double snappedY = y;

        // Clearing both flags first makes a guide from an earlier call disappear when nothing
        // aligns now; the branches below switch on only the guides that match.
        horizontalGuideVisible.set(false);
        verticalGuideVisible.set(false);

        // Elemente auf gleicher Höhe bzw. in gleicher Spalte suchen
        var yAligned = findAligned(cn, y, w, Point2D::getY);
        // The y pass finds labels in the same row and drives the horizontal guide; the x pass
        // finds labels in the same column and drives the vertical guide.
        var xAligned = findAligned(cn, x, w, Point2D::getX);

        if (yAligned.isEmpty() == false) {
            // The horizontal guide spans from the leftmost to the rightmost aligned center,
            // widened by min/max to also reach the unsnapped x; its height is the shared center y,
            // which also becomes the snapped y.
            left = yAligned.stream().map(LabelControl::getCenter).mapToDouble(Point2D::getX).min().orElseThrow();
            var right = yAligned.stream().map(LabelControl::getCenter).mapToDouble(Point2D::getX).max().orElseThrow();
            snappedY = yAligned.get(0).getCenter().getY();
            left = Math.min(x, left);
            right = Math.max(x, right);
            leftPoint.set(new Point2D(left, snappedY));
            rightPoint.set(new Point2D(right, snappedY));
            horizontalGuideVisible.set(true);
        }

        if (xAligned.isEmpty() == false) {
            // Same as the row case: the guide runs at the matched column x, from the smallest to
            // the largest center y, widened to include the unsnapped y rather than snappedY.
            top = xAligned.stream().map(LabelControl::getCenter).mapToDouble(Point2D::getY).min().orElseThrow();
            var bottom = xAligned.stream().map(LabelControl::getCenter).mapToDouble(Point2D::getY).max().orElseThrow();
            snappedX = xAligned.get(0).getCenter().getX();

            top = Math.min(y, top);
            bottom = Math.max(y, bottom);
            topPoint.set(new Point2D(snappedX, top));
            bottomPoint.set(new Point2D(snappedX, bottom));
            verticalGuideVisible.set(true);
        }

        // An axis without a match keeps its unsnapped coordinate, e.g. with a row match only the
        // result is (103, matched y).
        return new Point2D(snappedX, snappedY);
    }

    private List<LabelControl> findAligned(EditorContext cn, double v, LabelControl w, Function<Point2D, Double> selector) {
        Comparator<LabelControl> byDistance = new Comparator<LabelControl>() {
            public int compare(LabelControl w1, LabelControl w2) {
                double r1 = selector.apply(w1.getCenter());
                double d1 = Math.abs(r1 - v);
                double r2 = selector.apply(w2.getCenter());
                double d2 = Math.abs(r2 - v);
                // Sorts candidates by absolute distance to v on the selected axis, nearest first.
                return BigDecimal.valueOf(Math.abs(d1)).compareTo(BigDecimal.valueOf(Math.abs(d2)));
            }
        };

        // Candidates are visible LabelControl content nodes other than w whose center lies
        // strictly within 5 of v; a center exactly 5 away is excluded.
        var top = cn.getContentNodes().stream()
                .filter(LabelControl.class::isInstance)
                .map(LabelControl.class::cast)
                .filter(Node::isVisible)
                .filter(x -> x != w)
                .filter(x -> Math.abs(selector.apply(x.getCenter()) - v) < 5)
                .sorted(byDistance)
                .collect(Collectors.toList());
        if (top.isEmpty()) return List.of();

        // Keeps only candidates whose coordinate equals the nearest one's exactly, e.g. v = 103
        // with centers at 101 and 104 sorts 104 first and returns just the labels at 104, so
        // get(0) in computeSnap yields that value.
        return top.stream()
                .filter(x -> selector.apply(x.getCenter()).compareTo(selector.apply(top.get(0).getCenter())) == 0)
                .collect(Collectors.toList());
    }

    /**
     * Koordinatenpaar.
     */
    public static class Coordinate {

        private @Getter Double x, y;

        public Coordinate(Double x, Double y) {
            this.x = x;
            this.y = y;
        }
    }

}
