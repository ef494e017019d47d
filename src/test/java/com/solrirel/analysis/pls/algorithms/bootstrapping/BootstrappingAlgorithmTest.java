package com.solrirel.analysis.pls.algorithms.bootstrapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.BootstrappingSignChangesEnum;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.WeightMode;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.apache.commons.math3.stat.descriptive.rank.Percentile.EstimationType;
import org.junit.jupiter.api.Test;

/**
 * Bootstrapping on a fixed seed: the samples are the estimates on the drawn cases, and the
 * standard errors, t and p values and intervals follow from them as commons-math computes them.
 */
class BootstrappingAlgorithmTest {

	private final PlsFixture fixture = new PlsFixture();

	private BootstrappingResult run(ConfidenceIntervalMethodEnum method, TestTypeEnum test, ChinResultAmountEnum amount,
			BootstrappingSignChangesEnum signs) {
		ModelFileSettings settings = new ModelFileSettings();
		BootstrappingAlgorithmSettings s = settings.getBootstrappingAlgorithmSettings();
		s.setSamples(200);
		s.setConfidenceIntervalMethod(method);
		s.setTestType(test);
		s.setBootstrappingComplexity(amount);
		BootstrappingAlgorithm algorithm = new BootstrappingAlgorithm(false, signs);
		return algorithm.execute(fixture.subset(false), settings, ProgressListener.none());
	}

	@Test
	void samplesAreTheEstimatesOnTheDrawnCases() {
		BootstrappingResult result = run(ConfidenceIntervalMethodEnum.STUDENT_T, TestTypeEnum.TWO_TAILED,
				ChinResultAmountEnum.BASIC_BOOTSTRAPPING, BootstrappingSignChangesEnum.NO_CHANGES);
		long seed = RandomSource.fixed().createSeeds(1)[0];
		Random random = new Random(seed);
		int[] rows = IntStream.range(0, PlsFixture.N).map(i -> random.nextInt(PlsFixture.N)).toArray();
		ModelSubset subset = fixture.subset(false);
		double path = new PlsAlgorithm(AnalysisOptions.DEFAULT, ChinResultAmountEnum.BASIC_BOOTSTRAPPING)
				.execute(subset.withRows(subset.getManifestData().subMatrixByRows(rows), null), new ModelFileSettings(), ProgressListener.none())
				.getPathCoefficients().get(0, 2);
		assertEquals(path, result.getSamples().get(Messages.ReportCommons_path_coefficients).get(0, 0), 1e-9);
		assertEquals(0, result.getFailedSamples());
	}

