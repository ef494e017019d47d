package com.solrirel.analysis.pls.algorithms.cta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.activation.Project;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.apache.commons.math3.stat.descriptive.rank.Percentile.EstimationType;
import org.junit.jupiter.api.Test;

/**
 * The two non-redundant tetrads of a block of four indicators, tested on bootstrap samples drawn
 * with the fixed seed, against the covariances of the samples redrawn in the test.
 */
class CtaAlgorithmTest {

	private static final int N = 50, SAMPLES = 300;

	@Test
	void tetradsOfAFourIndicatorBlockAndTheirBootstrapStatistics() {
		Random random = new Random(11);
		double[][] data = new double[N][4];
		for (int i = 0; i < N; i++) {
			double f = random.nextGaussian();
			for (int j = 0; j < 4; j++) {
				data[i][j] = (0.5 + 0.2 * j) * f + random.nextGaussian() * 0.7 + j;
			}
		}
		ILatentVariable construct = new PlsFixture.Lv("F");
		List<IManifestVariable> mvs = IntStream.range(0, 4).mapToObj(j -> (IManifestVariable) new PlsFixture.Mv("x" + j)).toList();
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = new IndicatorMatrix<>(mvs, List.of(construct));
		mvs.forEach(mv -> indicators.connect(mv, construct, true));
		Matrix<String, IManifestVariable> cases = new Matrix<>(IntStream.range(0, N).mapToObj(Integer::toString).toList(), mvs);
		IntStream.range(0, N).forEach(i -> cases.setRow(i, data[i]));
		ModelSubset subset = new ModelSubset(cases, null, null, N, null, Map.of(), Map.of(),
				Map.of(RandomSeedEnum.FIXED, RandomSource.fixed()), null, List.of(), new RelationMatrix<>(List.of(construct)),
				indicators, List.of(), List.of(), List.of());
		ModelFileSettings settings = new ModelFileSettings();
		settings.getTetradAlgorithmSettings().setSamples(SAMPLES);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.CTAPLS).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).build();
		AlgorithmReport report = ((CtaAlgorithm) AlgorithmPlugin.CTAPLS.prepareAlgorithm()).analyze(subset, settings, context,
				ProgressListener.none());
		Matrix<?, ?> table = (Matrix<?, ?>) report.getSections().get(1).getMatrices().get(0);
		assertEquals(List.of("F: x0,x1,x2,x3", "F: x0,x2,x3,x1"), table.getRowHeaders());

		long[] seeds = RandomSource.fixed().createSeeds(SAMPLES);
		double[][] samples = new double[2][SAMPLES];
		for (int b = 0; b < SAMPLES; b++) {
			Random draw = new Random(seeds[b]);
			double[][] rows = IntStream.range(0, N).mapToObj(i -> data[draw.nextInt(N)]).toArray(double[][]::new);
			double[] t = tetrads(rows);
			samples[0][b] = t[0];
			samples[1][b] = t[1];
		}
		double[] original = tetrads(data);
		NormalDistribution normal = new NormalDistribution();
		Percentile percentile = new Percentile().withEstimationType(EstimationType.R_7);
		for (int t = 0; t < 2; t++) {
			double sd = new StandardDeviation().evaluate(samples[t]), mean = StatUtils.mean(samples[t]);
			double statistic = Math.abs(original[t]) / sd;
			assertEquals(original[t], table.get(t, 0), 1e-12);
			assertEquals(mean, table.get(t, 1), 1e-12);
			assertEquals(sd, table.get(t, 2), 1e-12);
			assertEquals(statistic, table.get(t, 3), 1e-9);
			assertEquals(2 * (1 - new TDistribution(N - 1).cumulativeProbability(statistic)), table.get(t, 4), 1e-9);
			assertEquals(mean - original[t], table.get(t, 5), 1e-12);
			// Bonferroni: α = 0.1 over two tetrads, two-tailed, leaves 0.025 in each tail.
			assertEquals(0.05, table.get(t, 8), 1e-12);
			final int k = t;
			double z0 = normal.inverseCumulativeProbability(IntStream.range(0, SAMPLES).filter(b -> samples[k][b] < original[k]).count()
					/ (double) SAMPLES);
			assertEquals(percentile.evaluate(samples[t], 100 * normal.cumulativeProbability(2 * z0 - 1.959963985)), table.get(t, 10), 1e-9);
			assertEquals(percentile.evaluate(samples[t], 100 * normal.cumulativeProbability(2 * z0 + 1.959963985)), table.get(t, 11), 1e-9);
		}
	}

	@Test
	void aBlockOfKIndicatorsHasKTimesKMinus3HalvesNonRedundantTetrads() {
		for (int k = 4; k <= 7; k++) {
			List<IManifestVariable> mvs = IntStream.range(0, k).mapToObj(j -> (IManifestVariable) new PlsFixture.Mv("x" + j)).toList();
			assertEquals(k * (k - 3) / 2, CtaAlgorithm.nonRedundant(new PlsFixture.Lv("F"), IntStream.range(0, k).toArray(), mvs).size());
		}
	}

	@Test
	void theSetupTabRefusesAModelWithoutAConstructOfFourIndicators() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node x = model.node(ModelType.LATENT_VARIABLE, "X");
		for (int j = 0; j < 3; j++) {
			model.connect(x, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "x" + j), ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		}
		ModelFileSettings settings = new ModelFileSettings();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.CTAPLS).settings(settings).graphicModel(model.root()).build();
		FxThread.run(() -> {
			CtaSetupTab three = (CtaSetupTab) AlgorithmPlugin.CTAPLS.prepareUi();
			three.initialize(settings, context);
			assertEquals(List.of(Messages.AlgorithmDialog_there_must_be_at_least_one_construct_with_at_least_4_inidicators_to_perform_cta_pls
					.translation()), three.getMessages());
			model.connect(x, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "x3"), ModelType.CONNECTION_BETWEEN_LV_AND_MV);
			CtaSetupTab four = (CtaSetupTab) AlgorithmPlugin.CTAPLS.prepareUi();
			four.initialize(settings, context);
			assertTrue(four.validProperty().get());
		});
	}

	/** σ01 σ23 − σ02 σ13 and σ02 σ31 − σ03 σ21 of the rows' covariances. */
	private static double[] tetrads(double[][] rows) {
		double[][] s = new Covariance(rows).getCovarianceMatrix().getData();
		return new double[] { s[0][1] * s[2][3] - s[0][2] * s[1][3], s[0][2] * s[3][1] - s[0][3] * s[2][1] };
	}
}
