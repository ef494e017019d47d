package com.solrirel.ui.calculationwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.solrirel.ui.nativecheck.WorkspaceTest.ALL_FEATURES;

import com.solrirel.FxThread;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.PlsFile;
import com.solrirel.activation.Project;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.enums.WeightingSchemesEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.licensing.License2;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.ui.MainWindow;
import com.solrirel.ui.dataimport.DataFileParser;
import com.solrirel.ui.dataimport.DataFileSettingsStore;
import com.solrirel.ui.datafileeditor.DataFileEditorModel;
import com.solrirel.ui.nativecheck.ProjectTreeView;
import com.solrirel.ui.reporteditor.ModelResultView;
import com.solrirel.ui.reporteditor.ReportEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The run chain from the Calculate menu: the algorithm dialog on a drawn PLS model with its data
 * file, the setting it keeps, PLS run into a saved report shown in the report view and reopened from
 * the explorer; stop; the errors it shows; the licence it needs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlgorithmDialogTest {

	static License2 noLicence;
	static Path study;
	static Project project;
	static MainWindow window;

	@BeforeAll
	static void openModel() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		Path workspace = Files.createTempDirectory("workspace");
		noLicence = LicenseManager.getInstance().getLicense();
		com.solrirel.app.AppContext.getInstance().updatePreferences(p -> p.setOpenReportFromCalculationDialog(true));
		FxThread.run(() -> {
			LicenseManager.getInstance().setLicense(ALL_FEATURES);
			window = new MainWindow(new Stage());
			window.show();
			AppContext.getInstance().openWorkspace(workspace.toFile());
			project = AppContext.getInstance().createProject("Study");
		});
		study = workspace.resolve("Study");
		dataFile("survey.csv", 30, false);
		dataFile("tiny.csv", 2, false);
		model("model.splsm", "survey.csv");
		model("tiny.splsm", "tiny.csv");
		model("nodata.splsm", null);
		FxThread.run(() -> ProjectTreeView.getInstance().open(project.findItem("model.splsm")));
	}

	@AfterAll
	static void withdrawLicence() throws Exception {
		FxThread.run(() -> LicenseManager.getInstance().setLicense(noLicence));
	}

	@Test
	@Order(1)
	void calculateMenuListsThePlsPluginsInMenuOrderAvailableOnesEnabledWhileAModelIsOpen() throws Exception {
		List<MenuItem> items = FxThread.call(() -> window.getCalculateMenu().getItems().stream()
				.filter(item -> !(item instanceof SeparatorMenuItem)).toList());
		List<AlgorithmPlugin> plugins = Stream.of(AlgorithmPlugin.plsStandardAlgorithmsInMenuOrder(),
				AlgorithmPlugin.plsConsistentAlgorithmsInMenuOrder(), AlgorithmPlugin.plsOrdinalAlgorithmsInMenuOrder()).flatMap(Arrays::stream).toList();
		assertEquals(plugins.stream().map(p -> p.getTranslationKey().translation()).toList(), items.stream().map(MenuItem::getText).toList());
		for (int i = 0; i < plugins.size(); i++) {
			assertEquals(!plugins.get(i).isAvailable(), FxThread.call(items.get(i)::isDisable), plugins.get(i).name());
		}
		assertEquals(2, FxThread.call(() -> window.getCalculateMenu().getItems().stream().filter(SeparatorMenuItem.class::isInstance).count()));
		// Without an active model editor every entry is disabled.
		FxThread.run(() -> window.getEditorTabs().getSelectionModel().clearSelection());
		assertTrue(FxThread.call(() -> window.getCalculateMenu().getItems().stream()
				.filter(item -> !(item instanceof SeparatorMenuItem)).allMatch(MenuItem::isDisable)));
		FxThread.run(() -> window.getEditorTabs().getSelectionModel().selectFirst());
	}

	@Test
	@Order(1)
	void anOpenedModelShowsItsDataFileAndItsIndicators() throws Exception {
		VBox left = FxThread.call(() -> (VBox) ((BorderPane) window.getEditorTabs().getTabs().get(0).getContent()).getLeft());
		assertEquals("survey.csv", FxThread.call(() -> ((File) ((ComboBox<?>) left.getChildren().get(0)).getValue()).getName()));
		assertEquals(List.of("x1", "x2", "y1", "y2", "b"), FxThread.call(() -> List.copyOf(((ListView<?>) left.getChildren().get(1)).getItems())));
	}

	@Test
	@Order(2)
	void plsRunsFromTheMenuKeepsTheChangedSettingAndOpensItsSavedReport() throws Exception {
		fire(AlgorithmPlugin.PLS);
		Window dialog = FxThread.window("smart-dialog");
		assertEquals(List.of("Setup PLS", "Data", "Progress"), FxThread.call(() -> ((TabPane) dialog.getScene().getRoot().lookup(".tab-pane"))
				.getTabs().stream().map(Tab::getText).toList()));
		FxThread.run(() -> {
			@SuppressWarnings("unchecked")
			ComboBox<WeightingSchemesEnum> scheme = (ComboBox<WeightingSchemesEnum>) ((TabPane) dialog.getScene().getRoot()
					.lookup(".tab-pane")).getTabs().get(0).getContent().lookup(".combo-box");
			scheme.setValue(WeightingSchemesEnum.FACTOR);
		});
		FxThread.run(() -> {
		});
		assertEquals(WeightingSchemesEnum.FACTOR, plsFile("model.splsm").getModelFileSettings().getPlsAlgorithmSettings().getWeightingScheme());

		FxThread.click(dialog, Messages.AlgorithmDialog_start_calculation.translation());
		Tab report = FxThread.await(() -> window.getEditorTabs().getTabs().stream().filter(t -> t.getText().equals("model (PLS)")).findFirst().orElse(null));
		FxThread.await(() -> dialog.isShowing() ? null : true);
		assertEquals(List.of("Settings", "Final results", "Quality criteria", "Interim results"), sections(report));
		String saved;
		try (var files = Files.list(study)) {
			saved = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(StoredReports.EXTENSION)).findFirst().orElseThrow();
		}
		assertTrue(saved.startsWith("model_PLS_"));
		assertTrue(com.solrirel.app.AppContext.getInstance().getPreferences().getAlgorithmDialogWidth() > 0);

		// The saved report, listed in the explorer, reopens on a double-click with the same sections and tables.
		Tab reopened = doubleClickInTheExplorer(saved);
		assertEquals(saved.replace(StoredReports.EXTENSION, ""), reopened.getText());
		assertEquals(sections(report), sections(reopened));
		assertEquals(cell(report, 1, 0, 1), cell(reopened, 1, 0, 1));
		decorationChoiceIsKeptAndReopensTheSame(report, saved);
	}

	/**
	 * The drawn model beside the tables shows the path coefficient on the path; the inner model's
	 * decoration switched to f² changes the label, is kept in the model's DecoratorSettings and
	 * comes back when the saved report reopens.
	 */
	private static void decorationChoiceIsKeptAndReopensTheSame(Tab report, String saved) throws Exception {
		ModelResultView view = FxThread.call(() -> (ModelResultView) ((SplitPane) report.getContent()).getItems().get(2));
		Connection path = FxThread.call(() -> view.getRoot().getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_LV).get(0));
		String coefficient = (String) cell(report, 1, 0, 2);
		assertEquals(coefficient, FxThread.call(() -> path.getLabel().getText()));
		FxThread.run(() -> view.getChoice(DecoratorType.INNER_MODEL).setValue(Messages.PlsAlgorithm_f_square.name()));
		assertEquals(Messages.PlsAlgorithm_f_square.name(),
				plsFile("model.splsm").getModelFileSettings().getPlsAlgorithmSettings().getDecoratorSettings().getInnerModelDecoratorId());
		assertFalse(coefficient.equals(FxThread.call(() -> path.getLabel().getText())));
		Tab again = FxThread.call(() -> ReportEditor.open(study.resolve(saved)));
		assertEquals(Messages.PlsAlgorithm_f_square.name(),
				FxThread.call(() -> ((ModelResultView) ((SplitPane) again.getContent()).getItems().get(2)).getChoice(DecoratorType.INNER_MODEL).getValue()));
	}

	@Test
	@Order(3)
	void stopEndsTheRunWithoutReport() throws Exception {
		PlsFile file = plsFile("model.splsm");
		ModelFileSettings settings = file.getModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(500000);
		file.saveModelFileSettings(settings);
		FxThread.run(() -> ProjectTreeView.getInstance().open(file));
		fire(AlgorithmPlugin.BOOTSTRAPPING);
		Window dialog = FxThread.window("smart-dialog");
		assertEquals(List.of("Setup BT", "Setup PLS", "Data", "Progress"), FxThread.call(() -> ((TabPane) dialog.getScene().getRoot().lookup(".tab-pane"))
				.getTabs().stream().map(Tab::getText).toList()));
		FxThread.click(dialog, Messages.AlgorithmDialog_start_calculation.translation());
		FxThread.await(() -> dialog.getScene().getRoot().lookupAll(".progress-bar").size() > 2 ? true : null);
		FxThread.click(dialog, Messages.AlgorithmDialog_stop_calculation.translation());
		FxThread.await(() -> startButton(dialog).isDisable() ? null : true);
		assertTrue(labels(dialog).contains(Messages.AlgorithmDialog_error_cancelled.translation()));
		FxThread.click(dialog, "Close");
		try (var files = Files.list(study)) {
			assertTrue(files.noneMatch(p -> p.getFileName().toString().startsWith("model_BOOTSTRAPPING_")));
		}
	}

	@Test
	@Order(4)
	void tooFewCasesAndNoDataFileShowTheirErrorInTheDialog() throws Exception {
		assertEquals(Messages.AlgorithmDialog_sample_size_too_small_there_must_be_at_least_x_cases_observations.withParameters("3").translation(),
				runAndReadError("tiny.splsm"));
		assertEquals(Messages.AlgorithmDialog_check_your_datafile.translation(), runAndReadError("nodata.splsm"));
	}

	@Test
	@Order(4)
	void anInvalidModelIsRefusedWithItsWarningInsteadOfStarting() throws Exception {
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node x = model.node(ModelType.LATENT_VARIABLE, "X");
		model.connect(x, model.node(ModelType.LATENT_VARIABLE, "Y"), ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		model.connect(x, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "x1"), ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		assertTrue(DataFileEditorModel.useDataFile(model.root(), study.resolve("survey.csv").toFile()));
		assertTrue(FileService.getInstance().save(model.root(), study.resolve("invalid.splsm"), false));
		FxThread.run(() -> ProjectTreeView.getInstance().open(plsFile("invalid.splsm")));
		fire(AlgorithmPlugin.PLS);
		Window warning = FxThread.window("smart-dialog");
		assertTrue(FxThread.call(() -> labels(warning)).contains(
				Messages.PathModelEditor_your_current_path_model_is_invalid_please_take_a_look_at_the_red_model_elements.translation()));
		FxThread.click(warning, "OK");
		assertTrue(FxThread.call(() -> Window.getWindows().stream().noneMatch(w -> w.isShowing() && w.getScene().getRoot().getStyleClass().contains("smart-dialog"))));
	}

	@Test
	@Order(5)
	void withoutLicenceTheEntryShowsTheRefusal() throws Exception {
		FxThread.run(() -> LicenseManager.getInstance().setLicense(noLicence));
		FxThread.run(() -> ProjectTreeView.getInstance().open(plsFile("model.splsm")));
		fire(AlgorithmPlugin.PLS);
		Window refusal = FxThread.window("smart-dialog");
		assertEquals(List.of(Messages.LockedFeatureDialog_feature_message.translation()), FxThread.call(() -> labels(refusal)));
		FxThread.click(refusal, Messages.common_ok.translation());
		FxThread.run(() -> LicenseManager.getInstance().setLicense(ALL_FEATURES));
	}

	@Test
	@Order(6)
	void aRegressionModelRunsWithItsOwnInput() throws Exception {
		ModelFixture model = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
		Node y = model.node(ModelType.REGRESSION_DEPENDENT_VARIABLE, "y1");
		for (String x : List.of("x1", "x2")) {
			model.connect(model.node(ModelType.REGRESSION_INDEPENDENT_VARIABLE, x), y, ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		}
		model.connect(model.node(ModelType.REGRESSION_INTERCEPT, "i"), y, ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT);
		assertTrue(DataFileEditorModel.useDataFile(model.root(), study.resolve("survey.csv").toFile()));
		assertTrue(FileService.getInstance().save(model.root(), study.resolve("regression.splsrm"), false));
		Root root = plsFile("regression.splsrm").getModel();
		Platform.runLater(() -> new AlgorithmDialog(AlgorithmPlugin.MULTIPLE_REGRESSION, root, study.resolve("regression.splsrm")).showDialog());
		FxThread.click(FxThread.window("smart-dialog"), Messages.AlgorithmDialog_start_calculation.translation());
		Tab report = FxThread.await(() -> window.getEditorTabs().getTabs().stream().filter(t -> t.getText().startsWith("regression (")).findFirst().orElse(null));
		assertFalse(sections(report).isEmpty());
	}

	@Test
	@Order(7)
	void aDataFileReopensFromTheExplorerInTheOneDataView() throws Exception {
		Tab survey = doubleClickInTheExplorer("survey.csv");
		assertEquals("survey.csv", FxThread.call(survey::getText));
		assertTrue(FxThread.call(() -> survey.getContent() instanceof TabPane));
		Tab tiny = doubleClickInTheExplorer("tiny.csv");
		assertEquals(survey, tiny);
		assertEquals("tiny.csv", FxThread.call(tiny::getText));
		assertEquals(1, FxThread.call(() -> window.getEditorTabs().getTabs().stream().filter(t -> t.getText().endsWith(".csv")).count()));
	}

	@Test
	@Order(8)
	void aZeroOneColumnSetToBinaryInTheDataViewLetsLogisticRegressionRunAndAMetricDependentIsRefused() throws Exception {
		Tab view = doubleClickInTheExplorer("survey.csv");
		TableView<?> indicators = FxThread.call(() -> (TableView<?>) ((TabPane) view.getContent()).getTabs().get(0).getContent());
		FxThread.run(() -> commitType(indicators, 4, ScaleType.BINARY));
		assertEquals(ScaleType.BINARY, DataFileSettingsStore.load(study.resolve("survey.csv").toFile()).getIndicator("b").getScaleInformation().getType());
		assertTrue(logisticRegressionRefusal("b").isEmpty());
		Tab report = FxThread.await(() -> window.getEditorTabs().getTabs().stream().filter(t -> t.getText().startsWith("logistic_b (")).findFirst().orElse(null));
		assertFalse(sections(report).isEmpty());
		assertEquals(List.of(Messages.AlgorithmDialog_this_algorithm_requires_a_binary_dependent_variable.translation()), logisticRegressionRefusal("y1"));
	}

	@SuppressWarnings("unchecked")
	private static <T> void commitType(TableView<T> table, int row, ScaleType type) {
		TableColumn<T, ScaleType> column = (TableColumn<T, ScaleType>) table.getColumns().get(table.getColumns().size() - 1);
		column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
				TableColumn.editCommitEvent(), type));
	}

	/** The logistic regression of the dependent on x1 and x2 from the algorithm dialog: started when Start is enabled, else the tab's messages. */
	private static List<String> logisticRegressionRefusal(String dependent) throws Exception {
		ModelFixture model = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
		Node y = model.node(ModelType.REGRESSION_DEPENDENT_VARIABLE, dependent);
		y.setIndicatorName(dependent);
		for (String x : List.of("x1", "x2")) {
			Node independent = model.node(ModelType.REGRESSION_INDEPENDENT_VARIABLE, x);
			independent.setIndicatorName(x);
			model.connect(independent, y, ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		}
		model.root().setDataFileId("survey.csv");
		String file = "logistic_" + dependent + ".splsrm";
		assertTrue(FileService.getInstance().save(model.root(), study.resolve(file), false));
		Root root = plsFile(file).getModel();
		Platform.runLater(() -> new AlgorithmDialog(AlgorithmPlugin.LOGISTIC_REGRESSION, root, study.resolve(file)).showDialog());
		Window dialog = FxThread.window("smart-dialog");
		if (!FxThread.call(() -> startButton(dialog).isDisable())) {
			FxThread.click(dialog, Messages.AlgorithmDialog_start_calculation.translation());
			return List.of();
		}
		List<String> messages = FxThread.call(() -> dialog.getScene().getRoot().lookupAll(".danger").stream().map(n -> ((Label) n).getText()).filter(t -> !t.isEmpty()).toList());
		FxThread.click(dialog, "Close");
		return messages;
	}

	/** Double-clicks the file in the explorer; the editor tab then selected. */
	private static Tab doubleClickInTheExplorer(String file) throws Exception {
		FxThread.run(() -> ProjectTreeView.getInstance().selectPath(study.resolve(file).toString()));
		TreeCell<?> cell = FxThread.await(() -> window.getProjectExplorer().lookupAll(".tree-cell").stream()
				.map(c -> (TreeCell<?>) c).filter(c -> file.equals(c.getText())).findFirst().orElse(null));
		FxThread.run(() -> cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
				false, false, false, false, true, false, false, true, false, false, null)));
		return FxThread.call(() -> window.getEditorTabs().getSelectionModel().getSelectedItem());
	}

	@Test
	@Order(9)
	void ordinalPlsAndItsBootstrappingRunOnFiveCategoryIndicators() throws Exception {
		dataFile("ordinal.csv", 60, true);
		model("ordinal.splsm", "ordinal.csv");
		PlsFile file = plsFile("ordinal.splsm");
		ModelFileSettings settings = file.getModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(50);
		file.saveModelFileSettings(settings);
		for (AlgorithmPlugin plugin : List.of(AlgorithmPlugin.ORDPLS, AlgorithmPlugin.ORDBOOTSTRAPPING)) {
			Platform.runLater(() -> new AlgorithmDialog(plugin, file.getModel(), study.resolve("ordinal.splsm")).showDialog());
			FxThread.click(FxThread.window("smart-dialog"), Messages.AlgorithmDialog_start_calculation.translation());
			String title = "ordinal (" + plugin.getShortName().translation() + ")";
			Tab report = FxThread.await(() -> window.getEditorTabs().getTabs().stream().filter(t -> t.getText().equals(title)).findFirst().orElse(null));
			assertEquals(plugin == AlgorithmPlugin.ORDPLS ? List.of("Settings", "Final results", "Quality criteria", "Interim results")
					: List.of("Settings", "Mean, STDEV, t values, p values"), sections(report));
		}
	}

	private static String runAndReadError(String modelFile) throws Exception {
		Root model = plsFile(modelFile).getModel();
		Platform.runLater(() -> new AlgorithmDialog(AlgorithmPlugin.PLS, model, study.resolve(modelFile)).showDialog());
		Window dialog = FxThread.window("smart-dialog");
		FxThread.click(dialog, Messages.AlgorithmDialog_start_calculation.translation());
		String error = FxThread.await(() -> dialog.getScene().getRoot().lookupAll(".danger").stream().map(n -> ((Label) n).getText())
				.filter(text -> !text.isEmpty()).findFirst().orElse(null));
		FxThread.click(dialog, "Close");
		return error;
	}

	private static PlsFile plsFile(String name) {
		return (PlsFile) project.findItem(name);
	}

	private static void fire(AlgorithmPlugin plugin) throws Exception {
		MenuItem item = FxThread.call(() -> window.getCalculateMenu().getItems().stream()
				.filter(i -> plugin.getTranslationKey().translation().equals(i.getText())).findFirst().orElseThrow());
		assertFalse(FxThread.call(item::isDisable));
		Platform.runLater(item::fire);
	}

	private static javafx.scene.control.Button startButton(Window dialog) {
		return dialog.getScene().getRoot().lookupAll(".button").stream().map(javafx.scene.control.Button.class::cast)
				.filter(b -> b.getText().equals(Messages.AlgorithmDialog_start_calculation.translation())).findFirst().orElseThrow();
	}

	private static List<String> labels(Window window) {
		return window.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText())
				.filter(text -> text != null && !text.isEmpty()).collect(Collectors.toList());
	}

	private static List<String> sections(Tab report) throws Exception {
		return FxThread.call(() -> ((ListView<?>) ((SplitPane) report.getContent()).getItems().get(0)).getItems().stream()
				.map(Object::toString).toList());
	}

	/** A cell of the section's first table (the section shown after selecting it). */
	private static Object cell(Tab report, int section, int row, int column) throws Exception {
		return FxThread.call(() -> {
			SplitPane split = (SplitPane) report.getContent();
			((ListView<?>) split.getItems().get(0)).getSelectionModel().select(section);
			TableView<?> table = (TableView<?>) ((javafx.scene.control.ScrollPane) split.getItems().get(1)).getContent().lookup(".table-view");
			return table.getColumns().get(column).getCellData(row);
		});
	}

	/**
	 * A data file of n cases (x1, x2 measure X; y1, y2 measure Y; b is 1 where Y is positive) with its
	 * import settings; ordinal: the values rounded to five categories, and the indicators' scale type ORDINAL.
	 */
	private static void dataFile(String name, int n, boolean ordinal) throws Exception {
		Random random = new Random(5);
		String text = "x1,x2,y1,y2,b\n" + IntStream.range(0, n).mapToObj(i -> {
			double x = random.nextGaussian(), y = 0.6 * x + random.nextGaussian();
			double[] v = { x + random.nextGaussian() / 2, x + random.nextGaussian() / 2, y + random.nextGaussian() / 2,
					y + random.nextGaussian() / 2 };
			return DoubleStream.of(v).mapToObj(c -> ordinal ? Long.toString(Math.max(1, Math.min(5, Math.round(c + 3))))
					: String.format(java.util.Locale.ROOT, "%.4f", c)).collect(Collectors.joining(",")) + "," + (y > 0 ? 1 : 0);
		}).collect(Collectors.joining("\n")) + "\n";
		Path file = Files.writeString(study.resolve(name), text);
		DataFileParser.Content content = new DataFileParser(SeparatorSign.COMMA, EscapeSign.NONE, NumberLocale.EN, null).parse(text, false);
		if (ordinal) {
			Arrays.stream(content.getIndicators()).forEach(indicator -> indicator.getScaleInformation().setType(ScaleType.ORDINAL));
		}
		DataFileSettings data = new DataFileSettings();
		data.setSeparator(SeparatorSign.COMMA);
		data.setEscapeSign(EscapeSign.NONE);
		data.setLocale(NumberLocale.EN);
		data.setIndicators(content.getIndicators());
		data.setNumberOfIndicators(content.getIndicators().length);
		data.setNumberOfCases(content.getNumberOfCases());
		DataFileSettingsStore.save(file.toFile(), data);
	}

	/** The model X -> Y with two reflective indicators each, using the data file (none: null). */
	private static void model(String name, String dataFile) throws Exception {
		Root model = drawnModel();
		if (dataFile != null) {
			assertTrue(DataFileEditorModel.useDataFile(model, study.resolve(dataFile).toFile()));
		}
		assertTrue(FileService.getInstance().save(model, study.resolve(name), false));
	}

	/** The PLS model X -> Y; x1, x2 measure X, y1, y2 measure Y. */
	static Root drawnModel() {
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node x = model.node(ModelType.LATENT_VARIABLE, "X"), y = model.node(ModelType.LATENT_VARIABLE, "Y");
		model.connect(x, y, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		for (String indicator : List.of("x1", "x2", "y1", "y2")) {
			model.connect(indicator.startsWith("x") ? x : y, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, indicator),
					ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		}
		return model.root();
	}
}
