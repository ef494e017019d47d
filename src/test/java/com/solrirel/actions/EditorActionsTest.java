package com.solrirel.actions;

import static com.solrirel.TestLicences.licence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.SolriRelApplication;
import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.licensing.Feature;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.license4.ParentNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor actions of the Edit menu, run from their keys and entries on a model open in the main window.
 */
class EditorActionsTest {

	private Stage stage;
	private EditorContext editor;
	private Root root;
	private Node image;
	private Node loyalty;
	private Path file;

	@BeforeEach
	void open(@TempDir Path dir) throws Exception {
		file = dir.resolve("model.splsm");
		FxThread.run(() -> {
			EditorManager.getInstance().closeAll();
			stage = new Stage();
			new SolriRelApplication().start(stage);
			EditorManager.getInstance().setTabPane((TabPane) stage.getScene().lookup(".tab-pane"));
			root = ConnectionFactory.createRoot(EditorType.PLS);
			image = ConnectionFactory.createNode(ModelType.LATENT_VARIABLE, root, "Image", new Point2D(100, 100));
			loyalty = ConnectionFactory.createNode(ModelType.LATENT_VARIABLE, root, "Loyalty", new Point2D(400, 100));
			root.addNode(image);
			root.addNode(loyalty);
			editor = EditorManager.getInstance().open(root, file);
		});
		FxThread.await(() -> editor.getScene());
	}

	@AfterEach
	void close() throws Exception {
		FxThread.run(() -> {
			LicenseManager.getInstance().setLicense(null);
			stage.close();
		});
	}

	private MenuItem item(String title) {
		return item(1, title);
	}

	private MenuItem item(int menu, String title) {
		MenuBar bar = (MenuBar) ((BorderPane) stage.getScene().getRoot().getChildrenUnmodifiable().get(0)).getTop();
		return bar.getMenus().get(menu).getItems().stream().filter(i -> title.equals(i.getText())).findFirst().orElseThrow();
	}

	private void press(KeyCode code, boolean shortcut) {
		press(editor, code, shortcut);
	}

