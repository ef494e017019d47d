package com.solrirel.analysis.bootstrap.cbsem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.cbsem.CbsemFixture;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.random.RandomSource;
import com.solrirel.model.ModelFixture;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;
import org.junit.jupiter.api.Test;

/** CB-SEM bootstrapping on the fixed seed: the samples are the cases drawn with the fixed source's seeds. */
class CbsemBootstrappingAlgorithmTest {

	private static final int N = 120, SAMPLES = 30;

	@Test
	@SuppressWarnings("unchecked")
	void fixedSeedGivesTheSpreadOfTheRedrawnSamples() {
		CbsemFixture fixture = new CbsemFixture();
		fixture.path(fixture.construct("X", true), fixture.construct("Y", true));
		CbsemAnalysis analysis = fixture.analysis(CbsemFixture.data(N, new int[] { 0, 0, 0, 1, 1, 1 }, 3));
		ModelFileSettings settings = new ModelFileSettings();
		CbsemBootstrappingAlgorithmSettings s = settings.getCbsemBootstrappingAlgorithmSettings();
		s.setSamples(SAMPLES);
		s.setParallelProcessing(false);
		s.setBootstrappingComplexity(ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING);
		BootstrapResult result = (BootstrapResult) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_BOOTSTRAPPING
				.prepareAlgorithm()).execute(analysis, settings, ProgressListener.none());

		// the path X -> Y and the loading of y2 re-estimated on each sample drawn with the fixed source's seeds
		long[] seeds = RandomSource.fixed().createSeeds(SAMPLES);
		double[] paths = new double[SAMPLES], loadings = new double[SAMPLES];
		for (int b = 0; b < SAMPLES; b++) {
			CbsemAnalysis sample = new CbsemAnalysis(analysis.getManifestData().subMatrixByRows(IndexSampler.sampleIndices(seeds[b], N, N)), null, N,
					analysis.getModel(), java.util.Map.of());
			CbsemSample estimate = ValidationModels.getInstance().runValidation(sample, new ModelFileSettings(), ProgressListener.none()).getSample(0);
			paths[b] = estimate.getInnerWeights().get(0, 1);
			loadings[b] = estimate.getOuterLoadingsTarget().get(4, 1);
		}
		CbsemSample original = ValidationModels.getInstance().runValidation(analysis, new ModelFileSettings(), ProgressListener.none()).getSample(0);
		assertEquals(original.getInnerWeights().get(0, 1), value(result.getInnerWeights(), "X -> Y"), 1e-12);
		assertEquals(mean(paths), value(result.getInnerWeightsMean(), "X -> Y"), 1e-9);
		assertEquals(sd(paths), value(result.getInnerWeightsStdError(), "X -> Y"), 1e-9);
		assertEquals(sd(loadings), value(result.getOuterLoadingsTargetStdError(), "y2 -> Y"), 1e-9);
		assertEquals(1, result.getInnerWeightsMean().rows());
		double lower = value(result.getInnerWeightsConfidenceInterval(), "X -> Y"), upper = result.getInnerWeightsConfidenceInterval().get(0, 1);
		assertTrue(lower < original.getInnerWeights().get(0, 1) && original.getInnerWeights().get(0, 1) < upper);
		assertTrue(result.getHtmtMatrixMean().rows() == 1 && result.getAverageVarianceExtractedMean().rows() == 2);
		// the quality criteria's original column is the original sample's, not the samples' mean
		assertEquals(original.getAverageVarianceExtracted().get(1, 0), result.getAverageVarianceExtracted().get(1, 0), 1e-12);

		// the report's t value |original| / SE and two-tailed p value with samples - 1 degrees of freedom
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.CBSEM_BOOTSTRAPPING, "model");
		report.setGraphicModel(fixture.model.root());
		new CbsemBootstrappingReport(AlgorithmPlugin.CBSEM_BOOTSTRAPPING, null, analysis, result, settings, original,
				ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING, false).fillReport(report);
		ReportSection paths0 = report.getSections().get(0);
		Matrix<String, String> tValues = (Matrix<String, String>) paths0.getMatrices().get(0), pValues = (Matrix<String, String>) paths0.getMatrices().get(1);
		assertEquals(Messages.CbsemBootstrapping_unstandardized_path_coefficients_and_t_values, tValues.getNameKey());
		double t = Math.abs(original.getInnerWeights().get(0, 1)) / sd(paths);
		assertEquals(t, tValues.get(0, 3), 1e-9);
		assertEquals(2 * (1 - new TDistribution(SAMPLES - 1).cumulativeProbability(t)), pValues.get(0, 1), 1e-12);
		// on the drawn model the path's sample mean with its p value
		assertArrayEquals(new double[] { mean(paths), pValues.get(0, 1) }, ModelFixture.decorated(report, DecoratorType.INNER_MODEL,
				Messages.ReportCommons_path_coefficients.name(), null, "X", "Y"), 1e-9);
		// x1's loading, fixed to 1, has no p value (it showed t = inf, p = 0), also on the drawn model
		Matrix<String, String> loadingsP = (Matrix<String, String>) report.getSections().get(1).getMatrices().get(1);
		assertTrue(Double.isNaN(loadingsP.get(loadingsP.getRowHeaders().indexOf("x1 -> X"), 1)));
		assertTrue(Double.isNaN(ModelFixture.decorated(report, DecoratorType.OUTER_MODEL, Messages.CbsemBasicAlgorithm_outer_weights_loadings.name(), null, "X", "x1")[1]));
		assertEquals(List.of(Messages.Report_final_results, Messages.Report_outer_model, Messages.Report_quality_criteria),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
	}

	private static double mean(double[] values) {
		return Arrays.stream(values).average().orElseThrow();
	}

	private static double sd(double[] values) {
		double mean = mean(values);
		return Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (values.length - 1));
	}

	private static double value(Matrix<?, ?> table, String row) {
		return table.get(table.getRowHeaders().indexOf(row), 0);
	}
}
