package com.solrirel.analysis.process;

import static com.solrirel.analysis.process.ProcessFixture.leastSquares;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrirel.FxThread;
import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithm;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithmResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ProcessDataMetricEnum;
import com.solrirel.api.report.StoredReportBag;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.ui.reporteditor.ModelResultView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The PROCESS path analysis of a drawn mediation model with a control variable against least
 * squares worked out here; moderation, data metrics, the report (the interaction on the drawn model)
 * and the refusal of covariances.
 */
class ProcessAlgorithmTest {

	/** Scores (and, up to Y, constructs) by index; the moderator W is construct 3. */
	private static final int X = 0, M = 1, Y = 2, C = 3, W = 4;

	private static ProcessAlgorithmResult run(ProcessFixture fixture, ProcessDataMetricEnum metric, boolean controls) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getProcessAlgorithmSettings().setDataMetric(metric);
		settings.getProcessAlgorithmSettings().setConsiderControlVariables(controls);
		return new ProcessAlgorithm().execute(fixture.data(), settings, ProgressListener.none());
	}

	private static double r2(double[] y, double[] b, double[]... predictors) {
		double mean = Arrays.stream(y).average().orElse(0), sse = 0, sst = 0;
		for (int i = 0; i < y.length; i++) {
			double fit = b[0];
			for (int k = 0; k < predictors.length; k++) {
				fit += b[k + 1] * predictors[k][i];
			}
			sse += (y[i] - fit) * (y[i] - fit);
			sst += (y[i] - mean) * (y[i] - mean);
		}
		return 1 - sse / sst;
	}

	@Test
	void mediationWithControlVariableGivesTheLeastSquaresCoefficientsAndTheirEffects() {
		ProcessFixture f = new ProcessFixture(false);
		double[][] s = f.scores;
		ProcessAlgorithmResult r = run(f, ProcessDataMetricEnum.UNSTANDARDIZED, true);
		double[] bm = leastSquares(s[M], s[X], s[C]), by = leastSquares(s[Y], s[X], s[M], s[C]);
		assertEquals(bm[1], r.getInnerWeights().get(X, M), 1e-9);
		assertEquals(by[1], r.getInnerWeights().get(X, Y), 1e-9);
		assertEquals(by[2], r.getInnerWeights().get(M, Y), 1e-9);
		assertEquals(bm[2], r.getControlWeights().get(0, M), 1e-9);
		assertEquals(by[3], r.getControlWeights().get(0, Y), 1e-9);
		assertEquals(bm[0], r.getIntercepts().get(0, 0), 1e-9);
		assertEquals(by[0], r.getIntercepts().get(1, 0), 1e-9);
		double r2y = r2(s[Y], by, s[X], s[M], s[C]);
		assertEquals(r2y, r.getRSquare().get(1, 0), 1e-9);
		assertEquals(1 - (1 - r2y) * (ProcessFixture.N - 1) / (ProcessFixture.N - 4), r.getRSquareAdjusted().get(1, 0), 1e-9);
		double[] withoutM = leastSquares(s[Y], s[X], s[C]);
		assertEquals((r2y - r2(s[Y], withoutM, s[X], s[C])) / (1 - r2y), r.getFSquare().get(M, Y), 1e-9);
		assertEquals(bm[1] * by[2], r.getSpecificIndirectEffects().get(0, 0), 1e-9);
		assertEquals("X -> M -> Y", r.getSpecificIndirectEffects().getRowHeader(0).toString());
		assertEquals(bm[1] * by[2], r.getTotalIndirectEffects().get(X, Y), 1e-9);
		assertEquals(by[1] + bm[1] * by[2], r.getTotalEffects().get(X, Y), 1e-9);
		assertEquals(0, r.getConditionalDirectEffects().columns());

		ProcessAlgorithmResult without = run(f, ProcessDataMetricEnum.UNSTANDARDIZED, false);
		assertEquals(leastSquares(s[M], s[X])[1], without.getInnerWeights().get(X, M), 1e-9);
		assertEquals(0, without.getControlWeights().rows());
	}

	@Test
	void dataMetricsRescaleTheScoresBeforeTheRegressions() {
		ProcessFixture f = new ProcessFixture(false);
		double[][] z = new double[4][];
		for (int k = 0; k < 4; k++) {
			double[] v = f.scores[k];
			double mean = Arrays.stream(v).average().orElse(0);
			double sd = Math.sqrt(Arrays.stream(v).map(a -> (a - mean) * (a - mean)).sum() / (v.length - 1));
			z[k] = Arrays.stream(v).map(a -> (a - mean) / sd).toArray();
		}
		ProcessAlgorithmResult standardized = run(f, ProcessDataMetricEnum.STANDARDIZED, true);
		assertEquals(leastSquares(z[Y], z[X], z[M], z[C])[2], standardized.getInnerWeights().get(M, Y), 1e-9);
		ProcessAlgorithmResult centred = run(f, ProcessDataMetricEnum.MEANCENTERED, true);
		assertEquals(leastSquares(f.scores[Y], f.scores[X], f.scores[M], f.scores[C])[2], centred.getInnerWeights().get(M, Y), 1e-9);
		assertEquals(0, centred.getIntercepts().get(1, 0), 1e-9);
	}

	@Test
	void moderatorGivesConditionalEffectsAtItsLevels() {
		ProcessFixture f = new ProcessFixture(true);
		double[][] s = f.scores;
		double[] xc = centred(s[X]), wc = centred(s[W]), mc = centred(s[M]), cc = centred(s[C]);
		double[] xw = new double[xc.length];
		Arrays.setAll(xw, i -> xc[i] * wc[i]);
		ProcessAlgorithmResult r = run(f, ProcessDataMetricEnum.MEANCENTERED, true);
		// Y on its predecessors X, M, the moderator W, the product X x W and the control C
		double[] by = leastSquares(centred(s[Y]), xc, mc, wc, xw, cc);
		assertEquals(by[4], r.getInteractionWeights().get(0, 0), 1e-9);
		assertEquals(by[3], r.getInnerWeights().get(3, Y), 1e-9);
		double sd = Math.sqrt(Arrays.stream(wc).map(v -> v * v).sum() / (wc.length - 1));
		assertEquals(List.of("W = " + String.format("%.3f", -sd), "W = " + String.format("%.3f", 0.0), "W = " + String.format("%.3f", sd)),
				r.getConditionalDirectEffects().getRowHeaders());
		for (int level = 0; level < 3; level++) {
			double w = (level - 1) * sd;
			assertEquals(by[1] + by[4] * w, r.getConditionalDirectEffects().get(level, 0), 1e-9);
		}
		assertEquals(0, r.getConditionalIndirectEffects().columns());
	}

	private static double[] centred(double[] v) {
		double mean = Arrays.stream(v).average().orElse(0);
		return Arrays.stream(v).map(a -> a - mean).toArray();
	}

	private static AlgorithmReport report(ProcessFixture f, ModelFileSettings settings) {
		@SuppressWarnings("unchecked")
		AbstractAlgorithm<ProcessAlgorithmData, ?> process = (AbstractAlgorithm<ProcessAlgorithmData, ?>) AlgorithmPlugin.PROCESS.prepareAlgorithm();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PROCESS).settings(settings)
				.graphicModel(f.model.root()).project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(f.input).build();
		return process.analyze(f.data(), settings, context, ProgressListener.none());
	}

	@Test
	void pluginAnalysesIntoAReportAndCovariancesAreRefused() {
		ProcessFixture f = new ProcessFixture(false);
		ModelFileSettings settings = new ModelFileSettings();
		AlgorithmReport report = report(f, settings);
		assertEquals(List.of(Messages.Report_settings, Messages.Report_final_results, Messages.Report_interim_results),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
		assertThrows(AnalysisException.class, () -> new ProcessAlgorithm()
				.execute((ProcessAlgorithmData) f.input.createInput(null, null), settings, ProgressListener.none()));
	}

	@Test
	void theDrawnModelShowsTheInteractionAndTheModeratorsPathOnTheModeratingConnection() throws Exception {
		ProcessFixture f = new ProcessFixture(true);
		ModelFileSettings settings = new ModelFileSettings();
		ProcessAlgorithmResult r = new ProcessAlgorithm().execute(f.data(), settings, ProgressListener.none());
		StoredReportBag bag = StoredReports.toBag(AlgorithmPlugin.PROCESS, Map.of("full", report(f, settings)), "project", "model", "data");
		String text = FxThread.call(() -> ModelResultView.of(bag, null).getRoot().getConnections(ModelType.CONNECTION_FOR_PROCESS_MODERATION).get(0)
				.getLabel().getText());
		// under the default choice (path coefficients): the interaction's coefficient, below it W's own path into Y
		assertEquals(String.format("%.3f", r.getInteractionWeights().get(0, 0)) + "\n" + String.format("%.3f", r.getInnerWeights().get(3, Y)), text);
	}
}
