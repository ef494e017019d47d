package com.solrirel.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.app.AppContext;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Bounds2;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.license4.ChangeBinder;
import com.solrirel.ui.license4.CircleNode;
import com.solrirel.ui.license4.ConnectionController;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.license4.ParentNode;
import com.solrirel.ui.license4.ResizeHandle;
import com.solrirel.ui.startupcheck.ModelSnapshotRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.scene.shape.MoveTo;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the model editor through mouse events on its canvas, as a user would.
 */
class ModelEditorTest {

	private Stage stage;
	private EditorContext editor;
	private Root root;

	@BeforeEach
	void open() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
			Application.setUserAgentStylesheet(AppContext.getInstance().getPreferences().getTheme().getUserAgentStylesheet());
			root = ConnectionFactory.createRoot(EditorType.PLS);
			Map<String, IndicatorDetails> indicators = new LinkedHashMap<>();
			for (String name : List.of("x1", "y1")) {
				IndicatorDetails details = new IndicatorDetails();
				details.setName(name);
				details.setIndex(indicators.size());
				details.setScaleInformation(new ScaleInformation());
				details.getScaleInformation().setType(name.equals("x1") ? ScaleType.BINARY : ScaleType.METRIC);
				indicators.put(name, details);
			}
			root.setIndicatorDetails(indicators);
			editor = new EditorContext(root);
			stage = new Stage();
			stage.setScene(new Scene(new StackPane(editor), 1000, 700));
			stage.show();
		});
	}

	@AfterEach
	void close() throws Exception {
		FxThread.run(stage::close);
	}

	@Test
	void drawsLatentVariablesWithIndicatorsAndConnectsThem() throws Exception {
		FxThread.run(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(100, 100);
			click(400, 100);
			List<Node> latents = root.getNodes(ModelType.LATENT_VARIABLE);
			assertEquals(List.of("Latent variable 1", "Latent variable 2"), latents.stream().map(Node::getCaption).toList());

			assertTrue(editor.dropIndicator("x1", center(latents.get(0))));
			assertTrue(editor.dropIndicator("y1", center(latents.get(1))));
			assertFalse(editor.dropIndicator("x1", new Point2D(800, 600)), "only onto a latent variable");
			// a dropped indicator gives its scale type to its node and its construct
			assertEquals(List.of(ScaleType.BINARY, ScaleType.METRIC), latents.stream().map(Node::getScaleType).toList());
			assertEquals(2, root.countConnections(ModelType.CONNECTION_BETWEEN_LV_AND_MV));

			editor.setTool(CommonEditorTool.CONNECTION);
			drag(center(latents.get(0)), center(latents.get(1)));
			Connection path = root.getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
			assertEquals(latents.get(0), path.getSource());
			assertEquals(latents.get(1), path.getTarget());
			assertNotNull(editor.getView(path));

			editor.undo();
			assertTrue(root.getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_LV).isEmpty());
			assertNull(editor.getView(path));
			editor.setTool(CommonEditorTool.TRASH);
			click(center(latents.get(1)));
			assertEquals(List.of(latents.get(0)), root.getNodes(ModelType.LATENT_VARIABLE));
			assertEquals(1, root.getNodes(ModelType.STANDARD_MANIFEST_VARIABLE).size(), "its indicator goes with it");
		});
	}

	@Test
	void theMouseDoubleClickingAPathReachesThatPath() throws Exception {
		// an earlier connection took the real mouse's clicks over the path (a control's box from the canvas corner)
		Connection[] path = new Connection[2];
		Point2D middle = FxThread.call(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(400, 400);
			click(700, 400);
			List<Node> latents = root.getNodes(ModelType.LATENT_VARIABLE);
			assertTrue(editor.dropIndicator("y1", center(latents.get(1))));
			editor.setTool(CommonEditorTool.CONNECTION);
			drag(center(latents.get(0)), center(latents.get(1)));
			path[0] = root.getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
			path[1] = root.getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_MV).get(0);
			editor.setTool(CommonEditorTool.SELECTION);
			return center(latents.get(0)).midpoint(center(latents.get(1))).add(40, 0);
		});
		FxThread.run(() -> {
			// the window moved so that the point is in the middle of the screen
			Point2D screen = editor.getCanvas().localToScreen(middle);
			stage.setX(stage.getX() + 300 - screen.getX());
			stage.setY(stage.getY() + 200 - screen.getY());
			stage.toFront();
		});
		// the display moves the window a little later; the mouse goes there once it has settled
		Thread.sleep(800);
		FxThread.run(() -> new Robot().mouseMove(editor.getCanvas().localToScreen(middle)));
		Thread.sleep(200);
		FxThread.run(() -> {
			Robot mouse = new Robot();
			mouse.mouseClick(MouseButton.PRIMARY);
			mouse.mouseClick(MouseButton.PRIMARY);
		});
		// a PLS path has no dialog: the double click gives it a bend point
		FxThread.await(() -> path[0].getPoints().size() == 1 ? true : null);
		assertEquals(0, path[1].getPoints().size());
	}

	@Test
	void dropsIndicatorsIntoARegressionAndAProcessModel() throws Exception {
		FxThread.run(() -> {
			Root regression = ConnectionFactory.createRoot(EditorType.MULTIPLE_REGRESSION);
			EditorContext mr = new EditorContext(regression);
			assertTrue(mr.dropIndicator("y1", new Point2D(300, 100)));
			Node dependent = regression.getNodes(ModelType.REGRESSION_DEPENDENT_VARIABLE).get(0);
			assertTrue(mr.dropIndicator("x1", new Point2D(100, 300)));
			assertEquals("x1", regression.getNodes(ModelType.REGRESSION_INDEPENDENT_VARIABLE).get(0).getIndicatorName());
			assertEquals(1, regression.countConnections(ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE));
			assertEquals(dependent, regression.getConnections().get(0).getTarget());
			assertTrue(mr.dropIndicator("x2", center(dependent)));
			assertTrue(mr.dropIndicator("x3", center(dependent)));
			assertTrue(mr.addElement(CommonEditorTool.REGRESSION_INTERCEPT, center(dependent)));
			List<Bounds2> placed = regression.getNodes().stream().map(Node::getBounds).toList();
			for (Bounds2 a : placed) {
				assertEquals(1, placed.stream().filter(b -> new Rectangle2D(a.getX(), a.getY(), a.getWidth(), a.getHeight())
						.intersects(b.getX(), b.getY(), b.getWidth(), b.getHeight())).count(), "each beside the others: " + placed);
			}

			Root process = ConnectionFactory.createRoot(EditorType.PROCESS);
			EditorContext prc = new EditorContext(process);
			assertTrue(prc.addElement(CommonEditorTool.PROCESS_LATENT_VARIABLES, new Point2D(100, 100)));
			assertTrue(prc.dropIndicator("x1", new Point2D(120, 120)));
			assertEquals(1, process.countConnections(ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV));
		});
	}

	@Test
	void movesResizesAndRenamesANodeAndUndoesAStep() throws Exception {
		FxThread.run(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(100, 100);
			Node latent = root.getNodes(ModelType.LATENT_VARIABLE).get(0);
			editor.dropIndicator("x1", center(latent));
			Node indicator = root.getNodes(ModelType.STANDARD_MANIFEST_VARIABLE).get(0);
			Bounds2 indicatorBefore = indicator.getBounds();
			editor.setTool(CommonEditorTool.SELECTION);

			drag(new Point2D(60, 60), new Point2D(400, 300));
			assertEquals(List.of(latent, indicator), editor.getSelectedNodes(), "the nodes inside the dragged area");
			click(new Point2D(700, 500));
			assertTrue(editor.getSelectedNodes().isEmpty());

			drag(center(latent), center(latent).add(50, 30));
			assertEquals(150, latent.getX());
			assertEquals(130, latent.getY());
			assertEquals(indicatorBefore.getX() + 50, indicator.getX(), "the indicator moves with its variable");

			ParentNode view = (ParentNode) editor.getView(latent);
			assertTrue(view.isHighlighted());
			ResizeHandle corner = view.getResizeHandles().get(ResizeHandle.Corner.SOUTH_EAST.ordinal());
			Point2D handle = view.localToParent(corner.getBoundsInParent().getCenterX(), corner.getBoundsInParent().getCenterY());
			drag(handle, handle.add(40, 20));
			assertEquals(120, latent.getWidth());
			assertEquals(100, latent.getHeight());
			assertEquals(150, latent.getX());

			Platform.runLater(() -> {
				Stage rename = (Stage) Window.getWindows().stream().filter(w -> w != stage && w.isShowing()).findFirst().orElseThrow();
				TextArea text = (TextArea) rename.getScene().lookup(".text-area");
				text.setText("Loyalty");
				Event.fireEvent(text, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			});
			editor.startRename(view);
			assertEquals("Loyalty", latent.getCaption());
			assertEquals("Loyalty", latent.getName());

			editor.undo();
			assertEquals("Latent variable 1", latent.getCaption());
			editor.undo();
			assertEquals(80, latent.getWidth());
			assertEquals(150, latent.getX());
			editor.redo();
			assertEquals(120, latent.getWidth());
		});
	}

	@Test
	void dragsABendPointAndUndoesIt() throws Exception {
		FxThread.run(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(100, 100);
			click(400, 100);
			List<Node> latents = root.getNodes(ModelType.LATENT_VARIABLE);
			editor.setTool(CommonEditorTool.CONNECTION);
			drag(center(latents.get(0)), center(latents.get(1)));
			Connection path = root.getConnections().get(0);
			editor.setTool(CommonEditorTool.SELECTION);

			Point2D middle = center(latents.get(0)).midpoint(center(latents.get(1))).add(-40, 0);
			click(middle);
			click(middle, 2);
			assertEquals(1, path.getPoints().size(), "a double click adds a bend point");
			ConnectionController controller = (ConnectionController) editor.getView(path);
			assertTrue(controller.getBendPoints().get(0).isVisible(), "the selected connection shows its handles");

			drag(middle, middle.add(0, 60));
			assertEquals(middle.getY() + 60, path.getPoint(0).getY());
			CircleNode handle = controller.getBendPoints().get(0);
			assertEquals(middle.add(0, 60), handle.getPosition());
			MoveTo start = (MoveTo) controller.getElements().get(0);
			assertTrue(start.getY() > center(latents.get(0)).getY(), "the line leaves its source towards the moved bend point");

			editor.undo();
			assertEquals(middle.getY(), path.getPoint(0).getY());
			editor.undo();
			assertTrue(path.getPoints().isEmpty());
		});
	}

	@Test
	void snapsAnExternalLabelToTheLabelItAlignsWith() throws Exception {
		FxThread.run(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(100, 100);
			click(400, 100);
			List<Node> latents = root.getNodes(ModelType.LATENT_VARIABLE);
			latents.forEach(n -> n.getExternalLabel().textProperty().set("R² 0.42"));
			editor.setTool(CommonEditorTool.SELECTION);
			Point2D from = editor.getLabel(latents.get(1)).getCenter();

			mouse(MouseEvent.MOUSE_PRESSED, from, 1);
			mouse(MouseEvent.MOUSE_DRAGGED, from.add(30, 3), 1);
			assertTrue(editor.getGuides().horizontalGuideVisibleProperty().get());
			mouse(MouseEvent.MOUSE_RELEASED, from.add(30, 3), 1);
			assertEquals(30, latents.get(1).getExternalLabel().getOffsetX());
			assertEquals(0, latents.get(1).getExternalLabel().getOffsetY(), "snapped onto the other label's line");
			assertFalse(editor.getGuides().isVisible());
			editor.undo();
			assertEquals(0, latents.get(1).getExternalLabel().getOffsetX());
		});
	}

	@Test
	void showsValidationMarksOnTheElements() throws Exception {
		FxThread.run(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(100, 100);
			Node latent = root.getNodes(ModelType.LATENT_VARIABLE).get(0);
			editor.validate();
			ParentNode view = (ParentNode) editor.getView(latent);
			assertFalse(latent.isValid(), "a latent variable without indicators");
			assertNotNull(view.getEffect());
			assertEquals(latent.getValidationMessage().translation(), ChangeBinder.getMark(view));
		});
	}

	@Test
	void managerOpensSavesAndClosesEditors(@TempDir Path folder) throws Exception {
		Path file = folder.resolve("Model.splsm");
		FxThread.call(() -> {
			TabPane tabs = new TabPane();
			stage.setScene(new Scene(tabs, 800, 600));
			EditorManager manager = EditorManager.getInstance();
			manager.setTabPane(tabs);
			EditorContext opened = manager.open(ConnectionFactory.createRoot(EditorType.PLS), file);
			assertEquals(opened, manager.getActiveEditor().orElseThrow());
			assertEquals("Model", tabs.getTabs().get(0).getText());

			VBox bars = (VBox) ((BorderPane) tabs.getTabs().get(0).getContent()).getTop();
			ToolBar palette = (ToolBar) bars.getChildren().get(bars.getChildren().size() - 1);
			assertEquals(CommonEditorTool.forEditor(EditorType.PLS).size(), palette.getItems().size());
			((ToggleButton) palette.getItems().get(1)).fire();
			assertEquals(CommonEditorTool.LATENT_VARIABLES, opened.getTool());
			assertEquals("Click on the canvas to add a latent variable.",
					((Label) ((BorderPane) tabs.getTabs().get(0).getContent()).getBottom()).getText());
			assertTrue(opened.addElement(CommonEditorTool.LATENT_VARIABLES, new Point2D(50, 50)));
			assertTrue(manager.hasUnsavedChanges());
			assertEquals("*Model", tabs.getTabs().get(0).getText());
			assertTrue(manager.saveAll());
			assertFalse(manager.hasUnsavedChanges());

			manager.closeActiveEditor();
			assertTrue(tabs.getTabs().isEmpty());
			EditorContext reopened = manager.open(file);
			assertEquals(1, reopened.getRoot().getNodes(ModelType.LATENT_VARIABLE).size());
			manager.closeAll();
			assertTrue(manager.getEditors().isEmpty());
			return null;
		});
		assertTrue(Files.size(file) > 0);
	}

	@Test
	void rendersASnapshotOfTheModel() throws Exception {
		FxThread.run(() -> {
			editor.setTool(CommonEditorTool.LATENT_VARIABLES);
			click(100, 100);
		});
		byte[] png = ModelSnapshotRenderer.renderSnapshot(root, true);
		assertNotNull(png);
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
	}

	// ---------------------------------------------------------------------------------------------

	private static Point2D center(Node node) {
		return new Point2D(node.getX() + node.getWidth() / 2, node.getY() + node.getHeight() / 2);
	}

	private void click(double x, double y) {
		click(new Point2D(x, y));
	}

	private void click(Point2D point) {
		click(point, 1);
	}

	private void click(Point2D point, int clicks) {
		mouse(MouseEvent.MOUSE_PRESSED, point, clicks);
		mouse(MouseEvent.MOUSE_RELEASED, point, clicks);
		mouse(MouseEvent.MOUSE_CLICKED, point, clicks);
	}

	private void drag(Point2D from, Point2D to) {
		mouse(MouseEvent.MOUSE_PRESSED, from, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, from.midpoint(to), 1);
		mouse(MouseEvent.MOUSE_DRAGGED, to, 1);
		mouse(MouseEvent.MOUSE_RELEASED, to, 1);
	}

	private void mouse(EventType<MouseEvent> type, Point2D point, int clicks) {
		Point2D scene = editor.getCanvas().localToScene(point);
		Event.fireEvent(editor.getCanvas(), new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, clicks,
				false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
	}
}
