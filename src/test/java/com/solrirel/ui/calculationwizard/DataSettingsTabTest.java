package com.solrirel.ui.calculationwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.activation.report.DataCell;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.pls.algorithms.mga.MgaSetupTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MissingValueAlgorithmEnum;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.bootstrap.AnalysisDisplay;
import com.solrirel.bootstrap.DatasetLoaderTest;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.data.series.Series;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.background.CalculationTask;
import com.solrirel.ui.background.CalculationTask.ProgressEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The algorithm dialog's data part over a PLS model X -> Y whose data (24 cases) has two missing
 * cells, a weighting column w, a categorical column g and the data groups g=1 and g=2; its choices
 * run through the calculation task.
 */
class DataSettingsTabTest {

	static final String[] COLUMNS = { "x1", "x2", "y1", "y2", "w", "g" };
	final ModelFileSettings settings = new ModelFileSettings();
	final List<VirtualGroup> groups = List.of(new VirtualGroup(UUID.randomUUID(), "one", 12), new VirtualGroup(UUID.randomUUID(), "two", 12));
	final DataFileSettings data = new DataFileSettings();
	final Root model = AlgorithmDialogTest.drawnModel();
	final double[][] cases = new double[24][COLUMNS.length];
	final List<ITranslationKey> errors = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		FxThread.run(() -> {
		});
	}

	DataSettingsTabTest() {
		Random random = new Random(3);
		for (int i = 0; i < cases.length; i++) {
			double x = random.nextGaussian(), y = 0.5 * x + random.nextGaussian();
			cases[i] = new double[] { x + random.nextGaussian() / 2, x + random.nextGaussian() / 2, y + random.nextGaussian() / 2,
					y + random.nextGaussian() / 2, 0.5 + random.nextDouble(), i < 12 ? 1 : 2 };
		}
		cases[2][1] = Double.NaN;
		cases[15][2] = Double.NaN;
		data.setIndicators(Arrays.stream(COLUMNS).map(name -> {
			IndicatorDetails details = new IndicatorDetails();
			details.setName(name);
			details.setScaleInformation(new ScaleInformation());
			details.getScaleInformation().setType(name.equals("g") ? ScaleType.CATEGORICAL : ScaleType.METRIC);
			return details;
		}).toArray(IndicatorDetails[]::new));
		for (VirtualGroup group : groups) {
			data.getGroupModel().getGroups().add(DatasetLoaderTest.definition(group, "g", group.getName().equals("one") ? "1" : "2"));
		}
	}

	@Test
	void missingValuesAreRefusedUntreatedAndRunAsReplacedOrDroppedCasesWeightsChangeTheEstimatesGroupsGetTheirOwnReports() throws Exception {
		DataSettingsTab tab = tab(AlgorithmPlugin.PLS);
		assertNull(run(series(cases)));
		assertEquals(List.of(Messages.AlgorithmDialog__missing_values_need_to_be_handled_ff), errors);

		choose(tab, 0, MissingValueAlgorithmEnum.MEAN_REPLACEMENT);
		double[][] replaced = Arrays.stream(cases).map(double[]::clone).toArray(double[][]::new);
		for (int column = 0; column < COLUMNS.length; column++) {
			final int c = column;
			double mean = Arrays.stream(cases).mapToDouble(row -> row[c]).filter(v -> !Double.isNaN(v)).average().orElseThrow();
			Arrays.stream(replaced).filter(row -> Double.isNaN(row[c])).forEach(row -> row[c] = mean);
		}
		AlgorithmReport meanReplaced = run(series(cases)).get(Messages.AlgorithmDialog_base_dataset.translation());
		// the data file line names the data file
		assertEquals("survey.csv", meanReplaced.getSections().get(0).getMatrices().get(0).getValueAt(0, 0));

		choose(tab, 0, MissingValueAlgorithmEnum.CASEWISE_DELETION);
		AlgorithmReport casewise = run(series(cases)).values().iterator().next();
		double[][] dropped = Arrays.stream(cases).filter(row -> Arrays.stream(row).noneMatch(Double::isNaN)).toArray(double[][]::new);

		choose(tab, 0, MissingValueAlgorithmEnum.NONE);
		assertEquals(finalResults(meanReplaced), finalResults(run(series(replaced)).values().iterator().next()));
		assertEquals(finalResults(casewise), finalResults(run(series(dropped)).values().iterator().next()));

		choose(tab, 1, "w");
		assertNotEquals(finalResults(run(series(replaced)).values().iterator().next()), finalResults(meanReplaced));
		choose(tab, 1, "g");
		assertEquals(List.of(Messages.AlgorithmDialog__weighting_vector_has_to_be_of_metric_scale.translation()), tab.getMessages());
		choose(tab, 1, "");
		assertNull(settings.getDataSettings().getWeightingVector());

		ListView<?> selector = FxThread.call(() -> (ListView<?>) form(tab).lookup(".list-view"));
		FxThread.run(() -> selector.getSelectionModel().selectAll());
		assertEquals(List.of(Messages.AlgorithmDialog_base_dataset.translation(), "one", "two"), List.copyOf(run(series(replaced)).keySet()));
		FxThread.run(() -> ((CheckBox) form(tab).lookup(".check-box")).setSelected(false));
		Map<String, AlgorithmReport> groupsOnly = run(series(replaced));
		assertEquals(List.of("one", "two"), List.copyOf(groupsOnly.keySet()));
		double[][] one = Arrays.copyOf(replaced, 12);
		FxThread.run(() -> selector.getSelectionModel().clearSelection());
		assertEquals(finalResults(groupsOnly.get("one")), finalResults(run(series(one)).values().iterator().next()));
	}

	@Test
	void pairwiseDeletionAnAlgorithmDoesNotSupportIsRefused() throws Exception {
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.PAIRWISE_DELETION);
		assertEquals(List.of(Messages.AlgorithmDialog__pairwise_deletion_not_supported.translation()), tab(AlgorithmPlugin.FIMIX).getMessages());
	}

	/** MGA's dialog: the Data tab asks for no groups; the two chosen once in the MGA tab make it valid and are compared. */
	@Test
	void groupsChosenInTheSetupTabAloneLetMgaStartAndAreTheOnesItCompares() throws Exception {
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.MEAN_REPLACEMENT);
		settings.getBootstrappingAlgorithmSettings().setSamples(20);
		DataSettingsTab data = tab(AlgorithmPlugin.MGA);
		assertNull(FxThread.call(() -> form(data).lookup(".list-view")));
		assertTrue(data.validProperty().get());
		MgaSetupTab mga = FxThread.call(() -> {
			MgaSetupTab tab = (MgaSetupTab) AlgorithmPlugin.MGA.prepareUi();
			tab.initialize(settings, context(AlgorithmPlugin.MGA, List.of()));
			return tab;
		});
		assertFalse(mga.validProperty().get());
		FxThread.run(() -> {
			Object[] selectors = form(mga).lookupAll(".list-view").toArray();
			((ListView<?>) selectors[0]).getSelectionModel().select(0);
			((ListView<?>) selectors[1]).getSelectionModel().select(1);
		});
		assertTrue(mga.validProperty().get());
		assertEquals(List.of("one", "two"), run(AlgorithmPlugin.MGA, series(cases)).get(Messages.AlgorithmDialog_base_dataset.translation())
				.getSegments().subList(0, 2));
	}

	private DataSettingsTab tab(AlgorithmPlugin plugin) throws Exception {
		return FxThread.call(() -> {
			DataSettingsTab tab = new DataSettingsTab();
			tab.initialize(settings, context(plugin, List.of()));
			return tab;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> void choose(DataSettingsTab tab, int box, T value) throws Exception {
		FxThread.run(() -> ((ComboBox<T>) form(tab).lookupAll(".combo-box").toArray()[box]).setValue(value));
	}

	/** The tab's form (its scroll pane's content). */
	private static javafx.scene.Node form(AbstractSettingsTab<?> tab) {
		return ((ScrollPane) tab.getContent()).getContent();
	}

	private Map<String, AlgorithmReport> run(List<Series> series) throws Exception {
		return run(AlgorithmPlugin.PLS, series);
	}

	private Map<String, AlgorithmReport> run(AlgorithmPlugin plugin, List<Series> series) throws Exception {
		CalculationTask task = new CalculationTask(context(plugin, series));
		task.run();
		return task.get();
	}

	private AnalysisContext context(AlgorithmPlugin plugin, List<Series> series) {
		return AnalysisContext.builder().algorithmPlugin(plugin).settings(settings).graphicModel(model).dataFile(new File("survey.csv"))
				.data(data).dataSeries(series).virtualGroups(groups).inputFactory(AlgorithmDialog.inputFactory(model, data)).display(new Display())
				.build();
	}

	/** The cells of the final results' tables. */
	private static List<String> finalResults(AlgorithmReport report) {
		List<String> cells = new ArrayList<>();
		for (HeaderMatrix<?, ?, ?> matrix : report.getSections().get(1).getMatrices()) {
			IntStream.range(0, matrix.rows()).forEach(r -> IntStream.range(0, matrix.columns()).forEach(c -> cells.add(String.valueOf(matrix.getValueAt(r, c)))));
		}
		return cells;
	}

	/** The columns of the cases; NaN is a missing cell. */
	private static List<Series> series(double[][] cases) {
		return IntStream.range(0, COLUMNS.length).mapToObj(c -> new Series(COLUMNS[c], Arrays.stream(cases)
				.map(row -> Double.isNaN(row[c]) ? new DataCell(null, null) : new DataCell(String.valueOf(row[c]), row[c]))
				.collect(Collectors.toList()))).toList();
	}

	class Display implements AnalysisDisplay {
		public void reset() { }
		public void startDataset(String name) { }
		public void addEntry(ProgressEntry entry) { }
		public void setStatus(ITranslationKey key) { }
		public void showSummary(String text) { }
		public void reportError(AnalysisException error) { errors.add(error.getMessageKey()); }
		public void reportError(AnalysisErrorType error) { errors.add(error.getMessage()); }
	}
}
