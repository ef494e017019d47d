package com.solrirel.ui.background;

import static com.solrirel.licensecheck.ReportSections.beginSection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.report.StoredReportBag;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.bootstrap.AnalysisDisplay;
import com.solrirel.bootstrap.AnalysisInputFactory;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.ui.background.CalculationTask.ProgressEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run chain: algorithm, progress summed by the calculation task, report, stored report; and its error paths. */
class RunChainTest {

	private final List<ProgressEntry> entries = new ArrayList<>();
	private final List<Object> errors = new ArrayList<>();
	private final ModelFileSettings settings = new ModelFileSettings();

	@BeforeAll
	static void start() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		FxThread.run(() -> {
		});
	}

	@Test
	void stepsAreSummedAndTheReportHoldsSettingsAndResults(@TempDir Path folder) throws Exception {
		settings.getDataSettings().setModelName("model");
		AnalysisContext context = context(AlgorithmPlugin.PLS, new DataFileSettings());
		CalculationTask task = new CalculationTask(context);
		CountingAlgorithm algorithm = new CountingAlgorithm();
		algorithm.setMonitor(task);

		AlgorithmReport report = algorithm.analyze(new Input(3), settings, context, task);

		// 30 samples in parallel, then one single step
		assertEquals(List.of(30, 1), entries.stream().map(ProgressEntry::getTotalWork).toList());
		assertTrue(entries.stream().allMatch(e -> e.isFinished() && e.getDoneWork() == e.getTotalWork()));
		assertEquals(31.0, FxThread.call(task::getWorkDone));
		assertEquals(31.0, FxThread.call(task::getTotalWork));
		assertEquals(List.of(Owner.ALGORITHM, Owner.ALGORITHM), report.getSections().stream().map(s -> s.getParent()).toList());
		// data file table, then the PLS settings
		assertEquals(List.of(Messages.AlgorithmDialog_data_file.translation(), Messages.Report_pls_algorithm.translation()), report.getSections().get(0).getMatrices()
				.stream().map(m -> m.getNameKey().translation()).toList());
		assertEquals(435.0 + 1000, report.getSections().get(1).getMatrices().get(0).getValueAt(0, 0));

		Path saved = StoredReports.save(folder.resolve("model.splsm"),
				StoredReports.toBag(AlgorithmPlugin.PLS, Map.of("full", report), "project", "model.splsm", "data.csv"));
		StoredReportBag bag = StoredReports.load(saved);
		assertTrue(saved.getFileName().toString().startsWith("model_PLS_") && Files.exists(saved));
		assertEquals("full", bag.getReports()[0].getName());
		assertEquals(1435.0, bag.getReports()[0].getNodes()[1].getMatrizes()[0].getValues()[0]);
	}

	@Test
	void tooFewCasesAndFailingSamplesEndTheRunWithTheirError() {
		AnalysisException small = assertThrows(AnalysisException.class,
				() -> new CountingAlgorithm().execute(new Input(0), settings, ProgressListener.none()));
		assertEquals(AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL, small.getType());

		CountingAlgorithm failing = new CountingAlgorithm();
		failing.failAt = 7;
		AnalysisException memory = assertThrows(AnalysisException.class,
				() -> failing.execute(new Input(3), settings, ProgressListener.none()));
		assertEquals(AnalysisErrorType.OUT_OF_MEMORY, memory.getType());
	}

	@Test
	void noDataFileAndAnAlgorithmNotInThisBuildAreReportedToTheDisplay() throws Exception {
		assertNull(new CalculationTask(context(AlgorithmPlugin.PLS, null)).computeResults());
		DataFileSettings covariances = new DataFileSettings();
		covariances.setCovarianceData(true);
		assertNull(new CalculationTask(context(AlgorithmPlugin.PLS, covariances)).computeResults());

		assertEquals(List.of(AnalysisErrorType.PROBLEM_WITH_DATAFILE, AnalysisErrorType.UNEXPECTED_ERROR), errors);
	}

	private AnalysisContext context(AlgorithmPlugin plugin, DataFileSettings data) {
		return AnalysisContext.builder().algorithmPlugin(plugin).settings(settings).data(data).display(new Display())
				.project(new Project(new File("data.csv"))).inputFactory(new AnalysisInputFactory() {
					public List<IManifestVariable> getManifestVariables() { return List.of(); }
					public AbstractAnalysis createInput(Matrix<String, IManifestVariable> matrix, double[] weights) { return new Input(3); }
				}).build();
	}

	static class Input extends AbstractAnalysis {
		Input(int cases) {
			super(new Matrix<String, IManifestVariable>(cases, 1), null, null, cases, null, Map.of(), Map.of(), Map.of(), null, List.of());
		}
	}

	static class Sum implements AnalysisResult {
		double value;
	}

	/** Adds 0..29 in parallel, then 1000 in one step; sample failAt fails with OUT_OF_MEMORY. */
	static class CountingAlgorithm extends AbstractAlgorithm<Input, Sum> {
		int failAt = -1;

		CountingAlgorithm() {
			super(AlgorithmPlugin.PLS);
		}

		@Override
		protected Sum computeResult(Input input, ModelFileSettings modelSave) {
			Sum sum = new Sum();
			parallelProcess(Messages.common_x_of_y, 30, true, i -> () -> {
				if (i == failAt) {
					throw AnalysisErrorType.OUT_OF_MEMORY.toException();
				}
				return i;
			}, (i, value) -> sum.value += value);
			runWithProgress(Messages.common_consolidating, () -> sum.value += 1000);
			return sum;
		}

		@Override
		protected AbstractAlgorithmReport<Input, Sum> buildReport(Input input, Sum result, ModelFileSettings modelSave) {
			return new AbstractAlgorithmReport<>(getPlugin(), null, input, result, modelSave) {
				@Override
				protected void fillReport(AlgorithmReport report) {
					Matrix<String, String> table = new Matrix<>(List.of("sum"), List.of("value"), new double[] { result.value });
					beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(table);
				}
			};
		}
	}

	class Display implements AnalysisDisplay {
		public void reset() { }
		public void startDataset(String name) { }
		public void addEntry(ProgressEntry entry) { entries.add(entry); }
		public void setStatus(ITranslationKey key) { }
		public void showSummary(String text) { }
		public void reportError(AnalysisException error) { errors.add(error.getType()); }
		public void reportError(AnalysisErrorType error) { errors.add(error); }
	}
}