	@Test
	void caseWeightsAreDrawnWithTheirCases() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(5);
		ModelSubset subset = fixture.subset(false);
		double[] weights = IntStream.range(0, PlsFixture.N).mapToDouble(i -> 1 + i % 3).toArray();
		subset.setCaseWeights(weights);
		BootstrappingResult result = new BootstrappingAlgorithm(false).execute(subset, settings, ProgressListener.none());
		Random random = new Random(RandomSource.fixed().createSeeds(1)[0]);
		int[] rows = IntStream.range(0, PlsFixture.N).map(i -> random.nextInt(PlsFixture.N)).toArray();
		AnalysisOptions drawn = new AnalysisOptions(null, IntStream.of(rows).mapToDouble(r -> weights[r]).toArray(), WeightMode.WEIGHTED);
		double path = new PlsAlgorithm(drawn, ChinResultAmountEnum.BASIC_BOOTSTRAPPING)
				.execute(subset.withRows(subset.getManifestData().subMatrixByRows(rows), null), settings, ProgressListener.none())
				.getPathCoefficients().get(0, 2);
		assertEquals(path, result.getSamples().get(Messages.ReportCommons_path_coefficients).get(0, 0), 1e-9);
	}

	@Test
	void studentIntervalsAndTestsFollowTheSamplesSpread() {
		for (TestTypeEnum test : TestTypeEnum.values()) {
			BootstrappingResult result = run(ConfidenceIntervalMethodEnum.STUDENT_T, test,
					ChinResultAmountEnum.BASIC_BOOTSTRAPPING, BootstrappingSignChangesEnum.NO_CHANGES);
			Matrix<String, String> table = result.getStatistics().get(Messages.ReportCommons_path_coefficients);
			double[] samples = result.getSamples().get(Messages.ReportCommons_path_coefficients).getColumnValues(0);
			double original = result.getOriginal().getPathCoefficients().get(0, 2);
			double se = new StandardDeviation().evaluate(samples);
			TDistribution t = new TDistribution(PlsFixture.N - 1);
			double tails = test == TestTypeEnum.TWO_TAILED ? 2 : 1;
			assertEquals(se, table.get(0, BootstrappingResult.STANDARD_DEVIATION), 1e-12);
			assertEquals(Math.abs(original) / se, table.get(0, BootstrappingResult.T_STATISTIC), 1e-9);
			assertEquals(tails * (1 - t.cumulativeProbability(Math.abs(original) / se)), table.get(0, BootstrappingResult.P_VALUE), 1e-9);
			double q = t.inverseCumulativeProbability(1 - 0.05 / tails);
			assertEquals(original - q * se, table.get(0, BootstrappingResult.LOWER), 1e-9);
			assertEquals(original + q * se, table.get(0, BootstrappingResult.UPPER), 1e-9);
		}
	}

	@Test
	void biasCorrectedPercentileIntervalsAndCompleteResults() {
		BootstrappingResult result = run(ConfidenceIntervalMethodEnum.PERCENTILE_BC, TestTypeEnum.TWO_TAILED,
				ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING, BootstrappingSignChangesEnum.NO_CHANGES);
		Matrix<String, String> table = result.getStatistics().get(Messages.ReportCommons_outer_loadings);
		double[] samples = result.getSamples().get(Messages.ReportCommons_outer_loadings).getColumnValues(0);
		double original = table.get(0, BootstrappingResult.ORIGINAL);
		NormalDistribution normal = new NormalDistribution();
		double z0 = normal.inverseCumulativeProbability(IntStream.range(0, samples.length).filter(i -> samples[i] < original).count()
				/ (double) samples.length);
		Percentile percentile = new Percentile().withEstimationType(EstimationType.R_7);
		assertEquals(percentile.evaluate(samples, 100 * normal.cumulativeProbability(2 * z0 - 1.959963985)),
				table.get(0, BootstrappingResult.LOWER), 1e-6);
		assertEquals(percentile.evaluate(samples, 100 * normal.cumulativeProbability(2 * z0 + 1.959963985)),
				table.get(0, BootstrappingResult.UPPER), 1e-6);
		assertTrue(result.getStatistics().containsKey(Messages.ReportCommons_total_effects));
		assertEquals(result.getOriginal().getR2().get(0, 2),
				result.getStatistics().get(Messages.ReportCommons_r_square).get(0, BootstrappingResult.ORIGINAL), 1e-9);
	}

	@Test
	void completeBootstrappingListsEachConstructsEffectsOnTheConstructsItReaches() {
		ModelSubset subset = fixture.subset(false);
		var relations = subset.getLatentVariableMatrix();
		relations.addEdge(relations.getRowHeader(0), relations.getRowHeader(1));
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(20);
		settings.getBootstrappingAlgorithmSettings().setBootstrappingComplexity(ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING);
		BootstrappingResult result = new BootstrappingAlgorithm(false).execute(subset, settings, ProgressListener.none());
		Matrix<?, ?> p = result.getOriginal().getPathCoefficients();
		double p12 = p.get(0, 1), p13 = p.get(0, 2), p23 = p.get(1, 2);
		Matrix<String, String> total = result.getStatistics().get(Messages.ReportCommons_total_effects);
		Matrix<String, String> indirect = result.getStatistics().get(Messages.ReportCommons_total_indirect_effects);
		assertEquals(java.util.List.of("X1 -> X2", "X1 -> Y", "X2 -> Y"), total.getRowHeaders());
		assertEquals(total.getRowHeaders(), indirect.getRowHeaders());
		double[] totals = { p12, p13 + p12 * p23, p23 }, indirects = { 0, p12 * p23, 0 };
		for (int i = 0; i < 3; i++) {
			assertEquals(totals[i], total.get(i, BootstrappingResult.ORIGINAL), 1e-9);
			assertEquals(indirects[i], indirect.get(i, BootstrappingResult.ORIGINAL), 1e-9);
		}
		assertTrue(Double.isFinite(total.get(1, BootstrappingResult.T_STATISTIC)) && Double.isFinite(indirect.get(1, BootstrappingResult.P_VALUE)));
	}

	@Test
	void reportListsTheTablesAndTheSamplesWhenAsked() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(20);
		settings.getBootstrappingAlgorithmSettings().setResultsPerSample(true);
		ModelSubset subset = fixture.subset(false);
		BootstrappingResult result = new BootstrappingAlgorithm(false).execute(subset, settings, ProgressListener.none());
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.BOOTSTRAPPING, "model");
		new BootstrappingReport(AlgorithmPlugin.BOOTSTRAPPING, AnalysisOptions.DEFAULT, subset, result, settings).fillReport(report);
		assertEquals(2, report.getSections().size());
		assertEquals(Messages.ReportCommons_path_coefficients, report.getSections().get(0).getMatrices().get(0).getNameKey());
		assertEquals(20, ((Matrix<?, ?>) report.getSections().get(1).getMatrices().get(0)).rows());
	}

	@Test
	void constructLevelChangesKeepTheLoadingsSigns() {
		BootstrappingResult result = run(ConfidenceIntervalMethodEnum.STUDENT_T, TestTypeEnum.TWO_TAILED,
				ChinResultAmountEnum.BASIC_BOOTSTRAPPING, BootstrappingSignChangesEnum.CONSTRUCT_LEVEL_CHANGES);
		Matrix<String, String> loadings = result.getSamples().get(Messages.ReportCommons_outer_loadings);
		for (int b = 0; b < loadings.rows(); b++) {
			assertTrue(loadings.get(b, 0) + loadings.get(b, 1) > 0);
		}
	}

	@Test
	void individualSignChangesTakeTheOriginalSigns() {
		BootstrappingResult result = run(ConfidenceIntervalMethodEnum.PERCENTILE_BCA, TestTypeEnum.TWO_TAILED,
				ChinResultAmountEnum.BASIC_BOOTSTRAPPING, BootstrappingSignChangesEnum.INDIVIDUAL_SIGN_CHANGES);
		Matrix<String, String> samples = result.getSamples().get(Messages.ReportCommons_outer_weights);
		Matrix<String, String> table = result.getStatistics().get(Messages.ReportCommons_outer_weights);
		for (int p = 0; p < samples.columns(); p++) {
			for (double v : samples.getColumnValues(p)) {
				assertTrue(v * table.get(p, BootstrappingResult.ORIGINAL) >= 0);
			}
			assertTrue(table.get(p, BootstrappingResult.LOWER) <= table.get(p, BootstrappingResult.UPPER));
		}
	}
}
