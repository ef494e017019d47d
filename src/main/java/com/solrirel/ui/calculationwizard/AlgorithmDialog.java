package com.solrirel.ui.calculationwizard;

import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.Project;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.activation.util.ModelFileSettingsStore;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.app.AppContext;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.bootstrap.AnalysisDisplay;
import com.solrirel.bootstrap.AnalysisInputFactory;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.data.series.Series;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.graphic.CbsemModelInput;
import com.solrirel.model.graphic.GscaModelInput;
import com.solrirel.model.graphic.PlsModelInput;
import com.solrirel.model.graphic.ProcessModelInput;
import com.solrirel.model.graphic.RegressionModelInput;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.background.CalculationTask;
import com.solrirel.ui.background.CalculationTask.ProgressEntry;
import com.solrirel.ui.datafileeditor.DataFileEditorModel;
import com.solrirel.ui.dataimport.DataFileSettingsStore;
import com.solrirel.ui.dialogs.AbstractDialog;
import com.solrirel.ui.reporteditor.ReportEditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableDoubleValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

/**
 * The algorithm dialog: one setup tab per {@link AlgorithmPlugin#prepareUi()} of the plugin and of
 * its dependent algorithms, bound to the model's settings (saved beside the model whenever one
 * changes), and a progress tab. Start runs a {@link CalculationTask} in the background; the progress
 * tab, the progress bar and the error line show how it goes (through {@link AnalysisDisplay}). A
 * finished run's reports are saved beside the model and, if the preferences say so, opened in a
 * report view, which closes the dialog. The dialog keeps its size in the preferences.
 */
public class AlgorithmDialog extends AbstractDialog<Boolean> {

	static final DialogButton START = new DialogButton(Messages.AlgorithmDialog_start_calculation, ButtonData.OTHER, "primary-button");
	static final DialogButton STOP = new DialogButton(Messages.AlgorithmDialog_stop_calculation, ButtonData.OTHER);

	private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	private final AlgorithmPlugin plugin;
	private final Root model;
	private final Path modelFile;
	/** The model file's name without its extension: the report's model name. */
	private final String modelName;
	private final AlgorithmHandler handler;
	private final ModelFileSettings settings;
	private final AnalysisContext context;
	private final List<AbstractSettingsTab<? extends AbstractSettings>> setupTabs = new ArrayList<>();
	private final BooleanProperty running = new SimpleBooleanProperty();
	private final DoubleProperty progress = new SimpleDoubleProperty();
	private final VBox progressEntries = new VBox(6);
	private final Label status = new Label();
	private final Map<ProgressEntry, ProgressBar> progressBars = new LinkedHashMap<>();
	private final TabPane tabs = new TabPane();
	private final Tab progressTab = new Tab(Messages.AlgorithmDialog_progress.translation());
	private String savedSettings;
	private CalculationTask task;
	private Path savedReport;

	/** The dialog for the model of the given file (an editor's model, with its unsaved changes). */
	public AlgorithmDialog(AlgorithmPlugin plugin, Root model, Path modelFile) {
		super(plugin.getTranslationKey(), START, STOP, DialogButton.CLOSE);
		this.plugin = plugin;
		this.model = model;
		this.modelFile = modelFile;
		this.modelName = modelFile.getFileName().toString().replaceFirst("\\.[^.]*$", "");
		this.handler = model.getOwner() instanceof AlgorithmHandler owner ? owner : null;
		this.settings = handler != null ? handler.getModelFileSettings() : ModelFileSettingsStore.load(modelFile.toFile());
		this.savedSettings = GSON.toJson(settings);
		Project project = model.getOwner() != null ? model.getOwner().getProject() : null;
		File dataFile = project != null && model.getDataFileId() != null ? new File(project.getDirectory(), model.getDataFileId()) : null;
		DataFileSettings data = dataFile != null ? DataFileSettingsStore.load(dataFile) : null;
		List<Series> series = series(dataFile, data);
		this.context = AnalysisContext.builder().algorithmPlugin(plugin).handler(handler).display(new Display()).settings(settings)
				.graphicModel(model).project(project).data(data).dataSeries(series).virtualGroups(groups(data))
				.inputFactory(inputFactory(model, data, series)).build();
	}

