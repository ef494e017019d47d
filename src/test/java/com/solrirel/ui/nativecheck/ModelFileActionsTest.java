package com.solrirel.ui.nativecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.actions.Action;
import com.solrirel.actions.ConvertEditorAction;
import com.solrirel.actions.EditorMenuItem;
import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.PlsFile;
import com.solrirel.activation.Project;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.licensing.License2;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.ui.MainWindow;
import com.solrirel.ui.editor.EditorManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The actions on model files (new model, convert) and the settings kept beside a model. They need
 * PlsFile, an AlgorithmHandler, so they stay out of the Maven test build until the model-file
 * settings compile.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelFileActionsTest {

	static License2 noLicence;
	static Path workspace;
	static Project study;

	@BeforeAll
	static void openWorkspace() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		workspace = Files.createTempDirectory("workspace");
		noLicence = LicenseManager.getInstance().getLicense();
		FxThread.run(() -> {
			LicenseManager.getInstance().setLicense(WorkspaceTest.ALL_FEATURES);
			new MainWindow(new Stage()).show();
			AppContext.getInstance().openWorkspace(workspace.toFile());
			study = AppContext.getInstance().createProject("Study");
		});
	}

	@Test
	@Order(1)
	void newModelIsAnEmptyModelOfItsTypeOpenInAnEditor() throws Exception {
		run(new EditorMenuItem(study, EditorType.CBSEM));
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("sem"));
		FxThread.click(dialog, "Create");
		Root open = FxThread.await(() -> EditorManager.getInstance().getActiveEditor().map(e -> e.getRoot()).orElse(null));
		assertEquals(EditorType.CBSEM, open.getEditorType());
		Root saved = FileService.getInstance().load(workspace.resolve("Study/sem.splscb"));
		assertEquals(EditorType.CBSEM, saved.getEditorType());
		assertTrue(saved.getNodes().isEmpty());
		assertInstanceOf(AlgorithmHandler.class, study.findItem("sem.splscb"));
	}

	@Test
	@Order(2)
	void settingsAreKeptBesideTheModelAndGoWithADuplicate() throws Exception {
		PlsFile sem = (PlsFile) study.findItem("sem.splscb");
		ModelFileSettings settings = sem.getModelFileSettings();
		settings.getGeneralSettings().setCurrentModelName("first");
		sem.saveModelFileSettings(settings);
		assertTrue(Files.readString(workspace.resolve("Study/sem.splscb.settings.json")).contains("first"));
		PlsFile copy = (PlsFile) sem.createChild(sem.getPath(), "sem2.splscb");
		assertEquals("first", copy.getModelFileSettings().getGeneralSettings().getCurrentModelName());
	}

	@Test
	@Order(3)
	void convertOpensAModelOfTheChosenType() throws Exception {
		assertTrue(FileService.getInstance().save(WorkspaceTest.pathModel(), workspace.resolve("Study/paths.splsm"), false));
		FxThread.run(() -> ProjectTreeView.getInstance().open(study.findItem("paths.splsm")));
		run(new ConvertEditorAction());
		Window dialog = FxThread.window("smart-dialog");
		FxThread.run(() -> {
			@SuppressWarnings("unchecked")
			ComboBox<EditorType> types = (ComboBox<EditorType>) dialog.getScene().getRoot().lookupAll(".combo-box").stream()
					.filter(box -> ((ComboBox<?>) box).getItems().contains(EditorType.CBSEM)).findFirst().orElseThrow();
			types.setValue(EditorType.CBSEM);
			((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("paths_cb");
		});
		FxThread.click(dialog, "Create");
		Root open = FxThread.await(() -> EditorManager.getInstance().getActiveEditor().map(e -> e.getRoot())
				.filter(root -> root.getEditorType() == EditorType.CBSEM).orElse(null));
		assertEquals(2, open.getNodes(ModelType.CBSEM_LATENT_VARIABLE).size());
		Root saved = FileService.getInstance().load(workspace.resolve("Study/paths_cb.splscb"));
		assertEquals(1, saved.getNodes(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE).size());
		assertEquals(2, saved.getConnections().size());
	}

	@Test
	@Order(4)
	void withoutLicenceNewModelAndConvertRefuse() throws Exception {
		FxThread.run(() -> LicenseManager.getInstance().setLicense(noLicence));
		for (Action action : List.of(new EditorMenuItem(study, EditorType.PLS), new ConvertEditorAction())) {
			run(action);
			Window refusal = FxThread.window("smart-dialog");
			assertEquals(1, FxThread.call(() -> refusal.getScene().getRoot().lookupAll(".button").size()));
			FxThread.run(() -> ((Button) refusal.getScene().getRoot().lookup(".button")).fire());
			FxThread.await(() -> refusal.isShowing() ? null : true);
		}
		try (var files = Files.list(workspace.resolve("Study"))) {
			assertEquals(List.of("paths.splsm", "paths_cb.splscb", "sem.splscb", "sem2.splscb"),
					files.map(p -> p.getFileName().toString()).filter(n -> !n.endsWith(".json")).sorted().toList());
		}
	}

	private static void run(Action action) {
		Platform.runLater(() -> action.run(null));
	}
}
