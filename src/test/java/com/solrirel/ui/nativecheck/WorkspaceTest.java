package com.solrirel.ui.nativecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.TestLicences;
import com.solrirel.actions.CopyMenuItem;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.model.license.ModelConverters;
import com.solrirel.ui.MainWindow;
import com.solrirel.ui.dialogs.NewEditorDialog;
import com.solrirel.ui.editor.EditorManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The workspace jobs through the main window's explorer and menus, each result in the explorer and
 * on disk. A licence of the test's own is handed to the facade as the licence front-end does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WorkspaceTest {

	public static final License2 ALL_FEATURES = TestLicences.licence(Feature.values());

	static License2 noLicence;
	static Path workspace;
	static MainWindow window;

	@BeforeAll
	static void openWorkspace() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		workspace = Files.createTempDirectory("workspace");
		noLicence = LicenseManager.getInstance().getLicense();
		FxThread.run(() -> {
			window = new MainWindow(new Stage());
			AppContext.getInstance().openWorkspace(workspace.toFile());
			window.show();
		});
	}

	@Test
	@Order(1)
	void newProjectMakesItsFolder() throws Exception {
		fire(window.getFileMenu(), "Create new project");
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("Survey"));
		FxThread.click(dialog, "Create");
		FxThread.await(() -> explorerItem("Survey"));
		assertTrue(Files.isDirectory(workspace.resolve("Survey")));
	}

	@Test
	@Order(2)
	void doubleClickOpensTheModelInAnEditor() throws Exception {
		assertTrue(FileService.getInstance().save(pathModel(), workspace.resolve("Survey/paths.splsm"), false));
		FxThread.run(() -> ProjectTreeView.getInstance().refresh());
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(workspace.resolve("Survey/paths.splsm").toString()));
		TreeCell<?> cell = FxThread.await(() -> window.getProjectExplorer().lookupAll(".tree-cell").stream()
				.map(c -> (TreeCell<?>) c).filter(c -> "paths.splsm".equals(c.getText())).findFirst().orElse(null));
		FxThread.run(() -> cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
				false, false, false, false, true, false, false, true, false, false, null)));
		Root open = FxThread.await(() -> EditorManager.getInstance().getActiveEditor().map(e -> e.getRoot()).orElse(null));
		assertEquals(3, open.getNodes().size());
		assertSame(cell.getTreeItem().getValue(), open.getOwner());
		assertTrue(FxThread.call(() -> AppContext.getInstance().enabledProperty().get()));
	}

	@Test
	@Order(3)
	void duplicateCopiesTheFileAndItsSettings() throws Exception {
		Files.writeString(workspace.resolve("Survey/paths.splsm" + Project2.SETTINGS_EXTENSION), "{}");
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(workspace.resolve("Survey/paths.splsm").toString()));
		fire(window.getFileMenu(), "Duplicate");
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("paths2"));
		FxThread.click(dialog, "Create");
		FxThread.await(() -> explorerItem("paths2.splsm"));
		assertEquals(3, FileService.getInstance().load(workspace.resolve("Survey/paths2.splsm")).getNodes().size());
		assertTrue(Files.isRegularFile(workspace.resolve("Survey/paths2.splsm" + Project2.SETTINGS_EXTENSION)));
	}

	@Test
	@Order(4)
	void copyTakesTheSelectedFilesOrProjects() throws Exception {
		Project survey = AppContext.getInstance().findProject("Survey");
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(workspace.resolve("Survey/paths2.splsm").toString()));
		fire(window.getEditMenu(), "Copy");
		FxThread.await(() -> CopyMenuItem.folderItems.isEmpty() ? null : true);
		assertEquals(List.of(survey.findItem("paths2.splsm")), List.copyOf(CopyMenuItem.folderItems));
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(survey.getDirectory().getPath()));
		fire(window.getEditMenu(), "Copy");
		FxThread.await(() -> CopyMenuItem.resourceItems.isEmpty() ? null : true);
		assertEquals(List.of(survey), List.copyOf(CopyMenuItem.resourceItems));
		assertTrue(CopyMenuItem.folderItems.isEmpty());
	}

	@Test
	@Order(5)
	void convertingGivesAModelOfTheChosenType() throws Exception {
		FxThread.run(() -> LicenseManager.getInstance().setLicense(ALL_FEATURES));
		assertEquals(List.of(EditorType.CBSEM, EditorType.GSCA, EditorType.PROCESS),
				List.of(ModelConverters.getTargetEditorTypes(EditorType.PLS)));
		Root converted = ModelConverters.getConverter(EditorType.PLS, EditorType.CBSEM).convert(pathModel());
		assertEquals(EditorType.CBSEM, converted.getEditorType());
		assertEquals(List.of("Loyalty", "Trust"), converted.getNodes(ModelType.CBSEM_LATENT_VARIABLE).stream()
				.map(Node::getCaption).sorted().toList());
		assertEquals(1, converted.getNodes(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE).size());
		assertEquals(2, converted.getConnections().size());
	}

	@Test
	@Order(6)
	void withoutLicenceNoModelTypeIsOffered() throws Exception {
		FxThread.run(() -> LicenseManager.getInstance().setLicense(noLicence));
		assertTrue(AppContext.getInstance().getLicenseState().get());
		assertEquals(0, ModelConverters.getTargetEditorTypes(EditorType.PLS).length);
		Project survey = AppContext.getInstance().findProject("Survey");
		Platform.runLater(() -> new NewEditorDialog(survey, EditorType.activeValues(), EditorType.PLS).showDialog());
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("model"));
		assertTrue(FxThread.call(() -> button(dialog, "Create").isDisabled()));
		FxThread.click(dialog, "Cancel");
	}

	@Test
	@Order(7)
	void pasteOfAProjectMakesACopyWithItsFilesUnderAFreeName() throws Exception {
		fire(window.getEditMenu(), "Paste");
		Window dialog = FxThread.window("smart-dialog");
		assertEquals("Copy of Survey", FxThread.call(() -> nameField(dialog).getText()));
		FxThread.click(dialog, "Create");
		FxThread.await(() -> explorerItem("Copy of Survey"));
		assertEquals(3, FileService.getInstance().load(workspace.resolve("Copy of Survey/paths2.splsm")).getNodes().size());
		assertTrue(Files.isRegularFile(workspace.resolve("Copy of Survey/paths.splsm" + Project2.SETTINGS_EXTENSION)));

		fire(window.getEditMenu(), "Paste");
		Window again = FxThread.window("smart-dialog");
		assertTrue(FxThread.call(() -> button(again, "Create").isDisabled()), "the proposed name is taken");
		FxThread.run(() -> nameField(again).setText("Survey 2"));
		FxThread.click(again, "Create");
		FxThread.await(() -> explorerItem("Survey 2"));
		assertTrue(Files.isRegularFile(workspace.resolve("Survey 2/paths.splsm")));
	}

	@Test
	@Order(8)
	void pasteOfAFileIntoAnotherProjectOpensThereAndAsksForAFreeName() throws Exception {
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(workspace.resolve("Survey/paths2.splsm").toString()));
		fire(window.getEditMenu(), "Copy");
		Project other = FxThread.call(() -> AppContext.getInstance().createProject("Other"));
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(other.getDirectory().getPath()));
		fire(window.getEditMenu(), "Paste");
		FxThread.await(() -> explorerItem("paths2.splsm") == null ? null : other.findItem("paths2.splsm"));
		FxThread.run(() -> ProjectTreeView.getInstance().open(other.findItem("paths2.splsm")));
		assertEquals(3, FxThread.call(() -> EditorManager.getInstance().getActiveEditor().orElseThrow().getRoot().getNodes().size()));
		assertTrue(Files.isRegularFile(workspace.resolve("Other/paths2.splsm" + Project2.SETTINGS_EXTENSION)));

		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(other.getDirectory().getPath()));
		fire(window.getEditMenu(), "Paste");
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> nameField(dialog).setText("paths3"));
		FxThread.click(dialog, "Create");
		FxThread.await(() -> other.findItem("paths3.splsm"));
		assertTrue(Files.isRegularFile(workspace.resolve("Other/paths3.splsm" + Project2.SETTINGS_EXTENSION)));
	}

	private static TextField nameField(Window dialog) {
		return (TextField) dialog.getScene().getRoot().lookup(".text-field");
	}

	private static Button button(Window dialog, String text) {
		return dialog.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	static Root pathModel() {
		Root paths = ConnectionFactory.createRoot(EditorType.PLS);
		Node trust = ConnectionFactory.createNode(ModelType.LATENT_VARIABLE, paths, "Trust", new Point2D(100, 100));
		Node loyalty = ConnectionFactory.createNode(ModelType.LATENT_VARIABLE, paths, "Loyalty", new Point2D(300, 100));
		Node indicator = ConnectionFactory.createNode(ModelType.STANDARD_MANIFEST_VARIABLE, paths, "t1", new Point2D(0, 100));
		List.of(trust, loyalty, indicator).forEach(paths::addNode);
		paths.addConnection(ConnectionFactory.createConnection(trust, loyalty, paths));
		paths.addConnection(ConnectionFactory.createConnection(trust, indicator, paths));
		return paths;
	}

	static void fire(Menu menu, String text) throws Exception {
		MenuItem item = FxThread.call(() -> menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow());
		assertFalse(FxThread.call(item::isDisable), text + " is disabled");
		Platform.runLater(item::fire);
	}

	/** The explorer's item whose project or file has the name, or null. */
	static TreeItem<Object> explorerItem(String name) {
		for (TreeItem<Object> project : window.getProjectExplorer().getRoot().getChildren()) {
			if (((Project) project.getValue()).getName().equals(name)) {
				return project;
			}
			for (TreeItem<Object> file : project.getChildren()) {
				if (((Project2) file.getValue()).getName().equals(name)) {
					return file;
				}
			}
		}
		return null;
	}
}
