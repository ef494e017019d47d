package com.solrirel.actions;

import static com.solrirel.TestLicences.licence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.licensing.Feature;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.analysis.algorithms.MultipleRegressionTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.FileChooserDialogs;
import com.solrirel.ui.calculationwizard.AbstractSettingsTab;
import com.solrirel.ui.datafileeditor.DataFileChooser;
import com.solrirel.ui.datafileeditor.DataFileEditor;
import com.solrirel.ui.datafileeditor.DataFileEditorModel;
import com.solrirel.ui.datafileeditor.DataFileSection;
import com.solrirel.ui.dataimport.DataFileSettingsStore;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.nativecheck.ProjectTreeView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileActionsTest {

	@TempDir
	Path folder;

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	@AfterEach
	void withdrawLicence() {
		LicenseManager.getInstance().setLicense(licence(false, Feature.PLS));
	}

	/** Imports a data file of 4 cases into a project through the action and opens it in the view. */
	private File importThroughTheAction() throws Exception {
		Path project = Files.createDirectory(folder.resolve("project"));
		File data = Files.writeString(folder.resolve("d.csv"), "g,h,v\n1,1,2.5\n1,2,3.1\n2,1,4.2\n2,1,5.3\n").toFile();
		FileChooserDialogs.datafileImportChooser = () -> data;
		ImportHandlerFactory.getViewModel().setSelection(List.of(new Project(project.toFile())));
		ImportDataFileAction action = new ImportDataFileAction();
		// Without a licence feature the import is disabled.
		LicenseManager.getInstance().setLicense(licence(false, Feature.PLS));
		assertTrue(action.disabledCondition().get());
		LicenseManager.getInstance().setLicense(licence(Feature.PLS));
		assertFalse(action.disabledCondition().get());
		AppContext.getInstance().openWorkspace(folder.toFile());
		TreeView<Object> explorer = FxThread.call(TreeView::new);
		FxThread.run(() -> ProjectTreeView.getInstance().attach(explorer));
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			action.run(null);
			done.complete(null);
		});
		FxThread.click(FxThread.window("smart-dialog"), "Import");
		done.get(10, TimeUnit.SECONDS);
		// The explorer lists the imported file (its settings beside it are no project file).
		assertEquals(List.of("d.csv"), FxThread.call(() -> explorer.getRoot().getChildren().get(0).getChildren().stream()
				.map(item -> item.getValue().toString()).toList()));
		File imported = project.resolve("d.csv").toFile();
		TabPane editors = FxThread.call(TabPane::new);
		FxThread.run(() -> DataFileEditor.open(imported, editors));
		TabPane sections = (TabPane) FxThread.call(() -> editors.getTabs().get(0).getContent());
		assertEquals(DataFileSection.values().length, sections.getTabs().size());
		return imported;
	}

	@Test
	void importedFileGivesGroupsAndAModelItsIndicators() throws Exception {
		File imported = importThroughTheAction();
		DataFileEditorModel model = DataFileEditorModel.getInstance();
		assertEquals(List.of("g", "h"), model.getGroupColumns());
		List<GroupDefinition> groups = model.generateGroups(List.of("g", "h"), 2);
		assertEquals(1, groups.size());
		assertEquals("g=2, h=1", groups.get(0).getName());
		FxThread.run(() -> model.addGroup(groups.get(0)));
		assertEquals(2, model.getGroups().get(0).getHits());
		// A model of the project chooses the data file.
		Root root = ConnectionFactory.createRoot(EditorType.PLS);
		root.setOwner(ImportHandlerFactory.getInstance().getActiveProject().createResource("m.splsm"));
		ComboBox<File> chooser = FxThread.call(() -> DataFileChooser.create(root));
		assertEquals(List.of(imported), chooser.getItems());
		// a data file imported while the model is open is offered when the choice opens
		File later = Files.copy(imported.toPath(), imported.toPath().resolveSibling("e.csv")).toFile();
		Files.copy(DataFileSettingsStore.settingsFile(imported).toPath(), DataFileSettingsStore.settingsFile(later).toPath());
		FxThread.run(() -> Event.fireEvent(chooser, new Event(ComboBoxBase.ON_SHOWING)));
		assertEquals(List.of(imported, later), chooser.getItems());
		FxThread.run(() -> chooser.setValue(imported));
		assertEquals("d.csv", root.getDataFileId());
		assertTrue(root.dirtyProperty().get());
		assertEquals(List.of("g", "h", "v"), List.copyOf(root.getIndicatorDetails().keySet()));
	}

	@Test
	void scalesLinkOpensTheModelsDataFile() throws Exception {
		File imported = importThroughTheAction();
		File other = Files.copy(imported.toPath(), imported.toPath().resolveSibling("e.csv")).toFile();
		Files.copy(DataFileSettingsStore.settingsFile(imported).toPath(), DataFileSettingsStore.settingsFile(other).toPath());
		FxThread.run(() -> DataFileEditor.open(other));
		ModelFileSettings settings = new ModelFileSettings();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.MULTIPLE_REGRESSION).settings(settings)
				.graphicModel(ConnectionFactory.createRoot(EditorType.MULTIPLE_REGRESSION))
				.project(ImportHandlerFactory.getInstance().getActiveProject()).dataFile(imported).build();
		EditorContext unsaved = FxThread.call(() -> {
			EditorManager.getInstance().closeAll();
			EditorManager.getInstance().setTabPane(new TabPane());
			Root model = ConnectionFactory.createRoot(EditorType.MULTIPLE_REGRESSION);
			model.setDirty(true);
			return EditorManager.getInstance().open(model, imported.toPath().resolveSibling("m.splsrm"));
		});
		Hyperlink link = FxThread.call(() -> {
			AbstractSettingsTab<?> tab = new MultipleRegressionTab();
			tab.initialize(settings, context);
			tab.setDeferredRunner(Runnable::run);
			return ((ScrollPane) tab.getContent()).getContent().lookupAll(".hyperlink").stream().map(Hyperlink.class::cast)
					.filter(found -> found.getText().startsWith("Set the scales")).findFirst().orElseThrow();
		});
		// an unsaved model: Cancel keeps its editor open, No closes it without saving
		Platform.runLater(link::fire);
		FxThread.click(FxThread.window("smart-dialog"), "Cancel");
		assertEquals(other, FxThread.call(DataFileEditorModel.getInstance()::getFile));
		assertEquals(List.of(unsaved), EditorManager.getInstance().getEditors());
		Platform.runLater(link::fire);
		FxThread.click(FxThread.window("smart-dialog"), "No");
		assertEquals(imported, FxThread.await(() -> imported.equals(DataFileEditorModel.getInstance().getFile()) ? imported : null));
		assertEquals(List.of(), EditorManager.getInstance().getEditors());
		assertFalse(imported.toPath().resolveSibling("m.splsrm").toFile().exists());
	}

	@Test
	void importWithNothingSelectedGoesToTheOnlyProjectElseAsksForOne(@TempDir Path elsewhere) throws Exception {
		Path only = Files.createDirectory(folder.resolve("only"));
		File data = Files.writeString(elsewhere.resolve("d.csv"), "v\n1\n2\n").toFile();
		FileChooserDialogs.datafileImportChooser = () -> data;
		ImportHandlerFactory.getViewModel().setSelection(List.of());
		LicenseManager.getInstance().setLicense(licence(Feature.PLS));
		AppContext.getInstance().openWorkspace(folder.toFile());
		Platform.runLater(() -> new ImportDataFileAction().run(null));
		FxThread.click(FxThread.window("smart-dialog"), "Import");
		FxThread.await(() -> only.resolve("d.csv").toFile().isFile() ? true : null);
		assertTrue(DataFileSettingsStore.settingsFile(only.resolve("d.csv").toFile()).isFile());
		// with two projects and none selected the dialog asks for the project
		Path second = Files.createDirectory(folder.resolve("second"));
		AppContext.getInstance().refresh();
		Platform.runLater(() -> new ImportDataFileAction().run(null));
		Window dialog = FxThread.window("smart-dialog");
		@SuppressWarnings("unchecked")
		ComboBox<Project> projects = (ComboBox<Project>) FxThread.call(() -> dialog.getScene().getRoot().lookup(".combo-box"));
		assertEquals(List.of("only", "second"), projects.getItems().stream().map(Project::getName).toList());
		assertTrue(FxThread.call(() -> dialog.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> "Import".equals(((javafx.scene.control.Button) b).getText())).findFirst().orElseThrow().isDisabled()));
		FxThread.run(() -> projects.setValue(projects.getItems().get(1)));
		FxThread.click(dialog, "Import");
		FxThread.await(() -> second.resolve("d.csv").toFile().isFile() ? true : null);
		// nothing is written outside the workspace
		try (var files = Files.list(elsewhere)) {
			assertEquals(List.of("d.csv"), files.map(file -> file.getFileName().toString()).toList());
		}
	}

	@Test
	void clearingMoreThanTwoGroupsAsksFirst() throws Exception {
		importThroughTheAction();
		DataFileEditorModel model = DataFileEditorModel.getInstance();
		ClearDataGroupsAction clear = new ClearDataGroupsAction();
		assertTrue(FxThread.call(() -> clear.disabledCondition().get()));
		FxThread.run(() -> model.generateGroups(List.of("v"), 1).forEach(model::addGroup));
		assertEquals(4, model.getGroups().size());
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			clear.run(null);
			done.complete(null);
		});
		Window confirm = FxThread.window("smart-dialog");
		FxThread.click(confirm, "No");
		done.get(10, TimeUnit.SECONDS);
		assertEquals(4, model.getGroups().size());
		Platform.runLater(() -> clear.run(null));
		FxThread.click(FxThread.window("smart-dialog"), "Yes");
		assertEquals(0, (int) FxThread.await(() -> model.getGroups().isEmpty() ? 0 : null));
		FxThread.run(() -> model.generateGroups(List.of("g"), 1).forEach(model::addGroup));
		FxThread.run(() -> clear.run(null));
		assertTrue(model.getGroups().isEmpty());
	}
}