	/** The drawn model's input for the algorithms of its editor type; null where this build has none. */
	static AnalysisInputFactory inputFactory(Root model, DataFileSettings data, List<Series> series) {
		try {
			switch (model.getEditorType()) {
			case PLS:
				return new PlsModelInput(model, data);
			case PROCESS:
				return new ProcessModelInput(model);
			case MULTIPLE_REGRESSION:
				return new RegressionModelInput(model);
			case GSCA:
				return new GscaModelInput(model);
			case CBSEM:
				return new CbsemModelInput(model, data, series);
			default:
				return null;
			}
		} catch (RuntimeException e) {
			// A model the input cannot express (e.g. quadratic effects): the run ends in the unexpected error.
			ErrorReporter.log(e);
			return null;
		}
	}

	private static List<Series> series(File dataFile, DataFileSettings data) {
		try {
			return data != null ? DataFileEditorModel.readSeries(dataFile, data) : null;
		} catch (DataFileException e) {
			// Without its columns the run ends in the data-file error.
			ErrorReporter.log(e);
			return null;
		}
	}

	private static List<VirtualGroup> groups(DataFileSettings data) {
		return data == null || data.getGroupModel() == null ? List.of() : data.getGroupModel().getGroups().stream()
				.map(group -> new VirtualGroup(group.getId(), group.getName(), group.getHits() != null ? group.getHits() : 0)).toList();
	}