	private void press(javafx.scene.Node target, KeyCode code, boolean shortcut) {
		Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, shortcut, false, false));
	}

	private void select(Node node) {
		editor.getSelection().clear();
		editor.getSelection().select(editor.getView(node));
	}

	@Test
	void undoDeleteAndEditSettingsRunFromTheirKeys() throws Exception {
		FxThread.run(() -> {
			MenuBar bar = (MenuBar) ((BorderPane) stage.getScene().getRoot().getChildrenUnmodifiable().get(0)).getTop();
			assertEquals(List.of("Copy", "Paste", "Undo", "Redo", "Delete", "Edit settings", "Bold", "Italic", "Restore the default look",
					"Black and white"),
					bar.getMenus().get(1).getItems().stream().map(MenuItem::getText).toList());
			assertTrue(item("Delete").isDisable(), "nothing selected");
			assertTrue(item("Undo").isDisable(), "nothing to undo");

			select(image);
			assertFalse(item("Delete").isDisable());
			press(KeyCode.DELETE, false);
			assertEquals(List.of(loyalty), root.getNodes(ModelType.LATENT_VARIABLE));
			assertFalse(item("Undo").isDisable());

			press(KeyCode.Z, true);
			assertEquals(Set.of(image, loyalty), Set.copyOf(root.getNodes(ModelType.LATENT_VARIABLE)));
			assertTrue(item("Undo").isDisable(), "one step each: the editor's own key handling did not run as well");
			item("Redo").fire();
			assertEquals(List.of(loyalty), root.getNodes(ModelType.LATENT_VARIABLE), "redone");

			BorderPane tab = (BorderPane) ((TabPane) stage.getScene().lookup(".tab-pane")).getTabs().get(0).getContent();
			ToolBar toolbar = (ToolBar) ((VBox) tab.getTop()).getChildren().get(0);
			press(toolbar, KeyCode.Z, true);
			assertEquals(2, root.getNodes(ModelType.LATENT_VARIABLE).size(), "Ctrl+Z outside the canvas");
			press(toolbar, KeyCode.Y, true);
			press(toolbar, KeyCode.Z, true);
			assertTrue(item("Undo").isDisable() && !item("Redo").isDisable(), "Ctrl+Y outside the canvas");

			select(image);
			assertEquals(8, toolbar.getItems().size());
			((Button) toolbar.getItems().get(2)).fire();
			assertEquals(List.of(loyalty), root.getNodes(ModelType.LATENT_VARIABLE), "the toolbar's Delete");

			select(loyalty);
			press(KeyCode.SPACE, false);
		});
		// Space double-clicks the selected element, which opens its settings
		Window settings = FxThread.window("smart-dialog");
		assertTrue(FxThread.call(() -> settings.getScene().getRoot().lookupAll(".text-input").stream()
				.anyMatch(field -> "Loyalty".equals(((TextInputControl) field).getText()))), "the settings of Loyalty");
		FxThread.run(((Stage) settings)::close);
	}

	@Test
	void ctrlSAndFileSaveWriteTheModel() throws Exception {
		FxThread.run(() -> {
			editor.delete(List.of(loyalty));
			press(KeyCode.S, true);
			assertFalse(root.dirtyProperty().get());
			editor.delete(List.of(image));
		});
		assertEquals(1, FileService.getInstance().load(file).getNodes().size());
		FxThread.run(() -> item(0, "Save").fire());
		assertTrue(FileService.getInstance().load(file).getNodes().isEmpty());
	}

	/** Asks on closing the window with an unsaved model, answers the question, and waits for the window's state. */
	private void closeAndAnswer(Runnable close, String answer, boolean closed) throws Exception {
		Platform.runLater(close);
		FxThread.click(FxThread.window("smart-dialog"), answer);
		FxThread.await(() -> stage.isShowing() != closed ? true : null);
	}

	@Test
	void exitAsksAboutUnsavedModels() throws Exception {
		FxThread.run(() -> editor.delete(List.of(loyalty)));
		closeAndAnswer(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)), "Cancel", false);
		assertTrue(root.dirtyProperty().get());
		closeAndAnswer(() -> item(0, "Exit").fire(), "No", true);
		assertFalse(Files.exists(file), "dropped");
		FxThread.run(stage::show);
		closeAndAnswer(() -> item(0, "Exit").fire(), "Yes", true);
		assertEquals(1, FileService.getInstance().load(file).getNodes().size());
	}

	/** Runs the entry later, as its dialog waits; the licence dialog must show and is closed with OK. */
	private void refusedWithoutLicence(String title) throws Exception {
		Platform.runLater(() -> item(title).fire());
		Window dialog = FxThread.window("smart-dialog");
		assertEquals("Licence required", ((Stage) dialog).getTitle());
		FxThread.click(dialog, "OK");
		FxThread.await(() -> dialog.isShowing() ? null : true);
	}

	@Test
	void boldItalicAndRestoreLookNeedTheirLicence() throws Exception {
		FxThread.run(() -> {
			root.addConnection(ConnectionFactory.createConnection(image, loyalty, root));
			select(image);
			image.setBackgroundColor("#123456");
		});
		refusedWithoutLicence("Bold");
		refusedWithoutLicence("Italic");
		refusedWithoutLicence("Restore the default look");
		FxThread.run(() -> {
			assertFalse(image.getFontBold() || image.getFontItalic());
			assertEquals("#123456", image.getBackgroundColor());

			LicenseManager.getInstance().setLicense(licence(Feature.MOFNT, Feature.MOTHM));
			item("Bold").fire();
			item("Italic").fire();
			assertTrue(image.getFontBold() && image.getFontItalic());
			assertFalse(loyalty.getFontBold() || loyalty.getFontItalic(), "only the selection");

			item("Restore the default look").fire();
			assertFalse(image.getFontBold());
			assertEquals("#99CCFF", image.getBackgroundColor());

			item("Undo").fire();
			assertTrue(image.getFontBold());
			assertEquals("#123456", image.getBackgroundColor());

			// nothing selected: the whole model, the canvas keeping a new model's colour
			editor.getSelection().clear();
			item("Restore the default look").fire();
			assertEquals(List.of("#FFFFFF00", "#99CCFF", "#99CCFF"), List.of(root.getBackgroundColor(), image.getBackgroundColor(), loyalty.getBackgroundColor()));
			item("Black and white").fire();
			Connection path = root.getConnections().get(0);
			assertEquals(List.of("#FFFFFF", "#FFFFFF", "#000000", "#000000", "#000000"), List.of(root.getBackgroundColor(),
					image.getBackgroundColor(), image.getBorderColor(), image.getInnerTextColor(), path.getBorderColor()));
		});
	}

	@Test
	void aCommentKeepsItsTextThroughCommandsASaveAndALoad() throws Exception {
		Node comment = FxThread.call(() -> {
			assertTrue(editor.addElement(CommonEditorTool.COMMENT, new Point2D(100, 400)));
			Node added = root.getNodes(ModelType.POSTIT).get(0);
			Platform.runLater(() -> editor.editSettings((ParentNode) editor.getView(added)));
			return added;
		});
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> ((TextArea) dialog.getScene().lookup("#comment")).setText("Check loyalty items"));
		FxThread.click(dialog, "Apply");
		FxThread.run(() -> {
			editor.delete(List.of(loyalty));
			assertEquals("Check loyalty items", comment.getDescription());
			TextFlow shown = (TextFlow) ((Label) editor.getView(comment).asNode().lookup(".label")).getGraphic();
			assertEquals("Check loyalty items", ((Text) shown.getChildren().get(0)).getText());
			assertTrue(FileService.getInstance().save(root, file, true));
		});
		assertEquals("Check loyalty items", FileService.getInstance().load(file).getNodes(ModelType.POSTIT).get(0).getDescription());
	}
}
