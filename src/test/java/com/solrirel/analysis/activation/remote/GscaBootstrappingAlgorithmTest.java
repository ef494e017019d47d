package com.solrirel.analysis.activation.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.util.GscaBasicAlgorithm;
import com.solrirel.analysis.activation.util.GscaFixture;
import com.solrirel.analysis.activation.util.ModelState;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.settings.GscaBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.random.RandomSource;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** GSCA bootstrapping on the fixed seed: the samples are the cases drawn with the fixed source's seeds. */
class GscaBootstrappingAlgorithmTest {

	private static final int SAMPLES = 40;

	private BootstrapResult run(ModelAccessor input, ConfidenceIntervalMethodEnum method) {
		ModelFileSettings settings = new ModelFileSettings();
		GscaBootstrappingAlgorithmSettings s = settings.getGscaBootstrappingAlgorithmSettings();
		s.setSamples(SAMPLES);
		s.setParallelProcessing(false);
		s.setConfidenceIntervalMethod(method);
		s.setBootstrappingComplexity(ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING);
		return (BootstrapResult) new GscaBootstrappingAlgorithm().execute(input, settings, ProgressListener.none());
	}

	@Test
	void fixedSeedGivesTheSpreadOfTheDrawnSamples() {
		ModelAccessor input = new GscaFixture().input();
		BootstrapResult result = run(input, ConfidenceIntervalMethodEnum.PERCENTILE_BC);
		// the path X -> M re-estimated on each sample drawn with the fixed source's seeds
		long[] seeds = RandomSource.fixed().createSeeds(SAMPLES);
		double[] paths = new double[SAMPLES], rSquares = new double[SAMPLES];
		for (int b = 0; b < SAMPLES; b++) {
			int[] rows = IndexSampler.sampleIndices(seeds[b], GscaFixture.N, GscaFixture.N);
			ModelAccessor sample = new ModelAccessor(input.getData().subMatrixByRows(rows), input.getRandomSources(),
					input.getInnerModel(), input.getMeasurementModel(), null);
			ModelState estimate = (ModelState) new GscaBasicAlgorithm().execute(sample, new ModelFileSettings(), ProgressListener.none());
			paths[b] = estimate.getPathCoefficients().get(0, 1);
			rSquares[b] = estimate.getExplainedVariance().get(1, 0); // Y's
		}
		double mean = Arrays.stream(paths).average().orElseThrow();
		double sd = Math.sqrt(Arrays.stream(paths).map(p -> (p - mean) * (p - mean)).sum() / (SAMPLES - 1));
		ModelState original = (ModelState) new GscaBasicAlgorithm().execute(input, new ModelFileSettings(), ProgressListener.none());
		assertEquals(original.getPathCoefficients().get(0, 1), value(result.getInnerOriginal(), "X -> M"), 1e-12);
		assertEquals(mean, value(result.getInnerMean(), "X -> M"), 1e-12);
		assertEquals(sd, value(result.getInnerStdError(), "X -> M"), 1e-12);
		assertEquals(3, result.getInnerMean().rows());
		double lower = value(result.getInnerConfidence(), "X -> M"), upper = result.getInnerConfidence().get(0, 1);
		assertTrue(lower < original.getPathCoefficients().get(0, 1) && original.getPathCoefficients().get(0, 1) < upper);
		// complete bootstrapping adds the quality criteria; a second run repeats the first
		assertTrue(result.getHtmtMean().rows() == 3 && result.getAveTStatistic().rows() == 3);
		assertEquals(result.getTotalStdError(), run(input, ConfidenceIntervalMethodEnum.PERCENTILE_BC).getTotalStdError());
		assertTrue(run(input, ConfidenceIntervalMethodEnum.STUDENT_T).getInnerConfidence().get(0, 0) != lower);
		// the quality criteria's first column is the estimation's own value, headed as the paths' (it held the samples' mean)
		assertEquals(original.getExplainedVariance().get(1, 0), result.getRSquareOriginal().get(1, 0), 1e-12);
		assertEquals(original.getConstructReliability().get(1, 2), result.getAveOriginal().get(2, 0), 1e-12);
		assertEquals(original.getLatentCorrelations().get(0, 1), value(result.getLvCorrOriginal(), "M -> X"), 1e-12);
		assertEquals(result.getInnerOriginal().getColumnHeaders(), result.getRSquareOriginal().getColumnHeaders());
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.GSCA_BOOTSTRAPPING, "model");
		new GscaBootstrappingReport(null, input, result, new ModelFileSettings(), original, false).fillReport(report);
		assertEquals(Messages.ReportCommons_path_coefficients, report.getSections().get(0).getMatrices().get(0).getNameKey());
		// the path table has t and p in PLS bootstrapping's columns, p as drawn on the model
		Matrix<?, ?> pathTable = (Matrix<?, ?>) report.getSections().get(0).getMatrices().get(0);
		assertEquals(original.getPathCoefficients().get(0, 1) / sd, pathTable.get(0, BootstrappingResult.T_STATISTIC), 1e-9);
		assertEquals(result.getInnerWeightsMatrix().get(0, 1), pathTable.get(0, BootstrappingResult.P_VALUE), 1e-12);
		// the R² table has the samples' mean beside the original, its rows named by the construct alone
		Matrix<?, ?> rSquareTable = report.getSections().get(0).getMatrices().stream().map(m -> (Matrix<?, ?>) m)
				.filter(m -> m.getNameKey() == Messages.ReportCommons_r_square).findFirst().orElseThrow();
		assertEquals(result.getInnerMean().getColumnHeader(0), rSquareTable.getColumnHeader(1));
		assertEquals(Arrays.stream(rSquares).average().orElseThrow(), value(rSquareTable, "Y", 1), 1e-12);
	}

	private static double value(Matrix<?, ?> table, String row) {
		return value(table, row, 0);
	}

	private static double value(Matrix<?, ?> table, String row, int column) {
		return table.get(table.getRowHeaders().indexOf(row), column);
	}
}