	@Override
	protected void buildContent(VBox container) {
		tabs.getTabs().clear();
		setupTabs.clear();
		List<AlgorithmPlugin> setups = new ArrayList<>(List.of(plugin));
		setups.addAll(plugin.getDependentAlgorithms());
		for (AlgorithmPlugin setup : setups) {
			AbstractSettingsTab<? extends AbstractSettings> tab;
			try {
				tab = setup.prepareUi();
			} catch (UnsupportedOperationException noTabInThisBuild) {
				continue;
			}
			tab.setDocumentationHandler(this::showDocumentation);
			tab.initialize(settings, context);
			setupTabs.add(tab);
			tabs.getTabs().add(tab);
		}
		ScrollPane entries = new ScrollPane(new VBox(8, status, progressEntries));
		entries.setFitToWidth(true);
		entries.setPadding(new Insets(10));
		progressTab.setContent(entries);
		progressTab.setClosable(false);
		tabs.getTabs().add(progressTab);
		VBox.setVgrow(tabs, Priority.ALWAYS);
		container.getChildren().add(tabs);
		// A control that changed a setting has fired one of these; the settings have changed once it is handled.
		for (javafx.event.EventType<?> type : List.of(ActionEvent.ACTION, MouseEvent.MOUSE_RELEASED, KeyEvent.KEY_RELEASED)) {
			container.addEventFilter(type, event -> Platform.runLater(this::saveSettingsIfChanged));
		}
		getStage().addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> closed());
	}

	/** Saves the model's settings beside the model when they differ from the saved ones. */
	void saveSettingsIfChanged() {
		String now = GSON.toJson(settings);
		if (!now.equals(savedSettings)) {
			if (handler != null) {
				handler.saveModelFileSettings(settings);
			} else {
				ModelFileSettingsStore.save(modelFile.toFile(), settings);
			}
			savedSettings = now;
		}
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton type) {
		if (type == START) {
			BooleanBinding invalid = Bindings.createBooleanBinding(() -> setupTabs.stream().anyMatch(tab -> !tab.validProperty().get()),
					setupTabs.stream().map(AbstractSettingsTab::validProperty).toArray(javafx.beans.Observable[]::new));
			return running.or(invalid);
		}
		return type == STOP ? running.not() : null;
	}

	@Override
	protected EventHandler<ActionEvent> actionFilter(DialogButton type) {
		if (type == START || type == STOP) {
			return event -> {
				event.consume();
				if (type == START) {
					start();
				} else {
					stop();
				}
			};
		}
		return null;
	}

	@Override
	protected Boolean resultFor(DialogButton type) {
		return savedReport != null;
	}

	@Override
	protected Dimension2D preferredSize() {
		double width = Objects.requireNonNullElse(AppContext.getInstance().getPreferences().getAlgorithmDialogWidth(), -1d);
		double height = Objects.requireNonNullElse(AppContext.getInstance().getPreferences().getAlgorithmDialogHeight(), -1d);
		return width > 0 && height > 0 ? new Dimension2D(width, height) : new Dimension2D(720, 560);
	}

	@Override
	protected ObservableDoubleValue progressValue() {
		return progress;
	}

	@Override
	protected ObservableBooleanValue progressVisible() {
		return running;
	}

	/** Runs the plugin on the model's data sets in the background. */
	void start() {
		saveSettingsIfChanged();
		LicenseManager.getInstance().markUsed(plugin.getCorrespondingLicenseFeature());
		settings.getDataSettings().setModelName(modelName);
		errorMessageProperty().set(null);
		tabs.getSelectionModel().select(progressTab);
		CalculationTask run = new CalculationTask(context);
		task = run;
		progress.bind(run.progressProperty());
		run.progressProperty().addListener(changed -> refreshProgress());
		run.setOnSucceeded(event -> finished(run.getValue()));
		run.setOnFailed(event -> finished(null));
		run.setOnCancelled(event -> finished(null));
		running.set(true);
		Thread thread = new Thread(run, "calculation " + plugin.name());
		thread.setDaemon(true);
		thread.start();
	}

	/** Asks the running calculation to end; it stops after its current step. */
	void stop() {
		if (task != null && task.isRunning()) {
			task.cancel(false);
			status.setText(Messages.AlgorithmDialog_error_cancelled.translation());
		}
	}

	private void finished(Map<String, AlgorithmReport> reports) {
		progress.unbind();
		refreshProgress();
		running.set(false);
		if (reports == null || reports.isEmpty()) {
			return;
		}
		try {
			Project project = context.getProject();
			savedReport = StoredReports.save(modelFile, StoredReports.toBag(plugin, reports, project != null ? project.getName() : null,
					modelFile.getFileName().toString(), model.getDataFileId()));
			if (project != null && project.findItem(savedReport.getFileName().toString()) != null) {
				EventBusHolder.getEventBus().publish(EventType.RESOURCE_ADDED, project.findItem(savedReport.getFileName().toString()));
			}
		} catch (IOException e) {
			ErrorReporter.report(e);
		}
		if (Boolean.TRUE.equals(AppContext.getInstance().getPreferences().getOpenReportFromCalculationDialog())) {
			ReportEditor.open(modelName + " (" + plugin.getShortName().translation() + ")", reports);
			requestClose();
		}
	}

	private void closed() {
		if (task != null && task.isRunning()) {
			task.cancel(false);
		}
		saveSettingsIfChanged();
		if (getStage().getWidth() > 0 && getStage().getHeight() > 0) {
			AppContext.getInstance().updatePreferences(preferences -> {
				preferences.setAlgorithmDialogWidth(getStage().getScene().getWidth());
				preferences.setAlgorithmDialogHeight(getStage().getScene().getHeight());
			});
		}
	}

	private void refreshProgress() {
		progressBars.forEach((entry, bar) -> bar.setProgress(entry.getTotalWork() == 0 ? (entry.isFinished() ? 1 : -1)
				: (double) entry.getDoneWork() / entry.getTotalWork()));
	}

	/** Shows the run in the progress tab; the calculation calls it from its thread. */
	private final class Display implements AnalysisDisplay {

		@Override
		public void reset() {
			Platform.runLater(() -> {
				progressEntries.getChildren().clear();
				progressBars.clear();
				status.setText("");
			});
		}

		@Override
		public void startDataset(String name) {
			Platform.runLater(() -> {
				Label dataset = new Label(name);
				dataset.getStyleClass().add("title-4");
				progressEntries.getChildren().add(dataset);
			});
		}

		@Override
		public void addEntry(ProgressEntry entry) {
			Platform.runLater(() -> {
				ProgressBar bar = new ProgressBar(0);
				bar.setPrefWidth(160);
				Label message = new Label(entry.getMessage());
				progressBars.put(entry, bar);
				progressEntries.getChildren().add(new HBox(10, bar, message));
			});
		}

		@Override
		public void setStatus(ITranslationKey key) {
			Platform.runLater(() -> status.setText(key.translation()));
		}

		@Override
		public void showSummary(String text) {
			Platform.runLater(() -> status.setText(text));
		}

		@Override
		public void reportError(AnalysisException error) {
			Platform.runLater(() -> errorMessageProperty().set(error.getMessageKey() != null ? error.getMessageKey() : error.getType().getMessage()));
		}

		@Override
		public void reportError(AnalysisErrorType error) {
			Platform.runLater(() -> errorMessageProperty().set(error.getMessage()));
		}
	}
}
