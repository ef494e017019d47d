package com.solrirel.analysis.regression.algorithms.multipleregression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.FxThread;
import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.algorithms.MultipleRegressionTab;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.random.RandomSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** Regression bootstrapping on the fixed seed, and its setup tab with the regression tab. */
class MultipleRegressionBootstrappingTest {

	private final ModelFileSettings settings = new ModelFileSettings();

	@SuppressWarnings("unchecked")
	private MultipleRegressionBootstrappingResult run(RegressionInput input) {
		return ((AbstractAlgorithm<RegressionInput, MultipleRegressionBootstrappingResult>) AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING
				.prepareAlgorithm()).execute(input, settings, ProgressListener.none());
	}

	@Test
	void samplesOfTheFixedSeedGiveTheStandardDeviations() {
		RegressionFixture f = new RegressionFixture(20, 2, true, false);
		settings.getMultipleRegressionBootstrappingAlgorithmSettings().setSamples(200);
		settings.getMultipleRegressionBootstrappingAlgorithmSettings().setConfidenceIntervalMethod(ConfidenceIntervalMethodEnum.PERCENTILE_BCA);
		MultipleRegressionBootstrappingResult result = run(f.regressionInput(null));
		Matrix<String, String> table = result.getStatistics().get(Messages.MultipleRegressionAlgorithm_unstandardized_coefficients);

		long[] seeds = RandomSource.fixed().createSeeds(200);
		double[][] a = f.design(true);
		double[][] b = new double[200][];
		for (int s = 0; s < 200; s++) {
			double[][] rows = IntStream.of(IndexSampler.sampleIndices(seeds[s], 20, 20)).mapToObj(i -> a[i]).toArray(double[][]::new);
			double[] y = IntStream.of(IndexSampler.sampleIndices(seeds[s], 20, 20)).mapToDouble(i -> f.y[i]).toArray();
			b[s] = RegressionFixture.times(RegressionFixture.inverseOfCrossProduct(rows),
					IntStream.range(0, 3).mapToDouble(j -> IntStream.range(0, 20).mapToDouble(i -> rows[i][j] * y[i]).sum()).toArray());
		}
		for (int j = 0; j < 3; j++) {
			int p = j;
			double[] values = Arrays.stream(b).mapToDouble(row -> row[p]).toArray();
			double mean = Arrays.stream(values).average().orElseThrow();
			double sd = Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / 199);
			assertEquals(result.getOriginal().getCoefficients()[j], table.get(j, BootstrappingResult.ORIGINAL), 1e-12);
			assertEquals(mean, table.get(j, BootstrappingResult.MEAN), 1e-10);
			assertEquals(sd, table.get(j, BootstrappingResult.STANDARD_DEVIATION), 1e-10);
		}
		assertEquals(0, result.getFailedSamples());
		assertArrayEquals(table.getData(), run(f.regressionInput(null)).getStatistics()
				.get(Messages.MultipleRegressionAlgorithm_unstandardized_coefficients).getData(), 0);

		settings.getMultipleRegressionBootstrappingAlgorithmSettings().setResultsPerSample(true);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING).settings(settings)
				.graphicModel(f.model.root()).project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(f.input).build();
		@SuppressWarnings("unchecked")
		AlgorithmReport report = ((AbstractAlgorithm<RegressionInput, ?>) AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING.prepareAlgorithm())
				.analyze(f.regressionInput(null), settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.Report_final_results, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values,
				Messages.BootstrappingAlgorithm_samples), report.getSections().stream().map(ReportSection::getTitleKey).toList());
	}

	@Test
	void theRegressionTabTakesSignificanceAndTestFromTheBootstrappingTab() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		RegressionFixture f = new RegressionFixture(5, 1, true, false);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING)
				.settings(settings).graphicModel(f.model.root()).build();
		FxThread.run(() -> {
			new MultipleRegressionBootstrappingTab().initialize(settings, context);
			new MultipleRegressionTab().initialize(settings, context);
			settings.getMultipleRegressionBootstrappingAlgorithmSettings().getSignificanceLevelProperty().setValue(0.01);
		});
		assertEquals(0.01, settings.getMultipleRegressionBootstrappingAlgorithmSettings().getSignificanceLevel());
		assertEquals(0.01, settings.getMultipleRegressionAlgorithmSettings().getSignificanceLevel());
	}
}
