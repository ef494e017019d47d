package com.solrirel.analysis.licensing.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.ProcessFixtures;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithm;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithmReport;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.apache.commons.math3.stat.descriptive.rank.Percentile.EstimationType;
import org.junit.jupiter.api.Test;

/**
 * PROCESS bootstrapping on a fixed seed: the samples are the path analyses of the drawn cases, and
 * means, t and p values and bias-corrected (and BCa) intervals follow from them as commons-math
 * computes them; the plugin's run gives the report.
 */
class ProcessBootstrappingAlgorithmTest {

	private static final int SAMPLES = 60, M = 1, Y = 2;
	private static final NormalDistribution NORMAL = new NormalDistribution();

	private static ModelFileSettings settings(ConfidenceIntervalMethodEnum method) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getProcessBootstrappingAlgorithmSettings().setSamples(SAMPLES);
		settings.getProcessBootstrappingAlgorithmSettings().setConfidenceIntervalMethod(method);
		return settings;
	}

	/** The bias-corrected interval with acceleration a at α = 0.05, two-tailed. */
	private static double[] interval(double[] values, double original, double a) {
		double z0 = NORMAL.inverseCumulativeProbability(Arrays.stream(values).filter(v -> v < original).count() / (double) values.length);
		Percentile percentile = new Percentile().withEstimationType(EstimationType.R_7);
		double[] bounds = new double[2];
		double[] z = { NORMAL.inverseCumulativeProbability(0.025), NORMAL.inverseCumulativeProbability(0.975) };
		for (int i = 0; i < 2; i++) {
			bounds[i] = percentile.evaluate(values, 100 * NORMAL.cumulativeProbability(z0 + (z0 + z[i]) / (1 - a * (z0 + z[i]))));
		}
		return bounds;
	}

	@Test
	void samplesOnAFixedSeedGiveMeansTValuesPValuesAndIntervals() {
		ProcessAlgorithmData data = ProcessFixtures.mediation();
		ProcessBootstrappingOutput output = new ProcessBootstrappingAlgorithm().execute(data, settings(ConfidenceIntervalMethodEnum.PERCENTILE_BC),
				ProgressListener.none());
		ModelFileSettings plain = new ModelFileSettings();
		long[] seeds = RandomSource.fixed().createSeeds(SAMPLES);
		double[] b = Arrays.stream(seeds).mapToDouble(seed -> new ProcessAlgorithm().execute(data.bootstrapSample(seed), plain,
				ProgressListener.none()).getInnerWeights().get(M, Y)).toArray();
		double original = new ProcessAlgorithm().execute(data, plain, ProgressListener.none()).getInnerWeights().get(M, Y);
		double sd = new StandardDeviation().evaluate(b), t = Math.abs(original) / sd;
		assertEquals(Arrays.stream(b).average().orElse(0), output.getInnerWeightsMeans().get(M, Y), 1e-9);
		assertEquals(t, output.getInnerWeightsTValues().get(M, Y), 1e-9);
		assertEquals(2 * (1 - new TDistribution(SAMPLES - 1).cumulativeProbability(t)), output.getInnerWeightsPValues().get(M, Y), 1e-9);
		int row = output.getInnerWeightsConfidenceIntervals().getRowIndex("M -> Y");
		double[] bounds = interval(b, original, 0);
		assertEquals(bounds[0], output.getInnerWeightsConfidenceIntervals().get(row, 3), 1e-9);
		assertEquals(bounds[1], output.getInnerWeightsConfidenceIntervals().get(row, 4), 1e-9);
		assertTrue(Double.isNaN(output.getInnerWeightsMeans().get(Y, M)));
		assertEquals(1, output.getSpecificIndirectEffectsMeans().rows());
		assertEquals(SAMPLES, output.getSpecificIndirectEffectsSamples().getSampleValues().length);
	}

	@Test
	void bcaIntervalsTakeTheJackknifeAcceleration() {
		ProcessAlgorithmData data = ProcessFixtures.mediation();
		ProcessBootstrappingOutput output = new ProcessBootstrappingAlgorithm().execute(data, settings(ConfidenceIntervalMethodEnum.PERCENTILE_BCA),
				ProgressListener.none());
		ModelFileSettings plain = new ModelFileSettings();
		int n = data.getRowCount();
		double[] theta = IntStream.range(0, n).mapToDouble(left -> new ProcessAlgorithm().execute(
				data.withRows(IntStream.range(0, n).filter(i -> i != left).toArray()), plain, ProgressListener.none())
				.getSpecificIndirectEffects().get(0, 0)).toArray();
		double mean = Arrays.stream(theta).average().orElse(0);
		double a = Arrays.stream(theta).map(v -> Math.pow(mean - v, 3)).sum()
				/ (6 * Math.pow(Arrays.stream(theta).map(v -> Math.pow(mean - v, 2)).sum(), 1.5));
		double[] b = output.getSpecificIndirectEffectsSamples().values(0, 0);
		double original = new ProcessAlgorithm().execute(data, plain, ProgressListener.none()).getSpecificIndirectEffects().get(0, 0);
		double[] bounds = interval(b, original, a);
		assertEquals(bounds[0], output.getSpecificIndirectEffectsConfidenceIntervals().get(0, 3), 1e-9);
		assertEquals(bounds[1], output.getSpecificIndirectEffectsConfidenceIntervals().get(0, 4), 1e-9);
	}

	@Test
	void pluginAnalysesIntoTheBootstrapReport() {
		ProcessAlgorithmData data = ProcessFixtures.mediation();
		@SuppressWarnings("unchecked")
		AbstractAlgorithm<ProcessAlgorithmData, ?> algorithm = (AbstractAlgorithm<ProcessAlgorithmData, ?>) AlgorithmPlugin.PROCESS_BOOTSTRAPPING
				.prepareAlgorithm();
		ModelFileSettings settings = settings(ConfidenceIntervalMethodEnum.STUDENT_T);
		settings.getProcessBootstrappingAlgorithmSettings().setResultsPerSample(true);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PROCESS_BOOTSTRAPPING).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).build();
		AlgorithmReport report = algorithm.analyze(data, settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values,
				Messages.BootstrappingAlgorithm_confidence_intervals, Messages.BootstrappingAlgorithm_samples),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
	}

	@Test
	void theStatisticsTableHoldsTheInteractionTermWithItsStdevAndOnlyRealIndirectEffects() {
		ProcessAlgorithmData data = ProcessFixtures.moderation();
		ModelFileSettings settings = settings(ConfidenceIntervalMethodEnum.STUDENT_T);
		ProcessBootstrappingAlgorithm algorithm = new ProcessBootstrappingAlgorithm();
		ProcessBootstrappingOutput output = algorithm.execute(data, settings, ProgressListener.none());
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.PROCESS_BOOTSTRAPPING, "model");
		((ProcessBootstrappingReport) algorithm.buildReport(data, output, settings)).fillReport(report);
		List<Matrix<?, ?>> tables = report.getSections().get(0).getMatrices().stream().<Matrix<?, ?>>map(m -> (Matrix<?, ?>) m).toList();
		Matrix<?, ?> interaction = tables.stream().filter(m -> m.getNameKey() == ProcessAlgorithmReport.INTERACTION_TERMS).findFirst().orElseThrow();
		ModelFileSettings plain = new ModelFileSettings();
		double[] b = Arrays.stream(RandomSource.fixed().createSeeds(SAMPLES)).mapToDouble(seed -> new ProcessAlgorithm()
				.execute(data.bootstrapSample(seed), plain, ProgressListener.none()).getInteractionWeights().get(0, 0)).toArray();
		double original = new ProcessAlgorithm().execute(data, plain, ProgressListener.none()).getInteractionWeights().get(0, 0);
		assertEquals(original, interaction.get(0, 0), 1e-12);
		assertEquals(new StandardDeviation().evaluate(b), interaction.get(0, 2), 1e-9);
		assertEquals(Math.abs(original) / new StandardDeviation().evaluate(b), interaction.get(0, 3), 1e-9);
		Matrix<?, ?> indirect = tables.stream().filter(m -> m.getNameKey() == Messages.ReportCommons_total_indirect_effects).findFirst().orElseThrow();
		assertEquals(List.of("X -> Y"), indirect.getRowHeaders());
		assertTrue(tables.stream().allMatch(m -> Arrays.stream(m.getData()).noneMatch(Double::isNaN)));
	}
}
