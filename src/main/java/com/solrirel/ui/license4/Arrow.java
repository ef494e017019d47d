/*
 * Draws a decoration shape, such as an arrowhead, at one end of a connection; bindings alone size,
 * turn and place it. The constructor copies the shape's path elements, then builds a translate,
 * scale and rotate chain. The rotation turns the shape about its top-centre by an angle derived
 * from start and end. The scale maps the shape's maxX onto arrowHeadSize, and the translation puts
 * the scaled top-centre on start. Whenever any of the three transforms changes, updateCross maps
 * the shape's bottom-centre through the same chain into cross.
 */
package com.solrirel.ui.license4;

import com.solrirel.api.enums.Decoration;

import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.shape.Path;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class Arrow extends Path implements UiElement {

    /**
     * Target size for the shape's maxX, default 40; the scale below divides it by that maxX.
     */
    private final DoubleProperty arrowHeadSize = new SimpleDoubleProperty(40);
    private final ConnectionController edge;
    private final ObjectProperty<Point2D> endpoint = new SimpleObjectProperty<>(new Point2D(0.0, 0.0));
    private final ObjectProperty<Point2D> referencePoint = new SimpleObjectProperty<>(new Point2D(0.0, 0.0));
    /**
     * Bottom-centre of the transformed shape; it stays at the origin until a transform change
     * first runs updateCross.
     */
    private final ObjectProperty<Point2D> cross = new SimpleObjectProperty<>(new Point2D(0.0, 0.0));
    private Decoration.DecorationShape shape;

    public Arrow(ConnectionController edge, Decoration decoration, ObjectProperty<Point2D> start, ObjectProperty<Point2D> end) {
        this.edge = edge;
        // Unmanaged, so parent layout neither moves nor resizes the path; its placement comes only
        // from the transforms.
        setManaged(false);
        setPickOnBounds(false);
        setMouseTransparent(false);
        setStrokeWidth(1.0);
        styleProperty().bind(edge.getView().strokeStyleProperty());
        shape = decoration.toShape();
        getElements().addAll(shape.toPathElements());

        DoubleBinding binding = Bindings.createDoubleBinding(() -> start.get().getX(), start);

        DoubleBinding binding1 = Bindings.createDoubleBinding(() -> start.get().getY(), start);

        Scale scale = new Scale();
        // Both axes divide by maxX so the shape keeps its proportions; for example maxX 20 and
        // size 40 give a factor of 2 on x and y.
        scale.xProperty().bind(arrowHeadSize.divide(shape.getMaxX()));
        scale.yProperty().bind(arrowHeadSize.divide(shape.getMaxX()));

        ObjectBinding<Point2D> binding2 = Bindings.createObjectBinding(() -> scale.transform(shape.getCenterTop()), arrowHeadSize);

        // Moves the scaled tip of the shape onto the start point
        Translate translate = new Translate();
        translate.xProperty().bind(binding.subtract(Bindings.createDoubleBinding(() -> binding2.get().getX(), binding2)));
        translate.yProperty().bind(binding1.subtract(Bindings.createDoubleBinding(() -> binding2.get().getY(), binding2)));

        Rotate rotate = new Rotate();
        rotate.setPivotX(shape.getCenterTop().getX());
        rotate.setPivotY(shape.getCenterTop().getY());
        rotate.angleProperty().bind(Bindings.createDoubleBinding(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                return computeAngle();
            }

            private Double computeAngle() throws Exception {
                Double angle = 0d;
                // If either point is null the angle stays 0. Example: start (0,0), end (10,0)
                // gives atan2(0,-10) = π, minus π/2 is 90°, so the angle is -90°.
                if (start.get() != null && end.get() != null) {
                    double radians = Math.atan2(start.get().getY() - end.get().getY(), start.get().getX() - end.get().getX());
                    double degrees = Math.toDegrees(radians - Math.PI / 2);
                    angle = degrees - 180;
                }
                return angle;
            }
        }, start, end));

        // Order matters: JavaFX applies the last transform in the list to a point first, so points
        // are rotated about the unscaled top-centre, then scaled, then translated. updateCross
        // walks the list backwards to reproduce exactly this.
        getTransforms().add(translate);
        getTransforms().add(scale);
        getTransforms().add(rotate);
        getTransforms().forEach((transform) -> transform.setOnTransformChanged((event) -> updateCross()));
    }

    @Override
    public int getDepth() {
        return 9;
    }

    @Override
    public UiElement getElement() {
        return edge;
    }

    private void updateCross() {
        Point2D d = shape.getCenterBottom();
        for (int i = getTransforms().size() - 1; i >= 0; i--) {
            d = getTransforms().get(i).transform(d);
        }
        cross.set(d);
    }

}
