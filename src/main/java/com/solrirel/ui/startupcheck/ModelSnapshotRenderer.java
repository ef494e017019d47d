/*
 * Draws a model Root into an off-screen JavaFX scene and returns the visible content as PNG bytes,
 * or null when anything fails. renderSnapshot hands the work to the FX application thread and
 * blocks until it ends. renderSnapshotWithColor builds an EditorContext inside a StackPane, hides
 * post-its on request, chooses a background fill, takes the snapshot and crops it to the area that
 * computeContentBounds reports. The root's own background color is cleared only while rendering
 * and is put back afterwards.
 */
package com.solrirel.ui.startupcheck;

import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.Theme;
import com.solrirel.app.AppContext;
import com.solrirel.model.graphic.Bounds2;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.license4.ColorParser;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.license4.ConnectionController;
import com.solrirel.ui.license4.NodeSkin;
import com.solrirel.DisplayFlags;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Renders a model snapshot as PNG image bytes.
 */
public class ModelSnapshotRenderer {

    public static final byte[] renderSnapshot(final Root root, final boolean withoutPostits) {

        // Scene and snapshot work has to run on the FX application thread, so the task is queued
        // there and the caller waits in get(); passing a null color leaves the fill to the root
        // color or the theme.
        FutureTask<byte[]> task = new FutureTask<byte[]>(() -> renderSnapshotWithColor(root, withoutPostits, null));
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or an exception thrown by the task gives null, the same result as a
            // failure caught inside renderSnapshotWithColor.
            return null;
        }

    }

    public static final byte[] renderSnapshotWithColor(final Root root, final boolean withoutPostits, final String backgroundColor) {

        // Saved so the finally block can restore it even when rendering fails.
        final String originalBackgroundColor = root.getBackgroundColor();

        try {
            Bootstrap.init();

            final StackPane stack = new StackPane();
            EditorContext editorContext = new EditorContext(root);
            VBox.setVgrow(editorContext, Priority.ALWAYS);
            stack.getChildren().add(editorContext);

            // Post-it elements are made invisible and also unmanaged, so they take no space in
            // layout and, being invisible, are left out of the crop bounds.
            if (withoutPostits) {
                editorContext.getElements().stream().filter(e -> e.getModel() != null).filter(e -> e.getModel().getModelType() == ModelType.POSTIT).forEach(n -> {
                    n.getNode().setVisible(false);
                    n.getNode().setManaged(false);
                });
            }

            // Placing the pane in a scene on a stage lets the stylesheets apply before the
            // snapshot; 100 by 100 is only the scene's initial size.
            final Scene scene = new Scene(stack, 100, 100);
            new Stage().setScene(scene);
            AppContext.getInstance().applyStylesheets(scene);

            final Theme theme = AppContext.getInstance().getPreferences().getTheme();
            final Optional<Color> optionalCanvasBackgroundColor = ColorParser.parse(backgroundColor);
            final Optional<Color> optionalBackgroundColor = ColorParser.parse(root.getBackgroundColor());
            final Color background;
            // The fill is the background color argument if it parses, else the root's color if it
            // is not fully transparent, else the theme default; for example a null argument and a
            // root color with opacity 0 fall through to the theme color.
            if (optionalCanvasBackgroundColor.isPresent()) {
                background = optionalCanvasBackgroundColor.get();
            } else if (optionalBackgroundColor.isPresent() && optionalBackgroundColor.get().getOpacity() > 0) {
                background = optionalBackgroundColor.get();
            } else {
                background = theme.defaultBackgroundColorForModelSnapshots();
            }
            // A fully transparent choice becomes white only when the white fallback flag is on;
            // otherwise the transparent fill is kept.
            final Color finalBackgroundColor = background.getOpacity() > 0 || !DisplayFlags.isWhiteFallbackEnabled() ? background : Color.WHITE;
            // Cleared so the root's own color does not cover the chosen snapshot fill.
            root.setBackgroundColor(null);

            final SnapshotParameters snapshotParams = new SnapshotParameters();
            snapshotParams.setFill(finalBackgroundColor);
            final WritableImage image = stack.snapshot(snapshotParams, null);

            final Bounds2 bounds = computeContentBounds(editorContext);

            BufferedImage buffImg = SwingFXUtils.fromFXImage(image, null);

            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                // The crop corner is floored and clamped at 0, and the size is capped by what
                // remains of the image: bounds x of -3.5 gives 0, and a 500-pixel-wide image with
                // minX 40 and bounds width 600.2 gives min(460, 601) = 460.
                final int minX = Math.max(0, (int) Math.floor(bounds.getX()));
                final int minY = Math.max(0, (int) Math.floor(bounds.getY()));
                final int width = Math.min(buffImg.getMinX() + buffImg.getWidth() - minX, (int) Math.ceil(bounds.getWidth()));
                final int height = Math.min(buffImg.getMinY() + buffImg.getHeight() - minY, (int) Math.ceil(bounds.getHeight()));
                ImageIO.write(buffImg.getSubimage(minX, minY, width, height), "png", os);
                os.flush();

                return os.toByteArray();
            }
        } catch (Throwable t) {
            return null;
        } finally {
            root.setBackgroundColor(originalBackgroundColor);
        }

    }

    private static Bounds2 computeContentBounds(EditorContext ctx) {
        // The minimums start high and the maximums at zero so that the first visible node sets
        // them.
        double minX = 10000, maxX = 0;
        double minY = 10000, maxY = 0;

        // The canvas is taken as the first child of the editor's NodeSkin, and the casts depend on
        // that structure.
        final Pane canvas = (Pane) ((NodeSkin) ctx.getSkin()).getChildren().get(0);
        // si todo está invisible: retornar valor por defecto
        if (canvas.getChildren().stream().noneMatch(Node::isVisible)) {
            return new Bounds2(0, 0, 10, 10);
        }

        for (final Node node : canvas.getChildren()) {
            if (!node.isVisible())
                continue;
            // A connection is measured by the children of its skin, each in its parent's
            // coordinates, rather than by the connection node's own layout bounds.
            if (node instanceof ConnectionController) {
                for (Node child : ((NodeSkin) ((ConnectionController) node).getSkin()).getChildren()) {
                    final Bounds b = child.getBoundsInParent();
                    minX = Math.min(minX, b.getMinX());
                    minY = Math.min(minY, b.getMinY());
                    maxX = Math.max(maxX, b.getMaxX());
                    maxY = Math.max(maxY, b.getMaxY());
                }
            } else {
                final Bounds layoutBounds = node.getLayoutBounds();
                // For other nodes the top-left corner is the larger of the layout-bounds minimum
                // and the layout position on each axis, and the size is the layout-bounds size.
                final double x1 = layoutBounds.getMinX() > node.getLayoutX() ? layoutBounds.getMinX() : node.getLayoutX();
                final double y1 = layoutBounds.getMinY() > node.getLayoutY() ? layoutBounds.getMinY() : node.getLayoutY();
                final double w = layoutBounds.getWidth();
                final double h = layoutBounds.getHeight();
                final double x2 = x1 + w;
                final double y2 = y1 + h;
                minX = Math.min(minX, x1);
                minY = Math.min(minY, y1);
                maxX = Math.max(maxX, x2);
                maxY = Math.max(maxY, y2);
            }
        }
        // One pixel of padding is added on each side, so minX 20 and maxX 120 give x 19 and width
        // 102.
        return new Bounds2(minX - 1, minY - 1, maxX - minX + 2, maxY - minY + 2);
    }

}
